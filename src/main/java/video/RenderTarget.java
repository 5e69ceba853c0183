/*
 * Wraps a SurfaceTexture bound to an external OES texture, so a frame producer can write into the
 * returned Surface. It then composites those frames with other texture layers into the GL
 * framebuffer that is current. The constructor builds layer 0 (the external texture) and the
 * Surface, and insertRenderer adds more layers. A consumer calls updateTexture or
 * updateTextureTimeout, which wait under a shared lock for onFrameAvailable to raise a flag and
 * then latch the frame. Then drawFrame, drawFlipped or drawScaled draws every renderer in list
 * order with alpha blending, and readPixels can copy the result into a Bitmap. The constructor and
 * all draw and update calls issue GL commands, so they need a current GL context on the calling
 * thread.
 */
package video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class RenderTarget implements
        SurfaceTexture.OnFrameAvailableListener
{
    private EGLContext eglContext;
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLSurface eglSurface;
    /**
     * Monitor guarding frameAvailable, shared between the frame callback thread and the thread
     * waiting in updateTexture or updateTextureTimeout.
     */
    private Object lock;
    private boolean frameAvailable;

    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * Holds SurfaceRenderer objects; list order is draw order, so later layers blend over earlier
     * ones. Index 0 is the external video layer created in the constructor.
     */
    private ArrayList renderers;

    /**
     * Content size that drawScaled compares with the view size to derive its aspect-ratio scale.
     */
    int defaultWidth = 1920;
    int defaultHeight = 1080;

    private int viewWidth = 1920;
    private int viewHeight = 1080;

    private ByteBuffer pixelBuffer;

    /**
     * Scratch matrix reused by each draw call; drawFlipped and drawScaled overwrite it for layers
     * on a non-zero texture unit.
     */
    float[] textureMatrix = new float[16];
    float[] identityMatrix = new float[16];
    float[] videoTextureMatrix = new float[16];
    float[] projectionMatrix = new float[16];

    /// Orthogonal/orthographic projection matrix.
    private final float[] orthoMatrix = new float[16];

    /// Geometric model matrix.
    private final float[] modelMatrix = new float[16];


    public RenderTarget()
    {
        this.lock = new Object();
        renderers = new ArrayList();
        createSurfaceTexture();
    }

    /**
     * Layer 0 samples on texture unit 0 with the external target, and its texture name backs the
     * SurfaceTexture. Frames written to the Surface therefore land in that texture once
     * updateTexImage runs.
     */
    private void createSurfaceTexture()
    {
        SurfaceRenderer renderer = new SurfaceRenderer();
        renderer.init();
        renderer.configureTexture( 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES );

        int id = renderer.getTextureId();
        surfaceTexture = new SurfaceTexture( renderer.getTextureId() );
        surfaceTexture.setOnFrameAvailableListener( this );
        surface = new Surface( surfaceTexture );

        renderers.add( 0, renderer);
    }

    /**
     * The location is used both as the texture unit and as the list index, so it must not exceed
     * the current list size. For example, with only the video layer, insertRenderer(1,
     * GL_TEXTURE_2D, code) adds a layer on unit 1 that is drawn after the video. A null code keeps
     * the external-sampler program from init.
     */
    public void insertRenderer(int location, int textureTarget, String code)
    {
        SurfaceRenderer fg = new SurfaceRenderer();
        fg.init();
        fg.configureTexture( location, textureTarget );
        if (code != null)
        {
            fg.initFragmentProgram(code);
        }
        renderers.add(location, fg);
    }

    /**
     * Waits in 500 ms slices. A timed-out wait just loops again, so only an interrupt ends the
     * wait without a frame, and in that case the method returns without latching anything.
     */
    public void updateTexture()
    {
        synchronized ( lock )
        {
            boolean isTimeout = false;
            while (!frameAvailable)
            {
                try
                {
                    lock.wait( 500 );

                }
                catch ( InterruptedException ie )
                {
                    isTimeout = true;
                    break;
                }
            }
            // Clearing the flag before latching lets the next onFrameAvailable set it again
            // instead of throwing its already-set exception.
            frameAvailable = false;
            if ( isTimeout )
                return;
        }
        // Throws if any GL error is already pending before the frame is latched, using the unit-0
        // renderer's check.
        for ( Object r : renderers )
        {
            if ( ( ( SurfaceRenderer ) r ).getTextureUnit() == 0 )
            {
                ( ( SurfaceRenderer ) r ).checkGlError( "before updateTexImage" );
            }
        }
        // Copies the newest producer frame into the external texture; this must run on the thread
        // that owns the GL context.
        surfaceTexture.updateTexImage();
    }

    /**
     * Unlike updateTexture, this waits only once. If the flag is still clear after the timeout, it
     * throws, for example after 100 ms for timeout 100. An interrupt is rethrown wrapped in a
     * RuntimeException. Per Object.wait, a timeout of 0 waits with no limit.
     */
    public void updateTextureTimeout(int timeout)
    {
        synchronized ( lock )
        {
            while ( !frameAvailable )
            {
                try
                {
                    lock.wait( timeout );
                    if ( !frameAvailable )
                        throw new RuntimeException( "Surface frame wait timed out" );
                }
                catch ( InterruptedException ie )
                {
                    throw new RuntimeException( ie );
                }
            }
            frameAvailable = false;
        }
        for ( Object r : renderers )
        {
            if ( ( ( SurfaceRenderer ) r ).getTextureUnit() == 0 )
            {
                ( ( SurfaceRenderer ) r ).checkGlError( "before updateTexImage" );
            }
        }
        surfaceTexture.updateTexImage();
    }

    /**
     * An out-of-range pos is ignored without error. pos becomes the renderer's texture unit and
     * the second argument becomes its texture target. A fresh texture replaces the old one before
     * the program is rebuilt from fragSource.
     */
    public void configureRenderer(int pos, int texUnit, String fragSource)
    {
        if (renderers.size() > pos)
        {
            ((SurfaceRenderer) renderers.get(pos)).configureTexture( pos, texUnit );
            ( ( SurfaceRenderer ) renderers.get( pos ) ).initFragmentProgram( fragSource );
        }
    }

    /**
     * Every layer gets the SurfaceTexture transform and an identity MVP, so each quad fills the
     * viewport. The clear color is green with zero alpha. glFinish blocks until the GPU completes,
     * so a following readPixels sees the finished frame.
     */
    public void drawFrame()
    {
        GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
        GLES20.glEnable( GLES20.GL_BLEND );

        GLES20.glClearColor( 0.0f, 1.0f, 0.0f, 0.0f );
        GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT );


        surfaceTexture.getTransformMatrix( textureMatrix );
        for ( int c = 0; c < renderers.size(); c++ )
        {
            ( ( SurfaceRenderer ) renderers.get( c ) ).draw( textureMatrix );
        }
        GLES20.glFinish();
    }

    public void drawFlipped(boolean flip)
    {
        GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
        GLES20.glEnable( GLES20.GL_BLEND );

        GLES20.glClearColor( 0.0f, 1.0f, 0.0f, 0.0f );
        GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT );

        surfaceTexture.getTransformMatrix( textureMatrix );

        // Negating element 5 and setting element 13 to 1 minus itself maps t to 1 - t after the
        // original transform. For an identity matrix, m5 goes from 1 to -1 and m13 from 0 to 1, so
        // t' = 1 - t.
        if (flip)
        {
            textureMatrix[5] = -textureMatrix[5];
            textureMatrix[13] = 1.0f - textureMatrix[13];
        }

        for (int c=0; c < renderers.size(); c++)
        {
            // Overlay layers drop the video transform and are flipped exactly when the video is
            // not. Because textureMatrix is shared, any layer after the first overlay also draws
            // with the replaced matrix.
            if (((SurfaceRenderer) renderers.get(c)).getTextureUnit() != 0)
            {
                Matrix.setIdentityM(textureMatrix, 0);

                if (!flip)
                {
                    textureMatrix[5] = -textureMatrix[5];
                    textureMatrix[13] = 1.0f - textureMatrix[13];
                }
            }

            ((SurfaceRenderer) renderers.get(c)).draw(textureMatrix);
        }
        GLES20.glFinish();
    }

    /**
     * The video layer uses the SurfaceTexture transform and an orthographic projection that scales
     * it against the view's aspect ratio. Overlays use an identity MVP and so fill the viewport.
     * The clear color is fully transparent black.
     */
    public void drawScaled(boolean flip)
    {
        GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
        GLES20.glEnable( GLES20.GL_BLEND );

        GLES20.glClearColor( 0.0f, 0.0f, 0.0f, 0.0f );
        GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT );

        surfaceTexture.getTransformMatrix( videoTextureMatrix );

        Matrix.setIdentityM( textureMatrix, 0 );
        Matrix.setIdentityM( identityMatrix, 0 );

        if (flip)
        {
            videoTextureMatrix[5] = -videoTextureMatrix[5];
            videoTextureMatrix[13] = 1.0f - videoTextureMatrix[13];
        }
        else
        {
            textureMatrix[5] = -textureMatrix[5];
            textureMatrix[13] = 1.0f - textureMatrix[13];
        }

        Matrix.setIdentityM( projectionMatrix, 0 );

        float ar;
        // Example: content 1920x1080 with view 1280x720 gives ar = 1920 / (1080/720*1280) = 1, a
        // full-width quad. With a 1080x1080 view, ar ≈ 1.78, so the quad spans about 56% of the
        // width and the full height.
        if (defaultWidth>defaultHeight)
        {
            ar = defaultWidth / ((float) defaultHeight / viewHeight * viewWidth);
        }
        else
        {
            ar = defaultHeight / ((float) defaultWidth / viewWidth * viewHeight);
        }
        // The model matrix stays identity, so the projection equals the ortho matrix; the near and
        // far range of -3 to 7 contains the quad's z of 0.
        Matrix.setIdentityM(modelMatrix, 0);

        if (defaultWidth>defaultHeight)
            Matrix.orthoM( orthoMatrix, 0, -ar,ar, -1.0f , 1.0f, -3f, 7f );
        else
            Matrix.orthoM( orthoMatrix, 0, -1.0f,1.0f, -ar , ar, -3f, 7f );
        Matrix.multiplyMM( projectionMatrix, 0, orthoMatrix, 0, modelMatrix, 0 );


        for ( int c = 0; c < renderers.size(); c++ )
        {
            if ( ( ( SurfaceRenderer ) renderers.get( c ) ).getTextureUnit() == 0 )
            {
                ( ( SurfaceRenderer ) renderers.get( c ) ).drawWithMatrices( videoTextureMatrix, projectionMatrix );
            }

            else
            {
                ( ( SurfaceRenderer ) renderers.get( c ) ).drawWithMatrices( textureMatrix, identityMatrix );
            }
        }
        GLES20.glFinish();
    }


    /**
     * Reads RGBA bytes from the bottom-left of the bound framebuffer, for example 1920*1080*4 =
     * 8,294,400 bytes. GL returns rows bottom-up while Bitmap rows run top-down, so the image
     * comes out vertically mirrored relative to GL's origin. A new direct buffer is allocated on
     * every call.
     */
    public Bitmap readPixels(int textureWidth, int textureHeight)
    {
        int length = textureWidth * textureHeight * 4;
        pixelBuffer = ByteBuffer.allocateDirect( length );
        pixelBuffer.order( ByteOrder.LITTLE_ENDIAN );
        GLES20.glReadPixels( 0, 0, textureWidth, textureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer );
        Bitmap canvasBitmap = Bitmap.createBitmap( textureWidth, textureHeight, Bitmap.Config.ARGB_8888 );
        pixelBuffer.rewind();
        canvasBitmap.copyPixelsFromBuffer( pixelBuffer );

        return canvasBitmap;

    }


    public Surface getSurface()
    {
        return surface;
    }

    /**
     * An out-of-range pos does nothing. Only layers with a GL_TEXTURE_2D target accept bitmaps,
     * and the upload recycles the bitmap.
     */
    public void loadBitmap(int pos, Bitmap bmp)
    {
        if ( renderers.size() > pos )
        {
            if ( ( ( SurfaceRenderer ) renderers.get( pos ) ).getTextureTarget() == GLES20.GL_TEXTURE_2D )
            {
                ( ( SurfaceRenderer ) renderers.get( pos ) ).uploadBitmap( bmp );
            }
            else
            {
                throw new RuntimeException( "loadTexture TextureType must be : GLES20.GL_TEXTURE_2D(3553)" );
            }
        }
    }

    /**
     * After this, surface, surfaceTexture and the layer list are gone, so update, draw and
     * getSurface calls can't succeed; the object can't be reused.
     */
    public void release()
    {

        if ( this.egl != null )
        {
            if (egl.eglGetCurrentContext().equals( eglContext ))
            {
                egl.eglMakeCurrent( eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
            }
            egl.eglDestroySurface( eglDisplay, eglSurface );
            egl.eglDestroyContext( eglDisplay, eglContext );
        }

        surface.release();


        this.eglDisplay = null;
        this.eglContext = null;
        this.eglSurface = null;
        this.egl = null;


        this.surface = null;
        this.surfaceTexture = null;

        renderers.clear();
    }

    /**
     * Affects only the aspect-ratio scale in drawScaled; no glViewport call is made here.
     */
    public void setViewSize(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
    }


    /**
     * Runs on the thread SurfaceTexture uses for callbacks. It throws if the previous frame was
     * never consumed by an update call, then wakes any waiter.
     */
    @Override
    public void onFrameAvailable( SurfaceTexture surfaceTexture )
    {
        synchronized ( lock )
        {
            if ( frameAvailable )
            {
                throw new RuntimeException( "mFrameAvailable already set, frame could be dropped" );
            }
            frameAvailable = true;
            lock.notifyAll();
        }
    }
}
