/*
 * Plays one project's video track with MediaCodec, rendering decoded frames straight into a
 * Surface built on a SurfaceRenderer's texture, and keeps a SeekBar, a time listener and an
 * optional audio player in step. When the view's texture becomes available, a renderer and a
 * decoder are created and a short-lived helper thread seeks to the current frame and shows it.
 * startPlayback then runs run() on its own thread, which repeatedly calls decodeStep and
 * updateProgress and sleeps to hold the frame rate scaled by the project speed. The codec,
 * extractor, renderer, progress and end-of-stream flags are shared between the UI thread, the
 * helper thread and the playback thread. Most code that swaps or steps the codec holds lock, and
 * every rebuild runs stopCodec before ensureDecoder.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.SeekBar;

import app.media.Project;
import app.media.VideoProjectManager;
import app.video.VideoTranscoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runnable supplies the playback loop in run(). The two listener interfaces receive the texture
 * lifecycle, which builds and tears down the renderer and decoder.
 */
public class VideoPlayerView extends TextureView implements Runnable, TextureView.SurfaceTextureListener, SurfaceTexture.OnFrameAvailableListener {
    private final String className = VideoPlayerView.class.getName();
    private Context context;
    /**
     * Loop condition of run(); pause clears it, which ends the loop after its current step.
     */
    private boolean playing = false;
    private boolean finished = true;
    private boolean reverse = false;
    private boolean hasAudio = false;
    /**
     * startTrim and endTrim are frame counts set by setDuration, each the sum of a trim count and
     * a cut count. They offset the seek bar against source frames.
     */
    private int startTrim = 0;
    private int endTrim = 0;
    private int frameOffset = 0;
    /**
     * Read once from VideoProjectManager.textSize and passed as the third argument to drawText
     * when the overlay text bitmap is built.
     */
    private float playbackRate = 0;

    MediaCodec codec = null;
    MediaExtractor extractor = null;
    /**
     * End-of-stream flags for the decoder's input and output sides; stopCodec and the end of
     * seekToFrame reset both to false.
     */
    boolean inputEnded = false;
    boolean outputEnded = false;
    /**
     * Monitor taken by seekAndRender, stopCodec, the decode step in run() and the surface
     * callbacks, so a codec is not released while another thread is using it.
     */
    private Object lock = new Object();
    /**
     * Set by startPlaybackThread and consumed by the next run(), which then moves the extractor to
     * the playhead before decoding.
     */
    private boolean seekPending = false;
    /**
     * Defaults until openExtractor copies the project's rotation and size. updateRotationSize
     * swaps width and height for 90 and 270.
     */
    int rotation = 0;
    int videoHeight = 1080;
    int videoWidth = 1920;
    boolean watermarkEnabled = false;
    /**
     * Times in milliseconds that limit seek bar drags to one decoder restart per 500 ms.
     */
    long seekStartTime = 0;
    long seekTime = 0;

    private OnFrameChangeListener frameListener;
    private Bitmap placeholderBitmap;
    private Project videoInfo;
    private SeekBar seekBar;
    private Handler handler;
    /**
     * Seek bar position in frames, counted from the first kept frame rather than from the start of
     * the source file.
     */
    private int progress = 0;
    /**
     * Milliseconds of overrun collected by throttleFrame; pause and each new helper thread reset
     * it to zero.
     */
    private float frameDebt = 0;
    private Bitmap watermarkBitmap;
    boolean skipOutput = false;
    int frameIndex = 0;          // frames handed to the output since the last seek
    long audioDrift = 0;         // accumulated lag of the shown frames in microseconds
    float presentedFrames = 0;   // frame position advanced by the playback speed per shown frame
    /**
     * Helper thread from startPlaybackThread that seeks and shows a single frame. It is separate
     * from the thread running run().
     */
    Thread renderThread;

    private Mp3AudioPlayer audioSync;

    /**
     * True while seekToFrame's decode loop runs. stopPlaybackThread clears it to end that loop,
     * and startPlaybackThread skips its seek while it is set.
     */
    boolean decoding = false;

    private SurfaceRenderer renderer;
    private Surface surface;
    /**
     * Shared by decodeStep and run(); run() reads its flags from the previous pass before decoding
     * starts.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * False only while seekToFrame is decoding; new helper threads wait until it is true again.
     */
    boolean idle = true;
    boolean keyframeSeek = false;
    private long fpsWindowStart = 0;
    private int frameCount;
    int spareCounterA = 0;
    int spareCounterB = 0;
    int spareCounterC = 0;

    /**
     * Posts to the main looper so that seek bar updates made from decoder threads run on the UI
     * thread. The transparent 640x360 bitmap is the canvas that applyFilter draws overlay text on.
     */
    public VideoPlayerView(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        this.playbackRate = VideoProjectManager.textSize;
        placeholderBitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        placeholderBitmap.eraseColor(Color.TRANSPARENT);
        if (watermarkEnabled) {
            loadWatermark();
        }
        setSurfaceTextureListener(this);
    }

    // ============================================================
// 1. Ensure decoder + surface consistency
// ============================================================
    private void ensureDecoder() {
        // Rebuilds the whole pipeline when the codec is missing or its output surface is no longer
        // valid. configureDecoder blocks until the renderer has a texture, and an IOException only
        // gets printed, so the codec can stay null afterwards.
        if (codec == null || surface == null || !surface.isValid()) {
            try {
                configureDecoder();   // creates extractor, surface and codec together
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ============================================================
// 2. FPS meter (1-second rolling window)
// ============================================================
    private void updateFps() {
        // A zero start means no window is open yet, so the first call opens one. frameCount then
        // counts calls until more than 1000 ms have passed, when both reset.
        if (fpsWindowStart == 0) {
            fpsWindowStart = System.currentTimeMillis();
        }

        frameCount++;


        if (System.currentTimeMillis() - fpsWindowStart > 1000) {
            fpsWindowStart = System.currentTimeMillis();
            frameCount = 0;
        }
    }

    // ============================================================
// 3. Audio synchronization (clock base)
// ============================================================
    private void notifyAudioClock() {

        // Restarts audio at the playhead. getCurrentTime and getShiftStartTime are in
        // milliseconds, so the sum over 1000 is in seconds. At 30 fps, progress 60 gives 2000 ms
        // and startTrim 15 gives 500 ms, so seek gets 2.5.
        if (audioSync != null && this.hasAudio) {

            audioSync.stop();

            float startUs = (getCurrentTime() + getShiftStartTime()) / 1000f;

            audioSync.seek(startUs);
            audioSync.start2();
        }
    }

    // ============================================================
// 4. Extractor release
// ============================================================
    private void releaseExtractor() {
        // Nulling the field matters because openExtractor creates a new extractor only when this
        // field is null.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    // ============================================================
// 5. Decode loop (single step) -> returns true when frame displayed
// ============================================================
    private boolean decodeStep(long offsetUs, long frameTimeThresholdUs) {
        // Works with the index-based buffer arrays. The output array is fetched but unused,
        // because decoded frames go to the surface.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        codec.getOutputBuffers();

        // Time of the last kept sample. With 300 frames, endTrim 30 and 30 fps: 270 / 30 *
        // 1,000,000 = 9,000,000 µs. The reversed file holds the start-trimmed frames at its end,
        // so reverse mode cuts startTrim instead.
        long endTimeUs = (long)((this.videoInfo.getFrameCount()-endTrim) / this.videoInfo.frameRate * 1000000);
        if(reverse)
        {
            endTimeUs = (long)((this.videoInfo.getFrameCount() -startTrim) / this.videoInfo.frameRate * 1000000);
        }
        // Length of one frame in microseconds, 33,333 at 30 fps; the drift logic below uses it as
        // the unit of lag.
        long frameTimeUs = (long)(1.0 / this.videoInfo.frameRate * 1000000);
        // ---- INPUT ----
        if (!inputEnded) {
            int inputIndex = codec.dequeueInputBuffer(10000);

            // Negative status codes carry no buffer, so they are skipped; only a real index
            // reaches the array.
            if (inputIndex != MediaCodec.INFO_TRY_AGAIN_LATER && inputIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                ByteBuffer inputBuffer = inputBuffers[inputIndex];

                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                long time = extractor.getSampleTime();
                boolean enqueuedVideoSample = false;
                // Queues a sample only when it has data and its time lies between 0 and the end of
                // the kept range. Anything else leaves the buffer free for the end-of-stream
                // marker below.
                if (sampleSize > 0 && time >= 0 && time <= endTimeUs) {
                    codec.queueInputBuffer(inputIndex, 0, sampleSize, time, 0);
                    enqueuedVideoSample = true;
                }

                // Once the extractor is exhausted or has passed the end time, end of stream is
                // queued on this same buffer, but only if no sample went into it. Otherwise the
                // marker is sent on a later call, when the read returns no data.
                if (!extractor.advance() || time > endTimeUs) {
                    extractor.advance();
                    if (!enqueuedVideoSample) {
                        codec.queueInputBuffer(inputIndex, 0, 0, extractor.getSampleTime(),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = true;
                    }

                }
            }
        }

        // ---- OUTPUT ----

        int outIndex = MediaCodec.INFO_TRY_AGAIN_LATER;

        if (!outputEnded) {

            if (skipOutput) {
                // take buffer index 0 without dequeuing
                outIndex = 0;
            } else {
                outIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000);
            }
        }


        // No buffer came out, but the shared bufferInfo still carries an end-of-stream flag.
        // Playback is treated as finished: counters and the seek bar go to zero, and the pipeline
        // is rebuilt paused on the first kept frame. The lock is reentrant, so taking it here is
        // fine while run() already holds it.
        if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (!outputEnded && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEnded = true;
                progress = 0;
                frameIndex = 0;
                presentedFrames = 0f;
                audioDrift = 0;
                if(seekBar!=null) {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setProgress(progress);
                        }
                    });
                }
                synchronized (lock) {
                    this.pause();
                    stopCodec();

                    if (this.renderer != null) {
                        ensureDecoder();
                        startPlaybackThread(0);
                    }
                }
            }

            return false;
        }


        // Format changes need no handling because the codec renders straight into the surface
        // rather than through buffers read here.
        if(outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            codec.getOutputBuffers();
            return false;
        }


            if(outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                return false;
            }






            // displayUs is the clip position from the count of output frames. audioUs is the
            // frame's time stretched by speed. At speed 0.5, a frame at 1,000,000 µs maps to
            // 2,000,000 µs.
            long displayUs = (long)((frameIndex / this.videoInfo.frameRate) * 1_000_000);
            long audioUs   = (long)(bufferInfo.presentationTimeUs / this.videoInfo.getSpeed());

            boolean rendered = false;

        // presentedFrames grows by the speed per shown frame, while frameIndex grows by one per
        // output buffer. At speed 2, showing frame 0 moves them to 2 and 1, so the next frame is
        // dropped (2 > 1) and the one after is shown (2 > 2 is false), showing every second frame.
        // Below speed 1, nothing is dropped and throttleFrame's longer wait slows playback.
        boolean behind = (presentedFrames - frameIndex) > 0f;
            // ---- DECIDE FRAME ----
            if (!behind && bufferInfo.presentationTimeUs >= frameTimeThresholdUs) {

                // Buffers with no data, such as an end-of-stream marker, are not sent to the
                // surface.
                boolean shouldRender = bufferInfo.size != 0;

                if (shouldRender && !skipOutput) {
                    codec.releaseOutputBuffer(outIndex, shouldRender);
                    rendered = true;
                }


                // ---- FPS DROP MODE (only when the speed is below 1.0) ----
                if (this.videoInfo.getSpeed() < 1f) {

                    float offset = offsetUs;
                    // Moves the display time by the trim offset stretched by the speed. With
                    // offsetUs 1,000,000 and speed 0.5: 1,000,000 / 0.5 - 1,000,000 adds 1,000,000
                    // µs. Lag is collected only while it is below one frame, so audioDrift stays
                    // under two frame lengths.
                    long shiftedDisplayUs = (long)(displayUs + (offset / this.videoInfo.getSpeed() - offset));

                    // video BEHIND audio → collect the lag
                    if (shiftedDisplayUs < audioUs && audioDrift < frameTimeUs) {
                        audioDrift += (audioUs - shiftedDisplayUs);
                    }

                    // consume one frame of lag
                    if (audioDrift >= frameTimeUs) {
                        skipOutput = false;
                        audioDrift -= frameTimeUs;
                    } else {
                        skipOutput = false;
                    }
                }

                presentedFrames += this.videoInfo.getSpeed();
            }
            else {
                // too early or behind → drop it
                codec.releaseOutputBuffer(outIndex, false);
            }


            // ---- UI UPDATE ----
            if (playing && rendered) {
                // Converts the frame's time back to a frame number relative to the kept range. At
                // 2,000,000 µs and 30 fps, that is frame 60, minus startTrim 15, giving 45. A
                // reversed file starts with the end-trimmed frames, so endTrim is subtracted there
                // instead.
                progress = (int)(bufferInfo.presentationTimeUs / 1_000_000f * this.videoInfo.frameRate);

                if (reverse) {
                    progress -= endTrim;
                } else {
                    progress -= startTrim;
                }

                clampProgress();
            }


            // Same end-of-playback reset as above, for an end flag on a real output buffer. It
            // returns before frameIndex is incremented, since the counter has just been set to
            // zero.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEnded = true;
                progress = 0;
                frameIndex = 0;
                presentedFrames = 0f;
                audioDrift = 0;
                if(seekBar!=null) {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setProgress(progress);
                        }
                    });
                }
                synchronized (lock) {
                    this.pause();
                    stopCodec();

                    if (this.renderer != null) {
                        ensureDecoder();
                        startPlaybackThread(0);
                    }
                }

                return rendered;
            }
        frameIndex++;

        return rendered;

    }

    // ============================================================
// 6. Seek handler
// ============================================================
    private void seekToFrame(long timeUs) {

        // A local BufferInfo keeps this seek's results out of the field that run() checks for a
        // stale end-of-stream flag.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        codec.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // ---- 1. Seek demuxer to target ----
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            long keyTime = extractor.getSampleTime();
        long targetTimeUs = timeUs;


        // Key-frame mode jumps to the nearest sync sample and keeps the requested target, so
        // output is shown from the first frame at or after it.
        if (keyframeSeek){

            extractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            extractor.getSampleTime();
        }
        else  if (keyTime > 0) {

            long st = 0;
            long nt = 0;
            nt = extractor.getSampleTime();
            st = nt;

            // Walks forward to the first sample at or after the target; that sample's time becomes
            // the frame to stop on. Sample times are negative once the extractor is past its end.
            while (nt >= 0  && nt < targetTimeUs ) {
                extractor.advance();
                nt = extractor.getSampleTime();
                if (nt >= 0) {
                    st = nt;
                }
            }

            targetTimeUs=st;
            extractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        else{
            // With no sample at the previous sync point, the target steps back 33,333 µs per try
            // until the extractor reports a sample. A key frame at exactly 0 skips this loop.
            while (keyTime < 0) {
                targetTimeUs -= 33333L;
                extractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                 keyTime = extractor.getSampleTime();
            }
        }

        // Marks a seek in progress: new helper threads wait for idle, and stopPlaybackThread can
        // end the loop by clearing decoding.
        decoding = true;
        idle = false;
        int framesFed = 0;
        // ---- 3. Decode until target frame is ready ----
        while (decoding && !Thread.currentThread().isInterrupted()) {

            /* ---------------- INPUT ---------------- */
            if (!inputEnded) {
                int inputIndex = codec.dequeueInputBuffer(10_000);

                if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else if (inputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    inputBuffers = codec.getOutputBuffers();
                } else if (inputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    ByteBuffer buffer = inputBuffers[inputIndex];

                    int sampleSize = extractor.readSampleData(buffer, 0);
                    long sampleTime = extractor.getSampleTime();

                    if (sampleSize > 0) {
                        if (sampleTime <= targetTimeUs) {
                            extractor.advance();
                        }

                        codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
                    }

                    // Counts every input buffer taken, whether or not it received data.
                    framesFed++;
                }
            }

            if (outputEnded)
                continue;

            /* ---------------- OUTPUT ---------------- */
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000);

            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Until inputs reach the target's frame number plus 5, the loop keeps feeding
                // instead of sleeping. For a target of 2,000,000 µs at 30 fps that is 60 + 5 = 65.
                if(framesFed < (int)(targetTimeUs/1000000f*this.videoInfo.frameRate)+5)
                    continue;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }

            if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codec.getOutputBuffers();
                continue;
            }

            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                continue;
            }

            boolean doRender = bufferInfo.size != 0;

            /* -------- EOS -------- */
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEnded = true;
                codec.releaseOutputBuffer(outIndex, doRender);
            }
            /* -------- NOT YET SYNCED -------- */
            else if (bufferInfo.presentationTimeUs < targetTimeUs) {
                codec.releaseOutputBuffer(outIndex, false);
                continue;
            } else
                /* -------- TARGET FRAME -------- */ {
                if (doRender) {
                    codec.releaseOutputBuffer(outIndex, doRender);
                }

                outputEnded = true;
            }
            break;

        }

        // Flushing drops any queued input and pending output, so the playback loop starts from the
        // extractor's position with an empty codec. The flags reset to match.
        codec.flush();



        outputEnded = false;
        inputEnded = false;
        decoding = false;
        idle = true;
    }

    private void postToUi(Runnable action) {
        handler.post(action);
    }

    /**
     * Replaces the codec with a fresh one under the lock before seeking, because seekToFrame
     * leaves it flushed. A thread interrupted before it gets here leaves the codec untouched.
     */
    private void seekAndRender(long startUs) {
        synchronized (lock) {

            // Interrupted during start
            if (Thread.currentThread().isInterrupted()) {

                return;
            }

            // Recreate the decoder before seeking
            stopCodec();
            ensureDecoder();

            seekToFrame(startUs);


        }
    }

    /**
     * Runs after every decode step. Progress returns to 0 once it passes the last kept frame: with
     * 300 frames, startTrim 15 and endTrim 30, that is any value above 255.
     */
    private void updateProgress() {

        if (progress + startTrim > this.videoInfo.getFrameCount() - endTrim) {
            progress = 0;
        }

        if (seekBar != null && playing) {
            postToUi(new Runnable() {
                public void run() {
                    seekBar.setProgress(progress);
                }
            });

        }

        // refresh the time labels once per second of video
        if (progress % this.videoInfo.frameRate == 0) {
            notifyFrameInfo();

        }


        // Rebuilds the text overlay every step; applyFilter returns null when the project has no
        // text.
        if (renderer != null) {
            Bitmap textBitmap = applyFilter(placeholderBitmap, 0);
            renderer.setOverlayBitmap(textBitmap);
        }
    }

    /**
     * seekPending tells the next run() to seek to the playhead. The thread starts from
     * startProgress plus the leading trim, clamped to the source's frames. With startTrim 15 and
     * startProgress 45, it starts at frame 60, which is 2,000,000 µs at 30 fps.
     */
    private void startPlaybackThread(int startProgress) {
        seekPending = true;
        updateRotationSize();
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for a running seekToFrame to finish, because both would otherwise drive
                // the same codec. An interrupt ends the wait and the check below returns.
                while (!idle && !Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
                if (videoInfo == null || Thread.currentThread().isInterrupted()) {
                    return;
                }

                frameDebt = 0;
                long startUs = 0;
                int sp = 0;
                if(reverse)
                {
                    sp = endTrim+startProgress;
                }
                else
                {
                    sp = startTrim+startProgress;
                }
                if (sp >= videoInfo.getFrameCount()) {
                    sp = videoInfo.getFrameCount() - 1;
                } else if (sp <= 0) {
                    sp = 0;
                }
                // Both counters start at the same frame, so the first decoded frame is not treated
                // as behind.
                frameIndex = sp;
                presentedFrames = sp;
                audioDrift = 0;

                if (renderer != null && !Thread.currentThread().isInterrupted()) {
                    Bitmap textBitmap = applyFilter(placeholderBitmap, 0);
                    renderer.setOverlayBitmap(textBitmap);
                    if (decoding == false)
                    {
                        startUs=(long)(sp/videoInfo.frameRate * 1000000);
                        seekAndRender(startUs);
                    }
                }


                // Only positions the audio. Starting it is left to startPlayback, and reversed
                // video has no audio here.
                if (audioSync != null && hasAudio && !Thread.currentThread().isInterrupted() && !reverse) {

                    float audioStartUs = (getCurrentTime() + getShiftStartTime()) / 1000f;

                    audioSync.seek(audioStartUs);
                }

                    notifyFrameInfo();


            }
        });
        renderThread.start();
    }

    /**
     * Clearing decoding ends a running seekToFrame loop, and the interrupt wakes its sleeps. The
     * reference is dropped only when the thread was not already interrupted.
     */
    private void stopPlaybackThread() {

        decoding = false;

        if (renderThread != null) {

            if (!renderThread.isInterrupted()) {
                // Wake it if sleeping
                renderThread.interrupt();
                renderThread = null;
            }
        }
    }

    /**
     * Reports elapsed and total time as mm:ss. Elapsed time is divided by the speed: 90,000 ms at
     * speed 1.5 becomes 60,000 ms, shown as 01:00.
     */
    private void notifyFrameInfo() {
        if (this.frameListener != null) {
            long millis = (long)(this.getCurrentTime() / this.videoInfo.getSpeed());
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            // durations, not wall-clock times
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String elapsedTime = sdf.format(new Date(millis));
            long totalMillis = this.getTotalTime();
            String totalTime = sdf.format(new Date(totalMillis));
             frameListener.onTimeChanged(elapsedTime, totalTime, millis);
        }
    }

    /**
     * Portrait rotations swap width and height so the renderer gets the displayed shape, not the
     * stored one.
     */
    private void updateRotationSize() {
        if (rotation == 90 || rotation == 270) {
            if (renderer != null) renderer.setVideoSize(videoHeight, videoWidth);
        } else {
            if (renderer != null) renderer.setVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * Sleeps for whatever remains of one frame's budget. With a 33.3 ms budget and 10 ms spent, it
     * sleeps 23 ms. With 50 ms spent, the 16 ms overrun goes to frameDebt, which is reduced modulo
     * the budget once it reaches a full frame.
     */
    private void throttleFrame(long startTime, float frameDelay) throws InterruptedException {

        long elapsed = (long)(System.currentTimeMillis() - startTime);
        long sleepTime = (long)(frameDelay - elapsed);

        //Handle underrun normally
        if (sleepTime > 0) {
            Thread.sleep(sleepTime);
            return; // DO NOT accumulate debt in underrun
        }

        // ONLY overruns accumulate debt
        if (sleepTime < 0) {
            frameDebt += (-sleepTime);

            // cap debt so it can't grow forever
            if (frameDebt >= frameDelay) {
                frameDebt %= frameDelay;   // carry over leftover fraction
            }
        }
    }

    /**
     * Leading trim in milliseconds: 15 frames at 30 fps gives 500.
     */
    private long getShiftStartTime()
    {
        if(this.videoInfo!=null)
        {
            float projectFps = (float) this.videoInfo.frameRate;
            return (long) (startTrim / projectFps * 1000f);

        }
        return 0;

    }

    /**
     * Keeps progress between 0 and getEndFrame() minus the cut frames at the playing end:
     * cutEndFrames forward, cutStartFrames in reverse.
     */
    private void clampProgress() {
        int amountSkipped = this.videoInfo.getEndFrame() - this.videoInfo.cutEndFrames;
        if (reverse) {

            amountSkipped = this.videoInfo.getEndFrame() - this.videoInfo.cutStartFrames;
        }
        if (progress < 0) {
            progress = 0;
        } else if (progress > amountSkipped) {
            progress = amountSkipped;
        }
    }
    /**
     * Decodes the logo, passes it through renderFrame at scale 1.0 and hands it to the renderer if
     * one exists. Renderer creation calls this again so a new renderer also gets it.
     */
    private void loadWatermark() {
        watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), com.zaldarix.R.drawable.ic_logo);

        Bitmap resizedBitmap = VideoProjectManager.renderFrame(watermarkBitmap, 1.0f);
        watermarkBitmap=resizedBitmap;
        if (renderer != null) {
            renderer.setWatermarkBitmap(watermarkBitmap);
        }
    }

    /**
     * The int argument is ignored. Text is drawn onto the placeholder only when the project has
     * non-empty text; otherwise this returns null.
     */
    private Bitmap applyFilter(Bitmap bitmap, int i) {
        if (this.videoInfo.text != null
                && this.videoInfo.text.length() > 0) {
            return VideoProjectManager.drawText(bitmap, this.videoInfo.text, this.playbackRate, 255);
        }
        return null;
    }

    /**
     * Polls every 100 ms until the renderer exposes a SurfaceTexture. It returns without building
     * anything if the thread's interrupt flag is set after a poll.
     */
    private void configureDecoder() throws IOException {
        do {
            if (renderer != null && renderer.getSurfaceTexture() != null) {
                break;
            } else {
                // Sleep for a while before checking again
                try {
                    Thread.sleep(100); // Sleep for 100 milliseconds
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        } while (true);


            // The codec is configured to render into a Surface over the renderer's texture, so
            // output buffers released with render set to true appear without any copying here.
            this.openExtractor();
            this.surface = new Surface(this.renderer.getSurfaceTexture());
            AtomicReference<Surface> surfaceRef = new AtomicReference<Surface>();
            surfaceRef.set(this.surface);
            int videoTrackIndex = VideoTranscoder.selectVideoTrack(this.extractor);
            MediaFormat format = this.extractor.getTrackFormat(videoTrackIndex);
            String mime = VideoTranscoder.getMime(format);
            this.codec = MediaCodec.createDecoderByType(mime);
            this.codec.configure(format, (Surface)surfaceRef.get(), (MediaCrypto)null, 0);
            this.codec.start();


    }

    /**
     * Does nothing if an extractor already exists; stopCodec must release it before a source
     * change takes effect. Reverse mode reads the pre-reversed file. The rotation is stored as a
     * string and parsed, and width and height come from the project rather than the track format.
     */
    private void openExtractor() {
        if (this.videoInfo != null && this.extractor == null) {
            this.extractor = new MediaExtractor();
            String sourcePath = this.videoInfo.getVideoFilePath();
            if (this.reverse) {
                sourcePath = this.videoInfo.getReverseFilePath();
            }

            try {
                this.extractor.setDataSource(sourcePath);
                VideoTranscoder.selectVideoTrack(this.extractor);
                if (this.videoInfo.rotation != null) {
                    this.rotation = Integer.valueOf(this.videoInfo.rotation);
                }

                this.videoWidth = this.videoInfo.width;
                this.videoHeight = this.videoInfo.height;
            } catch (IOException e) {
                e.printStackTrace();

            }


        }
    }

    public void pausePlayback() {
        this.pause();
    }

    public void onStop() {

    }

    /**
     * Runs run() on a new thread each time. The playing check stops a second loop from starting
     * while one is active, and audio resumes only in forward mode.
     */
    public void startPlayback() {
        if (this.videoInfo != null && !this.playing) {

            playing = true;

            (new Thread(this)).start();
            if (!reverse) {
                this.notifyAudioClock();
            }
        }
    }

    /**
     * stop can throw IllegalStateException when the codec is not running; catching it lets release
     * still happen. The end flags reset so the next codec starts fresh.
     */
    public void stopCodec() {
        synchronized (lock) {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                codec.release();
                codec = null;
            }
            releaseExtractor();

            inputEnded = false;
            outputEnded = false;
        }
    }

    /**
     * Ends the helper thread and, through playing, the run() loop after its current step. It also
     * stops audio and tells the listener.
     */
    public void pause() {
        stopPlaybackThread();
        playing = false;
        frameDebt = 0;
        if (this.audioSync != null) {
            this.audioSync.stop();
        }
        if (frameListener != null) frameListener.onPlaybackPaused();

    }

    /**
     * Re-renders the frame at the current progress without setting playing, so the view shows that
     * frame but does not advance.
     */
    public void restart() {

        if (this.videoInfo != null) {
            if(seekBar!=null) {
                seekBar.setProgress(this.progress);
            }
            startPlaybackThread(this.progress);
        }
    }

    /**
     * With trimStart 10 plus cutStart 5, and trimEnd 20 plus cutEnd 10, startTrim is 15 and
     * endTrim is 30. For 300 frames the bar's maximum is 299 - 45 = 254. Passing true puts both
     * the bar and the shown frame at that last position.
     */
    public void setDuration(boolean start) {
        if (this.videoInfo != null && seekBar != null) {

            startTrim = this.videoInfo.trimStartFrames + this.videoInfo.cutStartFrames;
            endTrim = this.videoInfo.trimEndFrames + this.videoInfo.cutEndFrames;

            int neededDuration = (this.videoInfo.getFrameCount() - 1) - startTrim - endTrim;

            // Setting the maximum to 0 first forces the bar's progress to 0 before the new range
            // is applied.
            seekBar.setMax(0);
            seekBar.setProgress(0);
            seekBar.setMax(neededDuration);

            int startPointer = 0;

            if (start == true) {

                startPointer = neededDuration;
            }

            progress = 0;
            seekBar.setProgress(startPointer);

            if (renderer!=null) {

                stopPlaybackThread();
                startPlaybackThread(startPointer);
            }

        }
    }

    /**
     * Playhead in milliseconds, ignoring speed: progress 45 at 30 fps gives 1500.
     */
    public long getCurrentTime() {
        if (this.videoInfo != null) {
            float projectFps = (float) this.videoInfo.frameRate;
            return (long) (progress / projectFps * 1000f);

        } else {
            return 0;
        }


    }

    public long getTotalTime() {
        if (this.videoInfo != null) {

            float projectFps = (float)this.videoInfo.frameRate;

            // Adds 2 frames when the start is trimmed, otherwise 1. With 300 frames, trims of 15
            // and 30, speed 1 and 30 fps: (300 - 45 + 2) / 30 * 1000 = 8566 ms.
            int keptFrames = (startTrim!=0)? 2:1;


            return (long)((this.videoInfo.getFrameCount()-startTrim -endTrim+keptFrames)/ this.videoInfo.getSpeed()/ projectFps * 1000f);
        }
        else {
            return 0;
        }

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surface) {

    }
    /**
     * Builds the renderer only once. Later calls with a renderer already present do nothing, and
     * the new decoder immediately shows the frame at the current progress.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            if (renderer == null) {
                this.renderer = new SurfaceRenderer(this.context, surface, width, height);
                if (watermarkEnabled) {
                    loadWatermark();
                }

                ensureDecoder();
                startPlaybackThread(progress);
            }
        }
    }

    /**
     * Stops both decoding threads and releases the codec, which renders into the renderer's
     * surface, before the renderer itself. It then waits for the renderer to stop. Returning true
     * lets the TextureView release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (lock) {
            pause();                // stop rendering loop
            stopCodec();            // stop MediaCodec + extractor


            if (renderer != null) {
                renderer.requestStop();
                renderer.release();

                // wait until the renderer has stopped running
                while (renderer.isRunning()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                renderer = null;
            }
        }
        return true;
    }

    /**
     * Rebuilds the whole pipeline at the new size, but only if a renderer already existed;
     * otherwise the view stays empty until the texture is available again.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        synchronized (lock) {

            pause();                // stop rendering loop
            stopCodec();            // stop MediaCodec + extractor

            if (renderer != null) {
                renderer.requestStop();
                renderer.release();

                // wait until the renderer has stopped running
                while (renderer.isRunning()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                renderer = null;

                // recreate renderer for new size
                this.renderer = new SurfaceRenderer(this.context, surface, width, height);

                if (watermarkEnabled) {
                    loadWatermark();
                }

                ensureDecoder();
                startPlaybackThread(progress);
            }
        }
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    @Override
    public void run() {
        finished = false;

        float frameTime = 0;
        if(this.videoInfo!=null) {
            float speed = (float)this.videoInfo.getSpeed();

            // Milliseconds per frame, scaled by the speed: 30 fps at speed 0.5 gives 1000 / 15,
            // about 66.7 ms, which slows the shown frames to half rate.
            double frameSpaceTime =  this.videoInfo.frameRate * (double)speed;
            frameTime = 1.0f / (float) frameSpaceTime * 1000.0f;
        }

        int sp =0;

        if(reverse)
        {

             sp = (int) (endTrim+progress);
        }
        else
        {

            sp = (int) (startTrim+progress);
        }

        long startUs = (long)((double)(sp) / (double)this.videoInfo.frameRate * 1000000);
        // Leading trim in microseconds, used by the drift calculation. When a seek is pending it
        // becomes the playhead time instead.
        long offsetUs =  (long)((double)(reverse ? endTrim : startTrim) / (double)this.videoInfo.frameRate * 1000000);

        // ---- Stop playback thread ----
        stopPlaybackThread();
        // Basic state
        synchronized (lock) {
        ensureDecoder();

        skipOutput = false;

        if (seekPending) {
            // jump demuxer to current playhead
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            seekPending = false;
            offsetUs = startUs;
        }
        }

        // An end flag left over from the last pass would make the first decodeStep treat playback
        // as finished. Overwriting the flags clears it.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            bufferInfo.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        }

        updateRotationSize();




        while (playing) {
            long startTime = System.currentTimeMillis();

            if(this.videoInfo==null)
            {
                    this.pause();
                    break;
            }
            updateFps();           // update fps meter

            boolean rendered = false;


            // Both calls hold the lock, so a surface or seek callback cannot replace the codec in
            // the middle of a step.
            synchronized (lock){

                rendered = decodeStep(offsetUs, startUs);
                updateProgress();
            }



            try{
                // Only shown frames wait for the frame budget; dropped frames loop again at once.
                // An interrupt during the sleep is ignored, and the loop continues while playing
                // is true.
                if (rendered)
                {
                    throttleFrame(startTime, frameTime);
                }
            }catch (InterruptedException exception)
            {

            }
        }


        finished = true;
    }


    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public void setOnFrameChangeListener(OnFrameChangeListener frameChangedListener) {
        this.frameListener = frameChangedListener;
    }

    /**
     * Switching between the forward and reversed files needs a new extractor, so the codec and
     * extractor are fully released before openExtractor picks the other path.
     */
    public void setReverse(boolean reverse) {
        synchronized (lock)
        {
            // reset decoder state before switching the source
            pause();                 // stops playing + kills threads

            stopCodec();             // full stop (not just flush)
            this.reverse = reverse;

            if(this.seekBar!=null)
            {
                this.seekBar.setProgress(0);
            }

            if (this.renderer!=null) {
                ensureDecoder();
                progress = 0;
                startPlaybackThread(0);
            }

        }
    }

    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
        if (this.seekBar != null) {
            // Drags restart the helper thread at most once per 500 ms. Starting a drag pauses
            // playback, and ending it renders the final position if that last change fell inside
            // the 500 ms window and was skipped.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    VideoPlayerView.this.frameListener.onProgressChanged(seekBar, progress, fromUser);
                    if (fromUser) {
                        VideoPlayerView.this.progress = progress;
                        seekTime=System.currentTimeMillis();
                        if(seekTime-seekStartTime>=500) {
                            seekStartTime = System.currentTimeMillis();

                            stopPlaybackThread();
                            startPlaybackThread(progress);
                        }


                    }

                    VideoPlayerView.this.notifyFrameInfo();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    String tag = VideoPlayerView.this.className;
                    seekStartTime = System.currentTimeMillis();
                    VideoPlayerView.this.pause();
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    String tag = VideoPlayerView.this.className;
                    // When no change came during the touch, seekTime is 0 and the difference is
                    // negative, so the current position is rendered again.
                    if(seekTime-seekStartTime<500) {
                        stopPlaybackThread();
                        startPlaybackThread(progress);
                    }
                    seekStartTime = 0;
                    seekTime = 0;
                }
            });
        }

    }

    public void setSeekModeToKey(boolean keyFrameSeek)
    {
        keyframeSeek = keyFrameSeek;
    }
    public void setTemplateVideoFile(String uri) {
    }

    /**
     * The extractor, seek bar range and audio player are set up only when a seek bar is already
     * attached, so setSeekBar has to come first. The range uses whatever trims setDuration last
     * set, which are zero at first.
     */
    public void setVideoObject(Project video) {
        this.videoInfo = video;
        if (this.videoInfo != null) {
            if (seekBar != null) {
                this.openExtractor();
                this.seekBar.setMax(this.videoInfo.getFrameCount() - 1 - startTrim - endTrim);
                this.seekBar.setProgress(0);
                audioSync = new Mp3AudioPlayer(this.videoInfo);
            }
        }
    }

    public void setupWartMark(boolean ifWrite) {
        this.watermarkEnabled = ifWrite;
        if (this.watermarkEnabled == true)
        {
            this.loadWatermark();
        }
    }

    public Boolean isPlaying() {
        return  this.playing;
    }

    /**
     * onTimeChanged comes from notifyFrameInfo, onProgressChanged is forwarded on every seek bar
     * change, and onPlaybackPaused comes from each pause.
     */
    public interface OnFrameChangeListener {
        void onTimeChanged(String currentTime,String totalTime,Long millis);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onPlaybackPaused();
    }
}
