/*
 * Turns the view's SurfaceTexture into a Surface, binds a new VideoPlayer to it and hands both to
 * the registered listener. Callers set the listener first and then call init(), which also covers
 * a surface that already exists.
 */
package video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

import media.player.VideoPlayer;

/**
 * A view the player draws the video into. Once the system has made its surface, a player bound to
 * it is handed to the listener.
 */
public class VideoSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * May stay null; a player is then still created but handed to no one.
     */
    private OnInitCompleteListener listener;

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInitComplete(OnInitCompleteListener listener) {
        this.listener = listener;
    }

    public void init() {
        setSurfaceTextureListener(this);
        // The availability callback fires when the surface is created, so if that happened before
        // init() registered this listener, it is run by hand here to still deliver a player.
        if (isAvailable()) {
            onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Each call creates its own Surface and VideoPlayer, so every availability yields a
        // distinct player.
        Surface surface = new Surface(texture);
        VideoPlayer player = new VideoPlayer(getContext());
        player.setSurface(surface);
        if (listener != null) {
            try {
                listener.onInitComplete(surface, player);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    public interface OnInitCompleteListener {
        void onInitComplete(Surface surface, VideoPlayer player) throws IOException;
    }
}
