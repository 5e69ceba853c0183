package phone;

import android.graphics.SurfaceTexture;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * Part of the phone stand-in (see ShadowCodec): the phone's SurfaceTexture. Each texture is remembered by the name a
 * Surface made on it takes, so that a decoder rendering into that Surface can report its frame to the texture.
 */
@Implements(SurfaceTexture.class)
public class ShadowTexture extends ShadowSurfaceTexture {
    /**
     * Weak values: once a texture is collected, its name finds null, though the entry stays.
     */
    private static final Map<String, WeakReference<SurfaceTexture>> textures = new ConcurrentHashMap<>();

    @Implementation
    protected void nativeInit(boolean detached, int texture, boolean singleBuffered, WeakReference<SurfaceTexture> self) {
        // The key is the texture's toString, the name a Surface made on it carries in mName. self
        // refers to the texture being made.
        textures.put(self.get().toString(), self);
    }

    /** The texture a Surface of that name was made on, or null. */
    static SurfaceTexture named(String surfaceName) {
        // A null name finds nothing.
        WeakReference<SurfaceTexture> texture = surfaceName == null ? null : textures.get(surfaceName);
        return texture == null ? null : texture.get();
    }
}
