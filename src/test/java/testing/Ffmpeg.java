/*
 * Runs the host's ffmpeg and ffprobe as child processes to make test clips and to read back their
 * duration, codecs and frames. run is the one path to a process: each other method builds a
 * command line for it and parses its stdout. frames and nearest work as a pair: frames cuts a
 * video into small grey thumbnails, and nearest finds which of them a given thumbnail matches.
 */
package testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes and reads test media with the host's ffmpeg and ffprobe. */
public final class Ffmpeg {
    private Ffmpeg() {
    }

    public static byte[] run(String... cmd) throws IOException, InterruptedException {
        // Stderr is thrown away, so only stdout is collected.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stdout is read to its end before waiting, so a large output cannot fill the pipe and
        // stall the process.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        // A non-zero exit throws IOException naming the command.
        if (p.waitFor() != 0) {
            throw new IOException("failed: " + Arrays.toString(cmd));
        }
        return out.toByteArray();
    }

    /** A clip of the given seconds at 10 fps, 64x48, growing brighter frame by frame, with a 440 Hz tone. */
    public static File video(File dir, String name, double seconds) throws Exception {
        File f = new File(dir, name);
        dir.mkdirs();
        // Luma climbs from 16 at T=0 toward 216 at T=seconds; for a 2-second clip the frame at 1.0
        // s has luma 116. -shortest ends the file with the shorter input.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=black:s=64x48:r=10:d=" + seconds + ",geq=lum='16+T*200/" + seconds + "':cb=128:cr=128",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", f.getAbsolutePath());
        return f;
    }

    /** A tone MP3 of the given seconds. */
    public static File mp3(File dir, String name, double seconds) throws Exception {
        File f = new File(dir, name);
        dir.mkdirs();
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-ar", "44100", "-ac", "2", f.getAbsolutePath());
        return f;
    }

    public static double duration(File f) throws Exception {
        // ffprobe prints only the container duration as a bare number, which is trimmed and
        // parsed.
        return Double.parseDouble(new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", f.getAbsolutePath())).trim());
    }

    public static String codecs(File f) throws Exception {
        // Prints one codec name per stream, each on its own line.
        return new String(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", f.getAbsolutePath())).trim();
    }

    /** Every frame of the video as 16x12 grey pixels. */
    public static List<byte[]> frames(File f) throws Exception {
        byte[] raw = run("ffmpeg", "-v", "error", "-i", f.getAbsolutePath(), "-vf", "scale=16:12,format=gray",
                "-f", "rawvideo", "-");
        List<byte[]> frames = new ArrayList<>();
        // Each frame is 16*12 = 192 one-byte grey pixels; a trailing partial frame is dropped.
        for (int i = 0; i + 192 <= raw.length; i += 192) {
            frames.add(Arrays.copyOfRange(raw, i, i + 192));
        }
        return frames;
    }

    /** The index of the frame nearest to the given one. */
    public static int nearest(List<byte[]> frames, byte[] frame) {
        // Sums absolute differences of unsigned bytes; a tie keeps the earlier index, and an empty
        // list gives -1.
        int best = -1;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < frames.size(); i++) {
            long diff = 0;
            for (int j = 0; j < frame.length; j++) {
                diff += Math.abs((frames.get(i)[j] & 255) - (frame[j] & 255));
            }
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }
}
