/*
 * The constructor reads the first frame header for rate, channels and frame length, and keeps it
 * pending so the first read decodes it; seek reopens the file and skips whole frames from the
 * start.
 */
package com.axelby.mp3decoders;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import decoder.Mp3Decoder;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Stand-in for the mp3decoders library's MPG123 (a JNI build of libmpg123): decodes MP3 files with JLayer into
 * interleaved 16-bit PCM, one MP3 frame a read.
 */
public class MPG123 implements Mp3Decoder {
    private final String path;
    private InputStream in;
    private Bitstream bitstream;
    private Decoder decoder;
    private Header pending;
    private int sampleRate;
    private int channelCount;
    private float msPerFrame;
    private boolean endOfStream;

    public MPG123(String path) {
        this.path = path;
        open();
        pending = nextHeader();
        if (pending != null) {
            sampleRate = pending.frequency();
            channelCount = pending.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
            msPerFrame = pending.ms_per_frame();
        }
    }

    private void open() {
        close();
        endOfStream = false;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
        } catch (IOException e) {
            endOfStream = true;
            return;
        }
        bitstream = new Bitstream(in);
        decoder = new Decoder();
    }

    private Header nextHeader() {
        if (bitstream == null) {
            endOfStream = true;
            return null;
        }
        try {
            Header h = bitstream.readFrame();
            if (h == null) {
                endOfStream = true;
            }
            return h;
        } catch (BitstreamException e) {
            endOfStream = true;
            return null;
        }
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int read(short[] buf) {
        Header h = pending != null ? pending : nextHeader();
        pending = null;
        if (h == null) {
            return 0;
        }
        int n;
        try {
            SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(h, bitstream);
            n = Math.min(samples.getBufferLength(), buf.length);
            System.arraycopy(samples.getBuffer(), 0, buf, 0, n);
        } catch (Exception e) {
            endOfStream = true;
            return 0;
        } finally {
            bitstream.closeFrame();
        }
        // A frame just after a seek draws on bits of the skipped frames and gives nothing; mpg123 gives sound there.
        return n > 0 ? n : read(buf);
    }

    @Override
    public boolean isEndOfStream() {
        return endOfStream;
    }

    @Override
    public void seek(float seconds) {
        open();
        pending = null;
        if (msPerFrame <= 0) {
            return;
        }
        int frames = (int) (seconds * 1000 / msPerFrame);
        for (int i = 0; i < frames && nextHeader() != null; i++) {
            bitstream.closeFrame();
        }
    }

    @Override
    public void close() {
        try {
            if (bitstream != null) {
                bitstream.close();
            }
        } catch (BitstreamException e) {
            // already closed
        }
        bitstream = null;
    }
}
