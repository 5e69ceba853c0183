/*
 * Draws a full-screen quad textured from an external OES texture using a small GLES 2.0 shader
 * pair. The constructor links the program, fills the index and position buffers, then builds the
 * texture-coordinate buffer and generates the texture, all of which needs a current GL context.
 * draw binds these to texture unit 0, loads one matrix for positions and one for texture
 * coordinates, and draws six indices as two triangles.
 */
package media.player;

import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.util.Log;

import gl.ShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;

public class SurfaceRenderer {
    //the buffers holding the vertices
    ShortBuffer indexBuffer;
    FloatBuffer vertexBuffer, textureBuffer;
    //How to draw the surface out of the two triangles
    short[] drawOrder = {0, 1, 2, 0, 2, 3};

    /**
     * Four vec4 coordinates, one per vertex: (1,0), (0,0), (0,1), (1,1) with z=0 and w=1.
     */
    float textureVertices[] = {1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1};
    float scale = 1.0f;
    /**
     * With scale 1 the corners are (1,-1), (-1,-1), (-1,1), (1,1), covering clip space, and
     * indices 0,1,2 and 0,2,3 split the quad on the 0–2 diagonal. Changing scale after
     * construction does not move the buffered vertices.
     */
    float vertices[] = {scale, -scale, -scale, -scale, -scale, scale, scale, scale};
    /**
     * samplerExternalOES needs this extension and samples only textures bound to
     * GL_TEXTURE_EXTERNAL_OES, as textureId is.
     */
    final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES texture;\nvarying vec2 v_TexCoordinate;\nvoid main () {\n    vec4 color = texture2D(texture, v_TexCoordinate);\n    gl_FragColor = color;\n}";
    int textureCount = 1, textures[] = new int[textureCount];
    int program, uTextureLocation, aTexCoordLocation, aPositionLocation, uSTMatrixLocation;
    int uTextureTransformLocation, textureId;
    /**
     * vPosition gets two components per vertex, so GL supplies z=0 and w=1 before textureTransform
     * applies.
     */
    final String vertexShaderCode = "attribute vec4 vPosition;\nattribute vec4 vTexCoordinate;\nuniform mat4 textureTransform;\nuniform mat4 uSTMatrix;\nvarying vec2 v_TexCoordinate;\n\nvoid main () {\n    v_TexCoordinate = (uSTMatrix *vTexCoordinate).xy;\n    gl_Position = textureTransform *vPosition;\n}";
    public SurfaceRenderer() {
        createProgram();
        createBuffers();
        createTexture();
    }

    /**
     * Loops because glGetError returns one error flag per call.
     */
    protected void checkGlError(String op) {
        int error;
        while ((error = glGetError()) != GL_NO_ERROR) {
            Log.e("SurfaceTest", op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * The second argument feeds the position uniform textureTransform; the first feeds uSTMatrix
     * for texture coordinates.
     */
    public void draw(float[] textureTransform, float[] matrix) {
        glUseProgram(program);
        glEnableVertexAttribArray(aPositionLocation);
        glVertexAttribPointer(aPositionLocation, 2, GL_FLOAT, false, 0, vertexBuffer);

        // The sampler reads unit 0, where the external texture is bound next.
        glUniform1i(uTextureLocation, 0);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        glEnableVertexAttribArray(aTexCoordLocation);
        glVertexAttribPointer(aTexCoordLocation, 4, GL_FLOAT, false, 0, textureBuffer);

        glUniformMatrix4fv(uTextureTransformLocation, 1, false, matrix, 0);
        glUniformMatrix4fv(uSTMatrixLocation, 1, false, textureTransform, 0);
        glDrawElements(GL_TRIANGLES, drawOrder.length, GL_UNSIGNED_SHORT, indexBuffer);
        glDisableVertexAttribArray(aPositionLocation);
        glDisableVertexAttribArray(aTexCoordLocation);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Locations are looked up by name; a name absent from the shaders gives -1, and GL ignores
     * uniform updates at -1.
     */
    protected void createProgram() {
        int vertexShader = ShaderUtil.compileShader(GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader =ShaderUtil.compileShader(GL_FRAGMENT_SHADER, fragmentShaderCode);
        program = ShaderUtil.linkProgram(vertexShader, fragmentShader, new String[]{"texture", "vPosition",
                "vTexCoordinate", "textureTransform"});
        glUseProgram(program);
        uTextureLocation = glGetUniformLocation(program, "texture");
        aTexCoordLocation = glGetAttribLocation(program, "vTexCoordinate");
        aPositionLocation = glGetAttribLocation(program, "vPosition");
        uTextureTransformLocation = glGetUniformLocation(program, "textureTransform");
        uSTMatrixLocation = glGetUniformLocation(program, "uSTMatrix");
    }

    protected void createTexture() {
        // Four bytes per float; Buffer-based attribute pointers need direct native-order storage.
        ByteBuffer texturebb = ByteBuffer.allocateDirect(textureVertices.length * 4);
        texturebb.order(ByteOrder.nativeOrder());

        textureBuffer = texturebb.asFloatBuffer();
        textureBuffer.put(textureVertices);
        // put leaves the position at the end, so it is rewound for GL to read from the start.
        textureBuffer.position(0);

        // Generate the actual texture
        glGenTextures(textureCount, textures, 0);
        checkGlError("Texture generate");

        // textureCount is 1, so this single generated name is what draw binds and getTextureId
        // returns.
        textureId = textures[0];
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        checkGlError("Texture bind");
    }

    protected void createBuffers() {
        // The order of vertexrendering.
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(drawOrder);
        indexBuffer.position(0);

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }


}
