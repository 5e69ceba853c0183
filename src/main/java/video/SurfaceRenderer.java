/*
 * Draws one textured quad covering clip space with an OpenGL ES 2 program, and serves as one layer
 * in a composited frame. The required call order is: the constructor fills the vertex buffer, then
 * init compiles a default program that samples an external OES texture and caches its attribute
 * and uniform locations. After that, configureTexture creates the texture on a chosen unit and
 * target. Optionally, initFragmentProgram swaps in another fragment shader and uploadBitmap fills
 * a 2D texture. draw and drawWithMatrices bind the program and texture and issue the draw.
 * checkGlError follows nearly every GL step, turning a pending GL error into a RuntimeException,
 * and all methods need a current GL context.
 */
package video;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SurfaceRenderer
{

    /**
     * Four vertices of five floats each (x, y, z, u, v), ordered bottom-left, bottom-right,
     * top-left, top-right so a four-vertex triangle strip covers the square from -1 to 1.
     */
    private final float[] vertices = { -1.0f, -1.0f, 0, 0.f, 0.f, 1.0f, -1.0f, 0,
            1.0f, 0.f, -1.0f, 1.0f, 0, 0.f, 1.0f, 1.0f, 1.0f, 0, 1.0f, 1.0f, };
    /**
     * Direct buffer in native byte order, because GL reads the vertex data from native memory.
     */
    private FloatBuffer vertexBuffer;

    private int program;
    /**
     * Remains -1 until configureTexture generates a texture name.
     */
    private int textureId = -1;
    private int textureUnit = -1;
    private int textureTarget=-1;
    private int positionLocation;
    private int texCoordLocation;
    private int mvpMatrixLocation;
    private int stMatrixLocation;

    /**
     * One-element array of generated texture names, kept so configureTexture can delete the
     * previous texture before making a new one.
     */
    int[] textureIds;
    int textureCount = 1;

    private float[] identityMatrix = new float[16];


    /**
     * 20 floats * 4 bytes = 80 bytes. The position is reset to 0 after the put so that reads start
     * at the first vertex.
     */
    public SurfaceRenderer()
    {
        vertexBuffer = ByteBuffer.allocateDirect( vertices.length * 4 )
                .order( ByteOrder.nativeOrder() )
                .asFloatBuffer();

        vertexBuffer.put( vertices ).position( 0 );
    }

    /**
     * Returns 0 when either shader fails to compile or linking fails, after logging the info log;
     * the callers in this class turn 0 into an exception.
     */
    private int createProgram( String vertexSource, String fragmentSource )
    {
        int vertexShader = loadShader( GLES20.GL_VERTEX_SHADER, vertexSource );
        if ( vertexShader == 0 )
        {
            return 0;
        }
        int pixelShader = loadShader( GLES20.GL_FRAGMENT_SHADER,
                fragmentSource );
        if ( pixelShader == 0 )
        {
            return 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlError( "glCreateProgram" );
        if ( program == 0 )
        {
            Log.e( "TextureRender", "Could not create program" );
        }
        GLES20.glAttachShader( program, vertexShader );
        checkGlError( "glAttachShader" );
        GLES20.glAttachShader( program, pixelShader );
        checkGlError( "glAttachShader" );
        GLES20.glLinkProgram( program );
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, linkStatus, 0 );
        if ( linkStatus[0] != GLES20.GL_TRUE )
        {
            Log.e( "TextureRender", "Could not link program: " );
            Log.e( "TextureRender", GLES20.glGetProgramInfoLog( program ) );
            GLES20.glDeleteProgram( program );
            program = 0;
        }
        return program;
    }

    /**
     * Returns 0 after logging the compile log when compilation fails. A GL error raised by
     * glCreateShader throws before compiling.
     */
    private int loadShader( int shaderType, String source )
    {
        int shader = GLES20.glCreateShader( shaderType );
        checkGlError( "glCreateShader type=" + shaderType );
        GLES20.glShaderSource( shader, source );
        GLES20.glCompileShader( shader );
        int[] compiled = new int[1];
        GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, compiled, 0 );
        if ( compiled[0] == 0 )
        {
            Log.e( "TextureRender",
                    "Could not compile shader " + shaderType + ":" );
            Log.e( "TextureRender", " " + GLES20.glGetShaderInfoLog( shader ) );
            GLES20.glDeleteShader( shader );
            shader = 0;
        }
        return shader;
    }

    /**
     * Replaces the program but keeps the fixed vertex shader. The fragment shader must read
     * varying vTextureCoord and sampler sTexture with a sampler type matching the texture target.
     * Attribute and uniform locations are looked up again in the new program. GL ignores deleting
     * program 0.
     */
    public void initFragmentProgram(String fragmentShader)
    {
        GLES20.glDeleteProgram(program);

        String vertexShader =
                "uniform mat4 uMVPMatrix;\n"
                        + "uniform mat4 uSTMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec4 aTextureCoord;\n"
                        + "varying vec2 vTextureCoord;\n"
                        + "void main() {\n"

                        + "  gl_Position = uMVPMatrix * aPosition;\n"
                        + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                        + "}\n";


        program = createProgram( vertexShader, fragmentShader );
        if ( program == 0 )
        {
            throw new RuntimeException( "failed creating program" );
        }
        // Unlike init, missing names are not checked here. Per GL, uniform calls with -1 are
        // ignored, while a -1 attribute index makes glVertexAttribPointer fail, which draw's
        // checkGlError reports.
        positionLocation = GLES20.glGetAttribLocation( program, "aPosition" );
        texCoordLocation = GLES20.glGetAttribLocation( program, "aTextureCoord" );
        mvpMatrixLocation = GLES20.glGetUniformLocation( program, "uMVPMatrix" );
        stMatrixLocation = GLES20.glGetUniformLocation( program, "uSTMatrix" );
    }

    /**
     * The loop body throws on the first pending error, so each call reports at most one code and
     * any further queued errors surface at later checks.
     */
    public void checkGlError( String op )
    {
        int error;
        while ( ( error = GLES20.glGetError() ) != GLES20.GL_NO_ERROR )
        {
            Log.e( "TextureRender", op + ": glError " + error );
            throw new RuntimeException( op + ": glError " + error );
        }
    }

    /**
     * Uses an identity MVP, so the quad fills the whole viewport. The sampler uniform is looked up
     * by name on every call and set to this renderer's unit number.
     */
    public void draw( float[] textureMatrix )
    {
        checkGlError( "onDrawFrame start" );

        GLES20.glUseProgram( program );
        checkGlError( "glUseProgram" );

        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), textureUnit);
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + textureUnit );
        GLES20.glBindTexture( textureTarget, textureId );
        checkGlError( "glBindTexture GL_TEXTURE_EXTERNAL_OES" );

        // Both attributes share the 20-byte stride. Position 0 feeds xyz to aPosition, and
        // position 3 below feeds uv to aTextureCoord.
        vertexBuffer.position( 0 );
        GLES20.glVertexAttribPointer( positionLocation, 3, GLES20.GL_FLOAT,
                false, 20, vertexBuffer );
        checkGlError( "glVertexAttribPointer maPosition" );
        GLES20.glEnableVertexAttribArray( positionLocation );
        checkGlError( "glEnableVertexAttribArray maPositionHandle" );

        vertexBuffer.position( 3 );
        GLES20.glVertexAttribPointer( texCoordLocation, 2, GLES20.GL_FLOAT,
                false, 20, vertexBuffer );
        checkGlError( "glVertexAttribPointer maTextureHandle" );
        GLES20.glEnableVertexAttribArray( texCoordLocation );
        checkGlError( "glEnableVertexAttribArray maTextureHandle" );

        Matrix.setIdentityM( identityMatrix, 0 );

        GLES20.glUniformMatrix4fv( mvpMatrixLocation, 1, false, identityMatrix,
                0 );
        // aTextureCoord gets z = 0 and w = 1 from GL's attribute defaults, so elements 12 and 13
        // of the texture matrix act as a translation of u and v.
        GLES20.glUniformMatrix4fv( stMatrixLocation, 1, false, textureMatrix, 0 );

        GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4 );
        checkGlError( "glDrawArrays" );
    }

    /**
     * Same path as draw except the caller supplies the MVP; RenderTarget.drawScaled passes its
     * ortho projection here for the video layer.
     */
    public void drawWithMatrices( float[] textureMatrix, float[] mvpMatrix )
    {
        checkGlError( "onDrawFrame start" );

        GLES20.glUseProgram( program );
        checkGlError( "glUseProgram" );

        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), textureUnit);
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + textureUnit );
        GLES20.glBindTexture( textureTarget, textureId );
        checkGlError( "glBindTexture GL_TEXTURE_EXTERNAL_OES" );

        vertexBuffer.position( 0 );
        GLES20.glVertexAttribPointer( positionLocation, 3, GLES20.GL_FLOAT,
                false, 20, vertexBuffer );
        checkGlError( "glVertexAttribPointer maPosition" );
        GLES20.glEnableVertexAttribArray( positionLocation );
        checkGlError( "glEnableVertexAttribArray maPositionHandle" );

        vertexBuffer.position( 3 );
        GLES20.glVertexAttribPointer( texCoordLocation, 2, GLES20.GL_FLOAT,
                false, 20, vertexBuffer );
        checkGlError( "glVertexAttribPointer maTextureHandle" );
        GLES20.glEnableVertexAttribArray( texCoordLocation );
        checkGlError( "glEnableVertexAttribArray maTextureHandle" );


        GLES20.glUniformMatrix4fv( mvpMatrixLocation, 1, false, mvpMatrix, 0 );
        GLES20.glUniformMatrix4fv( stMatrixLocation, 1, false, textureMatrix, 0 );


        GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4 );
        checkGlError( "glDrawArrays" );
    }

    public int getTextureId()
    {
        return textureId;
    }

    public int getTextureUnit()
    {
        return textureUnit;
    }
    public int getTextureTarget()
    {
        return textureTarget;
    }

    /**
     * Binds this renderer's texture on its own unit, then copies the bitmap's size and pixels into
     * level 0. The bitmap is recycled afterwards, so the caller must not use it again. A null or
     * recycled bitmap leaves the texture unchanged.
     */
    public void uploadBitmap(Bitmap bitmap)
    {
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0+textureUnit );
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        checkGlError( "glBindTexture setTexture: " + textureUnit );

        if ((bitmap != null) && (!bitmap.isRecycled() ))
        {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,bitmap,0);

            bitmap.recycle();
        }

        checkGlError("texSubImage2D temp");
    }

    /**
     * Deletes any earlier texture, generates a new one and leaves it bound on GL_TEXTURE0 +
     * location, with that unit active. A unit beyond the device's limit makes glActiveTexture
     * fail, and the check after binding throws. Filtering is set to nearest and wrapping to
     * clamp-to-edge.
     */
    public void configureTexture(int location, int textureTarget)
    {
        this.textureUnit = location;
        this.textureTarget = textureTarget;
        if (textureIds!=null)
        {
            GLES20.glDeleteTextures(textureCount, textureIds, 0);
            checkGlError("glDeleteTextures" );
        }

        textureIds = new int[textureCount];
        GLES20.glGenTextures( textureCount, textureIds, 0 );
        textureId = textureIds[0];

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0+this.textureUnit);
        GLES20.glBindTexture( this.textureTarget, textureId );
        checkGlError( "glBindTexture mTextureID" );

        GLES20.glTexParameterf( this.textureTarget,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
        GLES20.glTexParameterf( this.textureTarget,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );
        GLES20.glTexParameteri( this.textureTarget,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( this.textureTarget,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
        checkGlError( "glTexParameter" );
    }

    /**
     * Must run before draw. It throws if the program fails or if any of the four attribute or
     * uniform names is missing (-1), so later draws have valid locations.
     */
    public void init()
    {
        String vertexShader =
                "uniform mat4 uMVPMatrix;\n"
                        + "uniform mat4 uSTMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec4 aTextureCoord;\n"
                        + "varying vec2 vTextureCoord;\n"
                        + "void main() {\n"

                        + "  gl_Position = uMVPMatrix * aPosition;\n"
                        + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                        + "}\n";

        // Needs the GL_OES_EGL_image_external extension; samplerExternalOES reads the texture a
        // SurfaceTexture feeds.
        String fragmentShader =
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 vTextureCoord;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "void main() {\n"

                        + "  gl_FragColor =texture2D(sTexture, vTextureCoord);\n"

                        + "}\n";



        program = createProgram( vertexShader, fragmentShader );

        if ( program == 0 )
        {
            throw new RuntimeException( "failed creating program" );
        }

        positionLocation = GLES20.glGetAttribLocation( program, "aPosition" );
        checkGlError( "glGetAttribLocation aPosition" );
        if ( positionLocation == -1 )
        {
            throw new RuntimeException(
                    "Could not get attrib location for aPosition" );
        }
        texCoordLocation = GLES20.glGetAttribLocation( program,
                "aTextureCoord" );
        checkGlError( "glGetAttribLocation aTextureCoord" );
        if ( texCoordLocation == -1 )
        {
            throw new RuntimeException(
                    "Could not get attrib location for aTextureCoord" );
        }

        mvpMatrixLocation = GLES20.glGetUniformLocation( program,
                "uMVPMatrix" );
        checkGlError( "glGetUniformLocation uMVPMatrix" );
        if ( mvpMatrixLocation == -1 )
        {
            throw new RuntimeException(
                    "Could not get attrib location for uMVPMatrix" );
        }

        stMatrixLocation = GLES20.glGetUniformLocation( program,
                "uSTMatrix" );
        checkGlError( "glGetUniformLocation uSTMatrix" );
        if ( stMatrixLocation == -1 )
        {
            throw new RuntimeException(
                    "Could not get attrib location for uSTMatrix" );
        }
    }


}
