package phone;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.Handler;
import android.view.Surface;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone stand-in: the device's video and audio codecs, its GPU's EGL side and its media files' demuxer, muxer
 * and metadata (package phone), so that the app's own engine runs as on a device. It does no pixel or sample work:
 * what it puts out has the shape the engine asks for. This file is the codecs (MediaCodec): decoders of the video
 * types give a small frame for each sample, audio decoders a frame of 16-bit silence, the AAC encoder a small frame
 * for each input; the AVC encoder takes its frames through its input Surface (ShadowEgl). A decoder's frame released
 * for rendering reaches the SurfaceTexture behind its output Surface, which reports it on the codec's thread (a
 * TextureView's, on the UI thread).
 */
@Implements(MediaCodec.class)
public class ShadowCodec extends ShadowMediaCodec {
    /**
     * Weak keys let an input Surface that nothing else holds drop out. ShadowEgl's swaps find
     * their encoder here; a Surface that is not an encoder's input is absent, and its swaps are
     * ignored.
     */
    private static final Map<Surface, MediaCodec> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    @RealObject
    private MediaCodec codec;
    private Surface output;

    /** A codec that puts out a frame of that many zero bytes for each input that holds data. */
    private static CodecConfig frames(int inputSize, int frameSize) {
        // The whole input is consumed, so the input buffer reads as used up. Only input that holds
        // data yields a frame, so a zero-size end-of-stream input gives no frame.
        return new CodecConfig(inputSize, frameSize, (in, out) -> {
            if (in.hasRemaining()) {
                in.position(in.limit());
                out.put(new byte[frameSize]);
            }
        });
    }

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Robolectric forgets added codecs after each test, so the phone's are added for each codec made.
        addEncoder(ShadowCodecList.AVC, frames(16, 16));
        // AAC input buffers take up to 256 KiB (262144 bytes).
        addEncoder(ShadowCodecList.AAC, frames(256 * 1024, 16));
        for (String mime : Probe.MIMES.values()) {
            // Video inputs take up to 1 MiB. An audio frame is 1152 samples × 2 channels × 2 bytes
            // = 4608 bytes.
            addDecoder(mime, mime.startsWith("video/") ? frames(1 << 20, 16) : frames(1 << 16, 1152 * 2 * 2));
        }
        // The phone's codecs are added before the codec itself is set up, so that they are in
        // place when it is.
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        // Kept so that rendered() can find the texture behind it. It is null when the codec was
        // configured without a Surface.
        output = surface;
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        inputSurfaces.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // Size 0 makes frames() put out nothing, so only the end-of-stream flag passes on.
        queue(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame swapped into an encoder's input Surface: the encoder puts out a key frame for it. */
    static void frame(Surface window, long timeNs) {
        MediaCodec encoder = inputSurfaces.get(window);
        // Size 1 makes frames() put out a frame. Nanoseconds become microseconds: 33_366_666 ns
        // gives 33_366 µs.
        if (encoder != null) {
            ((ShadowCodec) Shadow.extract(encoder)).queue(1, timeNs / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
    }

    /**
     * Queues size bytes without writing them: frames() only checks whether any remain. The
     * 2_000_000 µs wait is two seconds.
     */
    private void queue(int size, long timeUs, int flags) {
        // A device blocks while the encoder's input is full; here that ends in an error instead of a hang.
        int index = codec.dequeueInputBuffer(2_000_000);
        if (index < 0) {
            throw new IllegalStateException("the encoder takes no more input");
        }
        codec.queueInputBuffer(index, 0, size, timeUs, flags);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        // Only a release for rendering reaches the texture. The timestamp overload below always
        // renders.
        if (render) {
            rendered();
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        rendered();
    }

    private void rendered() {
        // A Surface made on a SurfaceTexture carries the texture's name in mName, which is the key
        // ShadowTexture stores. Any other Surface finds no texture.
        SurfaceTexture texture = output == null ? null : ShadowTexture.named(ReflectionHelpers.getField(output, "mName"));
        Handler listener = texture == null ? null : ReflectionHelpers.getField(texture, "mOnFrameAvailableHandler");
        // sendMessage posts to the handler's Looper, so the report runs later on that thread.
        if (listener != null && ShadowTextureView.textures.contains(texture)) {
            // a TextureView's texture reports on the UI thread, as on a device
            listener.sendMessage(listener.obtainMessage());
        } else if (listener != null) {
            // dispatchMessage runs the listener at once, on the thread that released the buffer.
            listener.dispatchMessage(listener.obtainMessage());
        }
    }
}
