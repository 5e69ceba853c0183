package decoder;

/** Stand-in for the mp3decoders library's decoder interface (stubs/, see README). */
public interface Mp3Decoder {
    int getSampleRate();

    int getChannelCount();

    /** Decodes into buf; returns the count of shorts written, -1 when no frame is ready yet, 0 at the end. */
    int read(short[] buf);

    boolean isEndOfStream();

    void seek(float seconds);

    void close();
}
