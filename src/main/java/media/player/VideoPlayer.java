/*
 * Plays one video file: MediaExtractor supplies samples, a MediaCodec decodes them onto a Surface,
 * and each rendered frame waits until the wall clock reaches its time, while an AudioPlayer plays
 * the audio track. Callers set the source, surface and optional seek bar, call prepare, then play,
 * pause, seekTo, stop and release. playbackLoop runs on one background thread and each seek
 * preview on another; both hold lock, so only one drives the codec at a time. Flags, position and
 * pendingSeek are shared across the caller, seek bar listener and these threads, and listener and
 * callback calls are posted to the main looper.
 */
package media.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;
import android.widget.SeekBar;

import app.video.VideoTranscoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class VideoPlayer {
    private final String className = VideoPlayer.class.getName();
    protected MediaCodec codec = null;
    protected MediaExtractor extractor = null;
    /**
     * Reused by decodeFrames for every output buffer; seekDecode uses its own.
     */
    protected MediaCodec.BufferInfo bufferInfo;
    protected Surface surface;
    MediaFormat format;
    /**
     * While true, the decode loops skip that side of the codec; seekDecode, releaseCodec and
     * stopPlaybackThread clear them.
     */
    boolean inputEos = false, outputEos = false;
    /**
     * setDataSource keeps a single MediaInfo at index 0; every getter falls back to a default when
     * the list is empty.
     */
    ArrayList items = new ArrayList();
    /**
     * Seek bar maximum in milliseconds, duration/1000 from openExtractor.
     */
    private int maxProgress = 0;
    private boolean prepared = false;
    private boolean playing = false;
    private boolean paused = false;
    /**
     * Media time in microseconds of the last frame rendered during playback, not divided by speed;
     * play and startEngine resume from it.
     */
    private long position = 0;
    /**
     * True while the user drags the seek bar; notifyProgress drops updates meanwhile so the bar is
     * not moved under the finger.
     */
    private boolean seeking = false;
    private boolean started = false;
    /**
     * Requested seek target in microseconds, consumed and reset to -1 by playbackLoop; -1 means
     * none pending.
     */
    private long pendingSeek = -1;
    /**
     * lastSeekTime and lastChangeTime throttle drag previews in setupSeekBar, in milliseconds.
     */
    long lastSeekTime = 0;
    long lastChangeTime = 0;
    /**
     * Held by the playback thread for its whole loop, by each seek thread for one seek, and by
     * release, so codec and extractor are never used by two of them at once.
     */
    private Object lock = new Object();
    /**
     * Wall-clock milliseconds at which speed-scaled media time zero would have been shown;
     * throttleFrame waits until currentTimeMillis minus this reaches a frame's time.
     */
    private long clockOffset = 0;
    private Context context;
    private AudioPlayer engine;
    private long fpsWindowStart = 0;
    private Handler mainHandler;
    private ProgressListener progressListener;
    private Callback callback;
    private SeekBar seekBar;
    private int frameCount;
    private ProgressListener noopListener;

    /**
     * Needs a context whose main looper receives every notification.
     */
    public VideoPlayer(Context context) {
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
        engine = new AudioPlayer();
    }

    /**
     * Runs on the playback thread at end of stream: stop interrupts this same thread and clears
     * playing, the flush empties the codec, and the seek to zero starts a thread that waits for
     * lock and shows the first frame once playbackLoop returns.
     */
    private void rewind() {

        stop();
        codec.flush();
        started = false;
        position = 0;

        seekTo(0);
    }

    private void stopEngine() {
        if (engine != null) {
            engine.release();
        }
    }

    /**
     * stop can throw IllegalStateException in some codec states; catching it lets release and the
     * flag reset still run. A null codec makes ensureDecoder build a new one.
     */
    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
        inputEos = false;
        outputEos = false;
        prepared = false;
    }

    private void releaseExtractor() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        prepared = false;
    }

    /**
     * Re-prepares an audio player left stopped, then starts it from the current video position;
     * skipped when prepareSource dropped the engine for a file without audio.
     */
    private void startEngine() {
        if (engine != null) {
            if (engine.isStopped()) {
                try {
                    engine.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            engine.seekTo(position);
            engine.start();
        }
    }

    /**
     * Feeds and drains the codec until one frame is rendered, the stream ends or the thread is
     * interrupted. Output earlier than decodeUntilUs is released unrendered: with position
     * 3,500,000 and a previous sync sample at 3,000,000, frames from 3.0 s to 3.5 s are decoded
     * but dropped. Returns position divided by speed, e.g. 4,000,000 at speed 2 gives 2,000,000.
     */
    private long decodeFrames(long decodeUntilUs) {
        boolean decoded = false;

        while (!decoded && !Thread.currentThread().isInterrupted()) {
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            if (!inputEos) {
                // 10000 µs timeouts keep each pass short, so the interrupt check in the loop
                // condition runs often.
                int inputBufIndex = codec.dequeueInputBuffer(10000);
                if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (inputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else {
                        ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
                        int size = extractor.readSampleData(inputBuf, 0);
                        long presentationTimeUs = extractor.getSampleTime();

                        // When no sample follows, the buffer is queued empty with END_OF_STREAM so
                        // the codec drains its last frames.
                        inputEos = !extractor.advance();

                        if (inputEos) {
                            codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            if (size >= 0) {
                                codec.queueInputBuffer(inputBufIndex, 0, size, presentationTimeUs, 0);
                            }
                        }
                    }
                }
            }
            if (!outputEos) {
                int outBufIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                if (outBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {

                    if (outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        codecOutputBuffers = codec.getOutputBuffers();

                    } else if (outBufIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                        long currentPositionUs = bufferInfo.presentationTimeUs;
                        long pendingVideoDecoderOutputBufferTimestampUs = bufferInfo.presentationTimeUs;

                        // Only a non-empty buffer at or after decodeUntilUs counts; the same
                        // boolean tells releaseOutputBuffer whether to render it to the surface.
                        decoded = bufferInfo.size != 0;

                        if (pendingVideoDecoderOutputBufferTimestampUs < decodeUntilUs) {
                            decoded = false;
                        }

                        codec.releaseOutputBuffer(outBufIndex, decoded);
                        if (decoded) {
                            notifyProgress(pendingVideoDecoderOutputBufferTimestampUs, getDuration());
                            position = pendingVideoDecoderOutputBufferTimestampUs;
                        }

                        // End of stream resets the player to time zero and ends playback; the
                        // break skips further decoding.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            rewind();
                            break;
                        }
                    }
                }
            }
        }

        return (long) (position / getSpeed());
    }

    private void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Runs on playThread while holding lock. Starts from the sync sample before position, then
     * each pass waits out a pause, applies any pendingSeek, decodes one frame and sleeps until its
     * time.
     */
    private void playbackLoop() {
        long clockTimeNotBehindTargetTimeUs = position;
        long droppingTargetTimeUs = position;

        extractor.seekTo(clockTimeNotBehindTargetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        ensureDecoder();

        while (isPlaying()) {
            long loopStartTimeMs = System.currentTimeMillis();
            countFrame();

            // The thread keeps lock while paused, so a seek thread started now waits until stop
            // interrupts this sleep or playback ends; the seek bar handler calls stop first.
            while (paused) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            // The closest sync sample's time becomes both the drop target and the new clock: with
            // a sync at 6,000,000 µs and speed 2, 6000 ms / 2 = 3000, so clockOffset becomes now
            // minus 3000 and following frames are paced from there.
            if (pendingSeek >= 0) {
                extractor.seekTo(pendingSeek, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                droppingTargetTimeUs = extractor.getSampleTime();
                clockTimeNotBehindTargetTimeUs = droppingTargetTimeUs;

                if (engine != null) {
                    engine.seekTo(clockTimeNotBehindTargetTimeUs);
                }

                long nowUs = clockTimeNotBehindTargetTimeUs / 1000;
                nowUs /= getSpeed();
                setClockOffset(System.currentTimeMillis() - nowUs);

                position = clockTimeNotBehindTargetTimeUs;
                pendingSeek = -1;
                // Discards frames queued for the old position before decoding from the new one.
                codec.flush();
            }

            long pendingVideoDecoderOutputBufferTimestampUs = decodeFrames(droppingTargetTimeUs);
            // Thread.sleep clears the interrupt flag when it throws, so after an interrupt here
            // the loop ends only through playing, which stopPlaybackThread sets false.
            try {
                throttleFrame(pendingVideoDecoderOutputBufferTimestampUs);
            } catch (InterruptedException e) {

            }
        }
    }

    // This is only for the screen seek, not the background playback seek
    private void seekAndDecode(long seekTimeUs) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Rebuilds the codec if a failure released it. If seekDecode throws, one flush is tried;
        // if that also throws, the codec is released for ensureDecoder to rebuild next time.
        ensureDecoder();
        try {
            seekDecode(seekTimeUs);
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            while (true) {
                try {
                    codec.flush();
                    outputEos = false;
                    inputEos = false;
                    return;
                } catch (final IllegalStateException e1) {
                    e1.printStackTrace();
                    releaseCodec();
                    return;
                }
            }
        }
    }

    /**
     * Shows the frame at a seek target without playing: queues one sample, the sync sample nearest
     * seekTimeUs, then an empty END_OF_STREAM buffer, rendering output until end of stream. The
     * last progress reported is the requested seekTimeUs, not the sync time.
     */
    private void seekDecode(long seekTimeUs) {
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        long targetFrameTimeUs = extractor.getSampleTime();
        boolean sawInput = false;
        boolean rendered = false;

        while (!Thread.currentThread().isInterrupted()) {
            if (!inputEos) {
                int inputBufIndex = codec.dequeueInputBuffer(10000);
                if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                } else if (inputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecInputBuffers = codec.getOutputBuffers();
                } else if (inputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // not relevant
                } else {
                    ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex];
                    final int size = extractor.readSampleData(inputBuffer, 0);
                    final long presentationTimeUs = extractor.getSampleTime();
                    final int sampleFlags = extractor.getSampleFlags();
                    if (size > 0) {

                        if (sawInput) {
                            codec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEos = true;
                        } else {
                            codec.queueInputBuffer(inputBufIndex, 0, size, presentationTimeUs, 0);
                            sawInput = true;
                        }
                    }
                }
            }
            if (!outputEos) {
                // Polls the codec for an available output buffer
                int outBufIndex = codec.dequeueOutputBuffer(info, 10000);

                if (outBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                } else if (outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                } else if (outBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // not relevant
                } else {
                    rendered = info.size != 0;
                    long presentationTimeUs = info.presentationTimeUs;

                    long total = getDuration();

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputEos = true;
                        codec.releaseOutputBuffer(outBufIndex, rendered);
                        notifyProgress(seekTimeUs, total);
                        break;
                    } else {
                        codec.releaseOutputBuffer(outBufIndex, rendered);
                        notifyProgress(presentationTimeUs, total);
                    }

                }
            }
        }
        // Flush and flag reset leave the codec ready for playbackLoop or the next seek to feed it.
        codec.flush();
        outputEos = false;
        inputEos = false;
    }

    /**
     * Listener values are divided by speed, while the bar gets unscaled milliseconds matching
     * maxProgress: us 8,000,000 at speed 2 gives the listener 4,000,000 and the bar 8000.
     */
    private void notifyProgress(final long us, final long total) {
        if (seeking) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    long nowUs = (long) (us / getSpeed());
                    long totalUs = (long) (total / getSpeed());
                    progressListener.onProgress(nowUs, totalUs);
                }

                int ms = (int) (us / 1000);
                if (seekBar != null) {
                    seekBar.setProgress(ms);
                }
            }
        });
    }

    private void notifyPaused() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPaused(VideoPlayer.this);
                }
            }
        });
    }

    private void notifySeek() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // pendingSeek is read when this runs on the main thread, so it can already be
                    // -1 if playbackLoop has consumed the seek.
                    callback.onSeekRequested(VideoPlayer.this, pendingSeek);
                }
            }
        });
    }

    private void notifyStopped() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStopped(VideoPlayer.this);
                }
            }
        });
    }

    private void setClockOffset(long l) {
        clockOffset = l;
    }

    /**
     * Runs from prepare, so only a bar set before prepare gets this listener.
     */
    private void setupSeekBar() {
        if (seekBar != null) {
            seekBar.setMax(maxProgress);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is milliseconds, so 2500 becomes 2,500,000 µs. Every user change
                    // records pendingSeek, but a preview seek runs only when over 100 ms passed
                    // since the last one: with lastSeekTime at touch start, changes at 40 and 90
                    // ms only record, one at 150 ms seeks and restarts the window.
                    long seekTime = progress * 1000l;
                    if (fromUser) {
                        requestSeek(seekTime);
                        lastChangeTime = System.currentTimeMillis();

                        if (lastChangeTime - lastSeekTime > 100) {
                            lastSeekTime = System.currentTimeMillis();
                            seekTo(seekTime);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                    lastSeekTime = System.currentTimeMillis();
                    // stop ends the playback thread and its hold on lock, so previews can run;
                    // started stays set, recording whether playback ran before the drag.
                    stop();
                    if (started) {
                        notifyPaused();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                    int progress = seekBar.getProgress();
                    long seekTime = progress * 1000l;
                    requestSeek(seekTime);
                    lastSeekTime = 0;
                    lastChangeTime = 0;

                    // A paused or never-started player just shows the frame; a playing one
                    // restarts through play, whose new playbackLoop applies pendingSeek.
                    if (!started) {
                        seekTo(seekTime);
                    } else {
                        play();
                    }
                }
            });
        }
    }

    private void releaseEngineIfActive() {
        if (engine != null) {
            if (engine.isPlaying()) {
                engine.stop();
            }
        }
    }

    /**
     * Dropping the reference lets the next play start a fresh thread; the old one exits once it
     * sees the interrupt or playing false.
     */
    private void stopPlaybackThread() {
        if (playThread != null && !playThread.isInterrupted()) {
            playThread.interrupt();
            playThread = null;
        }
        playing = false;
        paused = false;
        inputEos = false;
        outputEos = false;
    }

    private void requestSeek(long us) {
        pendingSeek = us;
        notifySeek();
    }

    /**
     * presentationTimeUs is already divided by speed. With clockOffset set 1900 ms ago, a frame at
     * 2,000,000 µs sleeps 100 ms; a late frame is shown at once, none are skipped.
     */
    private void throttleFrame(long presentationTimeUs) throws InterruptedException {
        long target = presentationTimeUs / 1000;
        long now = System.currentTimeMillis() - clockOffset;
        long sleep = target - now;

        if (sleep > 0) {
            Thread.sleep(sleep);
        }
    }

    /**
     * Divides media time into playback time; 1 when no source is set.
     */
    private float getSpeed() {
        if (items.size() > 0) {
            return ((MediaInfo) items.get(0)).speed;
        }
        return 1;
    }


    private void installNoopListener() {
        noopListener = new ProgressListener() {
            @Override
            public void onProgress(long us, long total) {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onCompleted() {

            }
        };
        if (engine != null) {
            engine.setListener(noopListener);
        }
    }

    /**
     * Requires setDataSource first. A file without audio releases and nulls the engine, so each
     * audio call elsewhere is skipped by its null check; otherwise the engine gets the audio path,
     * speed and a listener ignoring events, then is prepared.
     */
    private void prepareSource() throws IOException {

        if (!((MediaInfo) items.get(0)).hasAudio()) {
            //remove engine;
            if (engine != null) {
                engine.release();
            }
            engine = null;
            return;
        }
        if (engine == null) {
            engine = new AudioPlayer();
        }
        if (engine != null) {
            String uri = ((MediaInfo) items.get(0)).audioSourcePath;
            float speed = ((MediaInfo) items.get(0)).speed;
            installNoopListener();
            engine.setDataSource(uri);
            engine.setPlaybackRate(speed);
            engine.prepare();
        }
    }

    /**
     * Uses format from openExtractor and the current surface; an IOException leaves codec null,
     * which prepare reports as its own IOException.
     */
    private void createDecoder() {
        AtomicReference<Surface> surfaceReference = new AtomicReference<>();
        surfaceReference.set(surface);
        try {
            codec = MediaCodec.createDecoderByType(((MediaInfo) items.get(0)).videoMimeType);
            codec.configure(format, surfaceReference.get(), null, 0);
            codec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens only when no extractor exists; prepare releases the old one first, so each prepare
     * reads the current source.
     */
    private void openExtractor() throws IOException {

        if (extractor == null) {
            extractor = new MediaExtractor();
            String uri = ((MediaInfo) items.get(0)).sourcePath;
            extractor.setDataSource(uri);
            int trackIndex = VideoTranscoder.selectVideoTrack(extractor);

            format = extractor.getTrackFormat(trackIndex);
            maxProgress = (int) (getDuration() / 1000);
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }

    private void ensureDecoder() {
        if (codec != null) {
            return;
        }
        createDecoder();
    }

    private void countFrame() {
        if (fpsWindowStart == 0) {
            fpsWindowStart = System.currentTimeMillis();
        }
        frameCount++;
        if (System.currentTimeMillis() - fpsWindowStart > 1000) {
            fpsWindowStart = System.currentTimeMillis();
            frameCount = 0;
        }
    }

    /**
     * The offset maps now to the current position: position 10,000,000 µs at speed 1 gives 10000
     * ms, so a frame at 10.04 s waits about 40 ms. A thread is created only when none exists;
     * after pause the old one is still looping and resumes once paused clears.
     */
    public synchronized void play() {
        playing = true;
        paused = false;
        started = true;

        notifyPaused();
        long ms = (long) (position / 1000);
        ms = (long) (ms / getSpeed());
        setClockOffset(System.currentTimeMillis() - ms);

        if (playThread == null) {
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        playbackLoop();
                    }
                }
            });
            playThread.start();
        }
        startEngine();
    }

    /**
     * Call after setDataSource and setSurface, and after setSeekBar if a bar is used; rebuilds
     * extractor and decoder from scratch.
     */
    public void prepare() throws IOException {
        started = false;
        prepared = false;

        releaseCodec();
        releaseExtractor();
        openExtractor();
        createDecoder();
        if (codec == null) {
            throw new IOException("Cannot create video decoder");
        }
        prepareSource();
        setupSeekBar();
        prepared = true;
    }

    /**
     * Codec and extractor are released only once lock is free, after the playback and seek threads
     * leave their decode work.
     */
    public void release() {
        stop();
        stopEngine();
        synchronized (lock) {
            releaseCodec();
            releaseExtractor();
        }
    }

    /**
     * playThread runs playbackLoop and seekThread one seekAndDecode; both take lock first.
     */
    Thread playThread, seekThread;

    /**
     * Interrupts the previous seek thread, which returns early or leaves its decode loop, then
     * starts one that waits for lock. The parameter shadows the position field, which stays
     * unchanged.
     */
    public synchronized void seekTo(long position) {
        if (seekThread != null && !seekThread.isInterrupted()) {
            seekThread.interrupt();
            seekThread = null;
        }
        seekThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    seekAndDecode(position);
                }
            }
        });
        seekThread.start();
    }

    /**
     * Replaces the single source and marks the player unprepared, so prepare must run again.
     */
    public void setDataSource(String sourcePath) throws IOException {
        prepared = false;
        MediaInfo media = new MediaInfo(sourcePath);

        if (items.size() > 0) {
            items.remove(0);
        }
        items.add(0, media);
    }

    public void setProgressListener(ProgressListener player) {
        this.progressListener = player;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /**
     * Read only when the decoder is created, so a surface set after prepare takes effect at the
     * next prepare.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Stops audio and the playback thread but keeps codec and extractor, so play or seekTo can
     * follow without prepare.
     */
    public synchronized void stop() {
        releaseEngineIfActive();
        stopPlaybackThread();
        notifyStopped();
    }

    public long getDuration() {
        if (items.size() > 0) {
            return ((MediaInfo) items.get(0)).durationUs;
        }
        return 0;
    }

    public int getVideoWidth() {
        if (items.size() > 0) {
            return ((MediaInfo) items.get(0)).width;
        }
        return 0;
    }

    public int getVideoHeight() {
        if (items.size() > 0) {
            return ((MediaInfo) items.get(0)).height;
        }
        return 0;
    }

    public int getRotation() {
        if (items.size() > 0) {
            return ((MediaInfo) items.get(0)).rotation;
        }
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }


    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The playback thread stays alive in its pause sleep; audio stops and started clears, so a
     * later drag shows frames instead of resuming.
     */
    public synchronized void pause() {
        paused = true;
        started = false;
        releaseEngineIfActive();
        notifyStopped();
    }


    /**
     * Events posted to the main thread: onSeekRequested for each requested seek, onStopped from
     * stop and pause, onPaused from play and from a drag start while playing.
     */
    public interface Callback {

        void onSeekRequested(VideoPlayer videoPlayer, long us);

        void onStopped(VideoPlayer videoPlayer);

        void onPaused(VideoPlayer videoPlayer);
    }

}
