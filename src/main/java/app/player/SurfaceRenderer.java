package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import app.video.InputSurface;

/**
 * The editor preview's GL thread on a TextureView's SurfaceTexture. The decoder draws into getSurfaceTexture()
 * (null until the thread is ready); each new frame is drawn letterboxed into the view, with the text overlay and
 * the watermark over it.
 */
public class SurfaceRenderer implements Runnable, SurfaceTexture.OnFrameAvailableListener {
    private static final String TEXTURE_2D_SHADER = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";

    private final SurfaceTexture outputTexture;
    private final int width;
    private final int height;
    private final Object lock = new Object();
    private volatile SurfaceTexture videoTexture;
    private volatile boolean running;
    private volatile boolean stopRequested;
    private boolean frameAvailable;
    private int videoWidth;
    private int videoHeight;
    private Bitmap pendingOverlay;
    private Bitmap pendingWatermark;
    private boolean overlayChanged;
    private boolean watermarkChanged;
    private boolean overlayShown;
    private boolean watermarkShown;

    public SurfaceRenderer(Context context, SurfaceTexture outputTexture, int width, int height) {
        this.outputTexture = outputTexture;
        this.width = width;
        this.height = height;
        this.videoWidth = width;
        this.videoHeight = height;
        // running is set before the thread starts, so isRunning is true at once. It turns false
        // only as run ends.
        running = true;
        new Thread(this, "SurfaceRenderer").start();
    }

    public SurfaceTexture getSurfaceTexture() {
        return videoTexture;
    }

    public boolean isRunning() {
        return running;
    }

    public void requestStop() {
        stopRequested = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void release() {
        requestStop();
    }

    public void setVideoSize(int width, int height) {
        synchronized (lock) {
            videoWidth = width;
            videoHeight = height;
        }
    }

    /** A copy is drawn, since the layer recycles what it uploads; null hides the overlay. */
    public void setOverlayBitmap(Bitmap bitmap) {
        synchronized (lock) {
            pendingOverlay = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            overlayChanged = true;
            lock.notifyAll();
        }
    }

    public void setWatermarkBitmap(Bitmap bitmap) {
        synchronized (lock) {
            pendingWatermark = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            watermarkChanged = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            frameAvailable = true;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        // The GL objects are made, used and released only on this thread, where the EGL context is
        // current.
        InputSurface egl = null;
        SurfaceTexture texture = null;
        try {
            egl = new InputSurface(new Surface(outputTexture));
            egl.makeCurrent();
            media.player.SurfaceRenderer video = new media.player.SurfaceRenderer();
            video.SurfaceRenderer overlay = layer(1);
            video.SurfaceRenderer watermark = layer(2);
            // The decoder draws into this texture, which is bound to the video layer's texture.
            texture = new SurfaceTexture(video.getTextureId());
            texture.setOnFrameAvailableListener(this);
            // The texture is published only after the listener is set, so no frame arrives
            // unnoticed.
            videoTexture = texture;
            float[] textureMatrix = new float[16];
            float[] mvp = new float[16];
            float[] identity = new float[16];
            Matrix.setIdentityM(identity, 0);
            while (!stopRequested) {
                boolean newFrame;
                boolean redraw;
                synchronized (lock) {
                    // Waiting is capped at 100 ms, so a stop request is seen within that time.
                    // Every flag is set under this lock before notifyAll, so no wake-up is lost.
                    if (!frameAvailable && !overlayChanged && !watermarkChanged) {
                        lock.wait(100);
                    }
                    newFrame = frameAvailable;
                    frameAvailable = false;
                    redraw = overlayChanged || watermarkChanged;
                    if (overlayChanged) {
                        overlayShown = pendingOverlay != null;
                        if (overlayShown) {
                            // Only the newest pending bitmap is uploaded; bitmaps set in between
                            // are skipped.
                            overlay.uploadBitmap(pendingOverlay);
                        }
                        overlayChanged = false;
                    }
                    if (watermarkChanged) {
                        watermarkShown = pendingWatermark != null;
                        if (watermarkShown) {
                            watermark.uploadBitmap(pendingWatermark);
                        }
                        watermarkChanged = false;
                    }
                    // The matrix is built under the lock because setVideoSize runs on other
                    // threads.
                    fitMatrix(mvp);
                }
                // A timeout with nothing new draws nothing and keeps the last frame shown.
                if (!newFrame && !redraw) {
                    continue;
                }
                if (newFrame) {
                    // The texture is latched only for a new frame. An overlay-only redraw reuses
                    // the last frame and its matrix.
                    texture.updateTexImage();
                    texture.getTransformMatrix(textureMatrix);
                }
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                // The black clear color fills the bars around the letterboxed video.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                video.draw(textureMatrix, mvp);
                if (overlayShown) {
                    // The overlay and watermark share the video's mvp, so they are letterboxed
                    // with it.
                    overlay.drawWithMatrices(identity, mvp);
                }
                if (watermarkShown) {
                    watermark.drawWithMatrices(identity, mvp);
                }
                egl.swapBuffers();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // The texture is hidden from callers before it is released.
            videoTexture = null;
            if (texture != null) {
                texture.release();
            }
            if (egl != null) {
                egl.release();
            }
            // running turns false only after everything is released.
            running = false;
        }
    }

    private static video.SurfaceRenderer layer(int unit) {
        video.SurfaceRenderer layer = new video.SurfaceRenderer();
        layer.init();
        // Units 1 and 2 keep the overlay and watermark textures apart.
        layer.configureTexture(unit, GLES20.GL_TEXTURE_2D);
        layer.initFragmentProgram(TEXTURE_2D_SHADER);
        return layer;
    }

    /** Scales the full-screen quad so the video keeps its aspect ratio inside the view. */
    private void fitMatrix(float[] mvp) {
        Matrix.setIdentityM(mvp, 0);
        // Any size of zero or less leaves the quad filling the whole view.
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        float viewAspect = (float) width / height;
        float videoAspect = (float) videoWidth / videoHeight;
        // For example, a 1920x1080 video (1.778) in a 1080x1080 view (1.0) gets y scale 1 / 1.778
        // = 0.5625, which leaves bars above and below.
        if (videoAspect > viewAspect) {
            Matrix.scaleM(mvp, 0, 1f, viewAspect / videoAspect, 1f);
        } else {
            // For example, a 1080x1920 video (0.5625) in a 1920x1080 view (1.778) gets x scale
            // 0.5625 / 1.778 = 0.316, which leaves bars at the sides.
            Matrix.scaleM(mvp, 0, videoAspect / viewAspect, 1f, 1f);
        }
    }
}
