/*
 * Declares the write side of the same framed connection, with one method per frame type that
 * mirrors the reader's callbacks.
 */
package app.http2;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import okhttp3.internal.framed.ErrorCode;
import okhttp3.internal.framed.Settings;
import okio.Buffer;

public interface Http2Writer extends Closeable {
    void applySettings(Settings settings) throws IOException;

    void connectionPreface() throws IOException;

    void data(boolean last, int streamId, Buffer source, int length) throws IOException;

    /**
     * Unlike most writes here, flush, goAway and rstStream declare no IOException.
     */
    void flush();

    void goAway(int lastStreamId, ErrorCode errorCode, byte[] debugData);

    void headers(boolean outFinished, boolean inFinished, int streamId, int associatedStreamId, List headerBlock) throws IOException;

    int maxDataLength();

    void ping(boolean ack, int payload1, int payload2) throws IOException;

    void pushPromise(int streamId, int promisedStreamId, List headerBlock) throws IOException;

    void rstStream(int streamId, ErrorCode errorCode);

    void settings(Settings settings) throws IOException;

    void windowUpdate(int streamId, long increment) throws IOException;
}
