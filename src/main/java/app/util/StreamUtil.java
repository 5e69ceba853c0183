/*
 * Stream copy helpers plus the platform line separator, which is captured by printing an empty
 * line into a string-backed writer.
 */
package app.util;

import app.io.GrowableByteStream;
import app.io.StringBuilderWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public abstract class StreamUtil {
    public static final char SEPARATOR = File.separatorChar;

    public static final String LINE_SEPARATOR;

    static {
        StringBuilderWriter buf = new StringBuilderWriter(4);
        PrintWriter out = new PrintWriter(buf);

        out.println();

        LINE_SEPARATOR = buf.toString();

        out.close();
    }

    /**
     * The whole stream is still copied when it exceeds the int range; only the returned count
     * becomes -1.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLong(input, output);

        if (count > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) count;
    }

    public static long copyLong(InputStream input, OutputStream output) throws IOException {
        return copyWithBuffer(input, output, new byte[4096]);
    }

    public static long copyWithBuffer(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count = 0;
        int n;

        // Copies until read signals end of stream; neither stream is closed or flushed here.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }

        return count;
    }

    /**
     * Reads input to its end and returns every byte collected in memory.
     */
    public static byte[] readBytes(InputStream input) throws IOException {
        GrowableByteStream out = new GrowableByteStream();

        copy(input, out);

        return out.toByteArray();
    }
}
