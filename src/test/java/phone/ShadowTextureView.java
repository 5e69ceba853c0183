package phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the phone stand-in (see ShadowCodec): the phone's hardware window gives a TextureView its SurfaceTexture
 * (TextureView). As on a device, a TextureView that is attached, laid out and shown gets one when its window next
 * draws, with its listener's onSurfaceTextureAvailable; the texture reports its frames on the UI thread. On leaving
 * the window, TextureView's own code calls onSurfaceTextureDestroyed and releases it.
 */
@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {
    /** The textures given to TextureViews: ShadowCodec reports their frames on the UI thread. */
    static final Set<SurfaceTexture> textures = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        // @Direct runs TextureView's own onAttachedToWindow, not this shadow method again.
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        ViewTreeObserver window = view.getViewTreeObserver();
        // One listener per attach; it stays until a draw finds the view detached.
        window.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The first draw after detaching removes this listener.
                if (!view.isAttachedToWindow()) {
                    window.removeOnPreDrawListener(this);
                } else if (!view.isAvailable() && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                    // what a device's TextureView.getTextureLayer does on the view's first draw
                    SurfaceTexture texture = new SurfaceTexture(false);
                    // The buffers take the view's size.
                    texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
                    // Recorded so that ShadowCodec posts this texture's frames to the UI thread.
                    textures.add(texture);
                    // Once mSurface is set, isAvailable() is true, so later draws make no second
                    // texture.
                    ReflectionHelpers.setField(view, "mSurface", texture);
                    // TextureView's own mUpdateListener, on the view's handler, takes each frame
                    // on the UI thread.
                    texture.setOnFrameAvailableListener(ReflectionHelpers.getField(view, "mUpdateListener"),
                            view.getHandler());
                    TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                    if (listener != null) {
                        listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    }
                }
                // true lets the draw go on.
                return true;
            }
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
