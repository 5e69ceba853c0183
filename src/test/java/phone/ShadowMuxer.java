/*
 * Records what a MediaMuxer is given and, at stop, has the host's ffmpeg write a file of the same
 * shape. Each native muxer handle maps to an Output made in the constructor. nativeAddTrack stores
 * that track's format keys and values, and nativeWriteSampleData notes only each sample's time, so
 * sample bytes are never kept. nativeStop removes the Output and runs write.
 */
package phone;

import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import testing.Ffmpeg;

/**
 * Part of the phone stand-in (see ShadowCodec): the phone's MP4 muxer (MediaMuxer). It keeps each track's format and
 * sample times; at stop the host's ffmpeg writes an MP4 of that shape: a plain grey picture with each video track's
 * size, frame count and rate, and silence with each audio track's rate, channels and length.
 */
@Implements(MediaMuxer.class)
public class ShadowMuxer extends ShadowMediaMuxer {
    /**
     * Keyed by the handle read from mNativeObject, because the static native hooks receive only
     * that handle.
     */
    private static final Map<Long, Output> outputs = new ConcurrentHashMap<>();
    @RealObject
    private MediaMuxer muxer;

    private static final class Output {
        final String path;
        final List<Map<String, Object>> formats = new ArrayList<>();
        /**
         * times.get(i) holds track i's sample times in microseconds, in write order.
         * nativeAddTrack grows formats and times together, which keeps their indices aligned.
         */
        final List<List<Long>> times = new ArrayList<>();

        Output(String path) {
            this.path = path;
        }

        void write() throws IOException, InterruptedException {
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
            List<String> maps = new ArrayList<>();
            for (int track = 0; track < formats.size(); track++) {
                List<Long> samples = times.get(track);
                // A track that received no samples gets no input and is left out of the file.
                if (samples.isEmpty()) {
                    continue;
                }
                Map<String, Object> format = formats.get(track);
                int n = samples.size();
                // span is the largest time minus the smallest, in seconds, so samples written out
                // of order still measure the right length.
                double span = (samples.stream().mapToLong(t -> t).max().getAsLong()
                        - samples.stream().mapToLong(t -> t).min().getAsLong()) / 1e6;
                if (((String) format.get("mime")).startsWith("video/")) {
                    // The video rate comes from n frames spread over the span: 31 frames over 0..1
                    // s give 30 fps. A single frame or a zero span uses the format's frame-rate,
                    // or 30.
                    double rate = n > 1 && span > 0 ? (n - 1) / span : ((Number) format.getOrDefault("frame-rate", 30)).doubleValue();
                    // A length of (n - 0.5) / rate holds n frames but not n + 1: for 31 frames at
                    // 30 fps it is about 1.0167 s.
                    command.addAll(Arrays.asList("-f", "lavfi", "-i", "color=c=gray:s=" + format.get("width") + "x"
                            + format.get("height") + ":r=" + rate + ":d=" + (n - 0.5) / rate));
                } else {
                    // Audio length adds one interval to the span so the last sample counts: 11
                    // samples over 1 s give 1.1 s, and a single sample gives 0.1 s. Any
                    // channel-count other than the Integer 1 becomes stereo.
                    command.addAll(Arrays.asList("-f", "lavfi", "-i", "anullsrc=r=" + format.get("sample-rate") + ":cl="
                            + (format.get("channel-count").equals(1) ? "mono" : "stereo") + ":d=" + (n > 1 ? span * n / (n - 1) : 0.1)));
                }
                // The number of -i arguments so far, minus one, is the index of the input just
                // added; skipped tracks add none, so the count stays right.
                maps.addAll(Arrays.asList("-map", String.valueOf(command.stream().filter("-i"::equals).count() - 1)));
            }
            // When no track holds samples, ffmpeg is not run and no file is written.
            if (!maps.isEmpty()) {
                command.addAll(maps);
                command.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "mp4", path));
                Ffmpeg.run(command.toArray(new String[0]));
            }
        }
    }

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        outputs.put(ReflectionHelpers.getField(muxer, "mNativeObject"), new Output(path));
    }

    @Implementation
    protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
        // nativeWriteSampleData uses this index as a position in formats and times, so it has to
        // match the order in which tracks are appended here.
        int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        Map<String, Object> format = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            format.put(keys[i], values[i]);
        }
        outputs.get(muxer).formats.add(format);
        outputs.get(muxer).times.add(new ArrayList<>());
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
            long timeUs, int flags) {
        outputs.get(muxer).times.get(track).add(timeUs);
    }

    @Implementation
    protected static void nativeStop(long muxer) {
        ShadowMediaMuxer.nativeStop(muxer);
        try {
            // The Output is removed before ffmpeg runs, so it is gone whether or not writing
            // succeeds; a failure surfaces as IllegalStateException carrying the cause.
            outputs.remove(muxer).write();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Failed to stop the muxer", e);
        }
    }
}
