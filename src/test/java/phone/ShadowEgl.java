package phone;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the phone stand-in (see ShadowCodec): the phone's EGL (EGL14, EGLExt). Each window surface has its own
 * handle; a frame swapped into one on an encoder's input Surface goes to that encoder at the presentation time last
 * set for the surface. Robolectric's ShadowEGL14 and its no-op GLES20 do the rest, drawing nothing.
 */
@Implements(EGL14.class)
public class ShadowEgl extends ShadowEGL14 {
    /**
     * Every window surface gets a new handle; the first is 101.
     */
    private static final AtomicLong handles = new AtomicLong(100);
    /**
     * Only surfaces made by eglCreateWindowSurface are here, so swapping any other surface sends
     * no frame.
     */
    private static final Map<Long, Object> windows = new ConcurrentHashMap<>();
    /**
     * The presentation time last set for each handle, in nanoseconds.
     */
    private static final Map<Long, Long> times = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
            int[] attributes, int offset) {
        long handle = handles.incrementAndGet();
        windows.put(handle, window);
        // EGLSurface's long constructor is not public, so it is called by reflection.
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = windows.get(surface.getNativeHandle());
        if (window instanceof Surface) {
            // Without a presentation time set, the frame goes at 0. A window that is not a
            // Surface, such as a SurfaceTexture, sends nothing.
            ShadowCodec.frame((Surface) window, times.getOrDefault(surface.getNativeHandle(), 0L));
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        // Both entries go, so a destroyed surface leaves nothing behind in either map.
        windows.remove(surface.getNativeHandle());
        times.remove(surface.getNativeHandle());
        return true;
    }

    /** The presentation time of the next frame swapped into a surface. */
    @Implements(EGLExt.class)
    public static class ShadowEglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            // The time stays for every later swap until it is set again or the surface is
            // destroyed.
            times.put(surface.getNativeHandle(), timeNs);
            return true;
        }
    }
}
