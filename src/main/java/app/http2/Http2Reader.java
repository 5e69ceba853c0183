/*
 * Declares the read side of a framed HTTP/2 connection built on the okhttp framed types and okio
 * sources. Callers first consume the connection preface, then call nextFrame repeatedly, and each
 * call passes one frame's contents to the matching Handler2 callback.
 */
package app.http2;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import okhttp3.internal.framed.ErrorCode;
import okhttp3.internal.framed.HeadersMode;
import okhttp3.internal.framed.Settings;
import okio.BufferedSource;
import okio.ByteString;

public interface Http2Reader extends Closeable {
    boolean nextFrame(Handler2 handler) throws IOException;

    void readConnectionPreface() throws IOException;

    /**
     * Receives the decoded frames, one method per frame type; the data callback reads its payload
     * straight from the given source.
     */
    public interface Handler2 {
        void ackSettings();

        void data(boolean last, int streamId, BufferedSource source, int length) throws IOException;

        void goAway(int lastStreamId, ErrorCode errorCode, ByteString debugData);

        void headers(boolean outFinished, boolean inFinished, int streamId, int associatedStreamId, List headerBlock, HeadersMode headersMode);

        void ping(boolean ack, int payload1, int payload2);

        void priority(int streamId, int dependency, int weight, boolean exclusive);

        void pushPromise(int streamId, int promisedStreamId, List headerBlock);

        void rstStream(int streamId, ErrorCode errorCode);

        void settings(boolean clearPrevious, Settings settings);

        void windowUpdate(int streamId, long increment);
    }
}
