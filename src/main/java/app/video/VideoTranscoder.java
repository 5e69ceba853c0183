/*
 * Decodes a source clip with MediaExtractor and MediaCodec and re-encodes it as AVC video and AAC
 * audio into an MP4 MediaMuxer that several calls share. Video frames are decoded onto the
 * RenderTarget's surface, drawn there with optional overlay layers, and rendered into the
 * encoder's InputSurface; the encoded buffers go to the muxer. The expected order is: set sizes,
 * sources and output path; call recordVideo to register the muxer tracks; call start() to start
 * the muxer; call transcodeVideoWithEffects, transcodeAudio or writeSilence, each appending at a
 * startOffset; then call stopMuxer. The muxer, the track indices, muxerStarted and running are
 * shared by these calls, and cancel() clears running so the transcoding loops stop on their next
 * pass. encodeImageToVideo works separately, with a muxer of its own.
 */
package app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.media.VideoProjectManager;
import app.project.FrameOverlay;
import com.zaldarix.R;
import video.RenderTarget;
import util.FileUtils;

/**
 * Transcodes video and audio tracks through {@link MediaCodec} into an MP4 {@link MediaMuxer},
 * with optional image, text and watermark overlays.
 */
public class VideoTranscoder {
    private static final String LOG_TAG = "";
    private String inputPath;
    private String audioSourcePath;
    private String outputPath;
    /**
     * Target video bitrate in bits per second; setQualityForHeight and setResolution replace this
     * default of 8,000,000.
     */
    private int bitrate = 8000_000;
    /**
     * Used both as the encoder's KEY_FRAME_RATE, rounded, and to generate timestamps: frame n is
     * stamped n / frameRate seconds, so at 30 one step is 33,333 us.
     */
    private float frameRate = 30;
    /**
     * Seconds between sync frames, passed as KEY_I_FRAME_INTERVAL.
     */
    private int iFrameInterval = 1;
    /**
     * Surface input is required because every video encoder here is fed through createInputSurface
     * rather than through byte buffers.
     */
    private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
    private String audioMime = "audio/mp4a-latm";
    private int audioChannelCount = 2;
    /**
     * 128 * 1024 = 131,072 bits per second; recordVideo overwrites it with the source's "bit-rate"
     * when the source format provides one.
     */
    private int audioBitrate = 128 * 1024;
    private int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
    /**
     * This and audioChannelCount are defaults for the AAC encoder format; recordVideo replaces
     * both with the audio source's values when they can be read.
     */
    private int audioSampleRate = 44100;
    /**
     * Source length in microseconds, filled by setSources from the container metadata; it stays 0
     * if no duration is found.
     */
    private long durationUs = 0;
    private long unusedDurationUs = 0;
    /**
     * Rate applied by transcodeVideoWithEffects; input times are divided by it, so 2.0 halves the
     * output length.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Trim window in source microseconds; setSources sets trimEndUs to the full duration, so
     * setTrimRange must come after it to take effect.
     */
    private long trimStartUs = 0;
    private long trimEndUs = 0;
    /**
     * Encoder and bitmap dimensions stay -1 until setVideoSize runs, so a size setter must be
     * called before any encoder or frame bitmap is built.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Decoded source size, handed to RenderTarget.setViewSize and swapped for 90 and 270 degree
     * rotation.
     */
    private int rawHeight = -1;
    private int rawWidth = -1;
    /**
     * Rotation in degrees, read from metadata by setSources and applied to the muxer in
     * recordVideo.
     */
    private int orientationHint = 0;

    /**
     * The feed loops pass only while the encoder has not yet reported its output format or the
     * muxer has started; once a format arrives they stall until this is true, so writeSampleData
     * never runs on an unstarted muxer.
     */
    boolean muxerStarted = false;
    /**
     * Muxer track indices, -1 until drainEncoders registers each track once; every later segment
     * writes its samples to these same tracks.
     */
    int videoTrackIndex = -1;
    int audioTrackIndex = -1;
    /**
     * Created by recordVideo, started by start(), written by every segment method and finalized by
     * stopMuxer.
     */
    MediaMuxer muxer = null;
    private Context context;
    private boolean encodeVideo;
    private boolean encodeAudio;
    ByteBuffer unusedByteBuffer = null;
    MediaCodec.BufferInfo bufferInfo = null;

    /**
     * Only stores its arguments; no codec or muxer exists until recordVideo or a transcode call
     * builds one.
     */
    public VideoTranscoder(Context context, boolean encodeVideo, boolean encodeAudio) {
        this.context = context;
        this.encodeVideo = encodeVideo;
        this.encodeAudio = encodeAudio;
    }

    /**
     * False until start() or encodeImageToVideo sets it. cancel() clears it, and each transcoding
     * loop then returns the last timestamp it reached.
     */
    private boolean running = false;

    /**
     * Progress callbacks are posted to the main looper, so listeners run on the UI thread
     * whichever thread drives the codecs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Checks whether an AVC encoder and decoder can be created and configured for 1080p.
     */
    public static boolean isAvcSupported() {
        // KITKAT_WATCH is API 20; older devices report false without probing a codec.
        if (FileUtils.getSdkVersion() < Build.VERSION_CODES.KITKAT_WATCH)
            return false;
        MediaCodecInfo mediaCodecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        if(mediaCodecInfo == null) {
            Log.e(LOG_TAG, "Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_VIDEO_AVC);
            return false;
        }
        // The probe format matches the class defaults: 1920x1080 at 8 Mbps, 30 fps and one sync
        // frame per second.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000_000);
        mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = null;

        // The decoder probe declares a 1 second duration and a 128,000 byte maximum input size.
        MediaFormat decoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        decoderFormat.setLong(MediaFormat.KEY_DURATION, 1000_000); //duration in microseconds
        decoderFormat.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, 128_000); //max input size
        decoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000_000);
        decoderFormat.setFloat(MediaFormat.KEY_FRAME_RATE, 30);

        byte[] csd0 = new byte[] {};
        byte[] csd1 = new byte[] {};
        decoderFormat.setByteBuffer("", ByteBuffer.wrap(csd0));
        decoderFormat.setByteBuffer("", ByteBuffer.wrap(csd1));
        MediaCodec decoder = null;
        // Creation and configuration are tracked separately, and the result needs both: an
        // IOException while creating either codec makes codecsCreated false.
        boolean codecsCreated = true;
        try {
            encoder = MediaCodec.createByCodecName(mediaCodecInfo.getName());
            decoder = MediaCodec.createDecoderByType(getMime(decoderFormat));
        } catch (IOException e) {
            e.printStackTrace();
            codecsCreated = false;
        }
        boolean configureSuccess =false;
        try {
            // configureSuccess becomes true only when both configure calls return; the finally
            // block stops and releases whichever codecs were created.
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            decoder.configure(decoderFormat, null, null, 0);
            configureSuccess = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
        }
        return configureSuccess && codecsCreated;
    }

    /**
     * Returns the first codec capable of encoding the specified MIME type, or null if no
     * match was found.
     */
    public static MediaCodecInfo findEncoder(String mime) {
        // Walks MediaCodecList in index order, skips decoders and compares each supported type
        // case-insensitively, so the first encoder in the platform's list order wins.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Selects on the extractor, and returns the index of, the first track whose MIME starts with
     * "audio/"; returns -1 when there is none. The callers here use the index directly.
     */
    public static int selectAudioTrack(MediaExtractor extractor) {
        // Select the first audio track we find.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            getMime(extractor.getTrackFormat(i));
            if (isAudioFormat(extractor.getTrackFormat(i))) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as selectAudioTrack for "video/" tracks; only the first match is selected on the
     * extractor.
     */
    public static int selectVideoTrack(MediaExtractor extractor) {
        // Select the first video track we find, ignore the rest.
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            getMime(extractor.getTrackFormat(i));
            if (isVideoFormat(extractor.getTrackFormat(i))) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns the MIME type.
     */
    public static String getMime(MediaFormat format) {
        // isAudioFormat and isVideoFormat call startsWith on this value, so both depend on the
        // format carrying KEY_MIME.
        return format.getString(MediaFormat.KEY_MIME);
    }
    private static boolean isAudioFormat(MediaFormat format) {
        return getMime(format).startsWith("audio/");
    }

    private static boolean isVideoFormat(MediaFormat format) {
        return getMime(format).startsWith("video/");
    }
    /**
     * Decodes the source audio and re-encodes the PCM as AAC into the shared muxer track. Each
     * pass feeds the decoder, hands at most one decoded buffer to the encoder, and drains one
     * encoder buffer. Output times are (pts - startTimeUs) / playbackRate + startOffset; the PCM
     * bytes are copied unchanged, so the rate alters only timestamps. Returns the presentation
     * time left in the encoder BufferInfo when the loop ends, which after the end-of-stream buffer
     * is the remapped time.
     */
    private long passThroughAudio(MediaExtractor audioExtractor, MediaCodec audioDecoder, MediaCodec audioEncoder,
                               MediaMuxer muxer, long startOffset, long startTimeUs, long endTimeUs, float playbackRate, int audioTrackIndex,
                               final VideoProjectManager.ProgressListener listener, final String tag) {
        ByteBuffer[] audioDecoderInputBuffers = audioDecoder.getInputBuffers();
        ByteBuffer[] audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
        ByteBuffer[] audioEncoderInputBuffers = audioEncoder.getInputBuffers();
        ByteBuffer[] audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
        MediaCodec.BufferInfo audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo audioEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
        // End time in the rate-scaled domain, compared at the encoder-feed step against pts /
        // rate; an 8,000,000 us end at rate 2 gives 4,000,000.
        long endTimePlaybackRateAdjustedUs = (long) (endTimeUs / playbackRate);
        // A sync-point seek may land before startTimeUs; such samples still pass through and are
        // stamped earlier than startOffset by the mapping below.
        audioExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        MediaFormat encodeOutputFormat = null;
        //payload position cache
        int payloadPtr = -1;
        boolean outputDone = false;
        boolean encoderInputDone = false;
        boolean extractorDone = false;
        while (!outputDone && running) {
            // Feed the audio decoder with new input data.
            if (!extractorDone && (encodeOutputFormat == null || muxerStarted)) {
                // Timeouts are in microseconds, so each dequeue waits at most 10 ms.
                int inputBufIndex = audioDecoder.dequeueInputBuffer(10000);
                if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    ByteBuffer dstBuf = audioDecoderInputBuffers[inputBufIndex];
                    int buffSize = audioExtractor.readSampleData(dstBuf, 0);
                    long sampleTime = audioExtractor.getSampleTime();
                    if (buffSize >= 0) {
                        audioDecoder.queueInputBuffer(inputBufIndex, 0, buffSize, sampleTime, audioExtractor.getSampleFlags());
                    }

                    // Advancing happens even after a failed read; extractorDone then stops any
                    // further feeding, so the end-of-stream buffer is queued only once.
                    audioExtractor.advance();
                    // the end goes in a buffer of its own, once no sample is left to read
                    extractorDone = buffSize < 0;
                    if (extractorDone) {
                        audioDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
            }

            if (!encoderInputDone && payloadPtr == -1 && (encodeOutputFormat == null || muxerStarted)) {
                final int decoderOutputBufIndex =
                        audioDecoder.dequeueOutputBuffer(audioDecoderOutputBufferInfo, 10000);
                // Nothing is ready; the loop simply tries again on the next pass.
                if (decoderOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                } else if (decoderOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
                } else if (decoderOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    final MediaFormat newFormat = audioDecoder.getOutputFormat();
                } else {
                    ByteBuffer audioDecoderOutputBuffer = audioDecoderOutputBuffers[decoderOutputBufIndex];

                    // Codec-config output holds no PCM, so it is returned to the decoder at once
                    // and never reaches the encoder.
                    if ((audioDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        audioDecoder.releaseOutputBuffer(decoderOutputBufIndex, false);
                    } else {
                        payloadPtr = decoderOutputBufIndex;
                    }
                }
            }
            if (payloadPtr != -1) {
                int inputBufIndex = audioEncoder.dequeueInputBuffer(10000);
                if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    ByteBuffer dstBuf = audioEncoderInputBuffers[inputBufIndex];
                    int bufferSize = audioDecoderOutputBufferInfo.size;
                    long presentationTimeUs = audioDecoderOutputBufferInfo.presentationTimeUs;

                    // Encoder input ends at the first decoded buffer whose rate-scaled time
                    // reaches the end, or at the decoder's end-of-stream; an empty buffer carrying
                    // only the end-of-stream flag is queued with that buffer's time.
                    if (audioDecoderOutputBufferInfo.presentationTimeUs / playbackRate >= endTimePlaybackRateAdjustedUs
                            || (audioDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        audioEncoder.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        encoderInputDone = true;
                    } else if (bufferSize >= 0) {
                        // duplicate() gives its own position and limit, so the copy leaves the
                        // codec's buffer state untouched; the encoder then reads the decoder's
                        // reported offset and size.
                        final ByteBuffer srcBuf = audioDecoderOutputBuffers[payloadPtr].duplicate();
                        dstBuf.position(srcBuf.position());
                        dstBuf.put(srcBuf);
                        audioEncoder.queueInputBuffer(inputBufIndex, audioDecoderOutputBufferInfo.offset,
                                audioDecoderOutputBufferInfo.size, presentationTimeUs, audioDecoderOutputBufferInfo.flags);
                    }
                    // The decoded buffer is released on both branches, and clearing payloadPtr
                    // lets the next pass dequeue new decoder output.
                    audioDecoder.releaseOutputBuffer(payloadPtr, false);
                    payloadPtr = -1;
                }
            }

            if (!outputDone && (encodeOutputFormat == null || muxerStarted)) {
                final int encoderOutputBufIndex =
                        audioEncoder.dequeueOutputBuffer(audioEncoderOutputBufferInfo, 10000);
                if (encoderOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The tracks were already added by drainEncoders, so the format is kept only
                    // as the flag that arms the muxerStarted gate.
                    encodeOutputFormat = audioEncoder.getOutputFormat();
                } else {
                    ByteBuffer encoderOutputBuffer = audioEncoderOutputBuffers[encoderOutputBufIndex];
                    // Codec-config data is not written as a sample; the track format given to
                    // addTrack already carries it.
                    if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        audioEncoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                    } else {
                        // Example: pts 4,000,000, startTimeUs 2,000,000, rate 2 and startOffset
                        // 10,000,000 give (2,000,000 / 2) + 10,000,000 = 11,000,000.
                        audioEncoderOutputBufferInfo.presentationTimeUs = (long)((audioEncoderOutputBufferInfo.presentationTimeUs - startTimeUs) / playbackRate) + startOffset;
                        // A zero-size buffer, such as a bare end-of-stream marker, ends the loop
                        // without writing a sample.
                        if (audioEncoderOutputBufferInfo.size != 0) {
                            muxer.writeSampleData(audioTrackIndex, encoderOutputBuffer, audioEncoderOutputBufferInfo);
                        }
                        if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                        audioEncoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                    }
                }
            }
            // Percent of the output end; with the numbers above, 11,000,000 / (4,000,000 +
            // 10,000,000) * 100 is about 78.6. A callback is posted on every pass, including
            // passes that moved no data.
            final float progress = (float) audioEncoderOutputBufferInfo.presentationTimeUs / (endTimePlaybackRateAdjustedUs + startOffset) * 100;
            postOnMain(new Runnable() {
                @Override
                public void run() {
                    VideoProjectManager.ProgressListener l = listener;
                    if (l != null) {
                        l.onProgress(tag, progress);
                    }
                }
            });
        }
        return audioEncoderOutputBufferInfo.presentationTimeUs;
    }

    /**
     * Encodes zero-valued PCM with an encoder of its own and appends it to the audio track from
     * startTimeUs. Input buffers are stamped delta * 100,000 us, and the last one is the first
     * stamp above durationUs; a duration of 1,000,000 yields eleven buffers at 0 to 1,000,000,
     * then end-of-stream. Returns the last shifted output time, and releases the encoder when
     * done.
     */
    private long writeSilentAudio(MediaMuxer muxer, long startTimeUs, long durationUs, final int audioTrackIndex,
                               final VideoProjectManager.ProgressListener listener, final String tag) {
        MediaCodecInfo audioCodecInfo = findEncoder(audioMime);
        if(audioCodecInfo == null) {
            Log.e(LOG_TAG, "Unable to find an appropriate codec for " + audioMime);
        }
        String audioCodecName = audioCodecInfo.getName();

        MediaFormat format = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        // One second of 16-bit PCM: 44,100 * 2 channels * 2 bytes = 176,400 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioSampleRate * audioChannelCount * 2);

        MediaCodec encoder = null;
        try {
            encoder = MediaCodec.createByCodecName(audioCodecName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        ByteBuffer[] encInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo silenceInfo = new MediaCodec.BufferInfo();

        boolean outputDone = false;
        boolean inputDone = false;
        int delta = 0;

        while (!outputDone && running) {
            // Fill the encoder input with zeroes
            if(!inputDone) {
                int inIndex = encoder.dequeueInputBuffer(10000);
                // -1 equals INFO_TRY_AGAIN_LATER, meaning no input buffer was free within 10 ms.
                if (inIndex != -1) {
                    ByteBuffer buffer = encInputBuffers[inIndex];
                    // Each buffer carries a tenth of the buffer's limit, truncated to an int when
                    // queued.
                    float inputSize = buffer.limit() / 10f;
                    long frameTimeUs = delta * 100000L;
                    if(frameTimeUs <= durationUs) {
                        buffer.position(0);
                        // ByteBuffer.allocate returns zeroed memory, so this writes inputSize zero
                        // bytes, which decode as silence in 16-bit PCM.
                        buffer.put(ByteBuffer.allocate((int) inputSize));
                        encoder.queueInputBuffer(inIndex, 0, (int) inputSize, frameTimeUs, 0);
                        delta++;
                    }
                    else {
                        encoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
            }

            if (!outputDone) {
                final int encoderOutputBufIndex =
                        encoder.dequeueOutputBuffer(silenceInfo, 10000);
                if (encoderOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    encoder.getOutputFormat();
                } else {
                    ByteBuffer encoderOutputBuffer = encOutputBuffers[encoderOutputBufIndex];
                    if ((silenceInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                    } else {
                        // Encoder times start near 0, so adding startTimeUs places the silence
                        // after whatever the track already holds.
                        silenceInfo.presentationTimeUs += startTimeUs;
                        if (silenceInfo.size != 0) {
                            muxer.writeSampleData(audioTrackIndex, encoderOutputBuffer, silenceInfo);
                        }
                        if ((silenceInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                        encoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                    }
                }
            }
            // Percent of the absolute end time durationUs + startTimeUs, posted on every pass.
            final float progress = ((float) silenceInfo.presentationTimeUs / (durationUs + startTimeUs) * 100);
            postOnMain(new Runnable() {
                @Override
                public void run() {
                    VideoProjectManager.ProgressListener l = listener;
                    if (l != null) {
                        l.onProgress(tag, progress);
                    }
                }
            });
        }
        // The encoder is released only after the loop ends, including an early exit through
        // cancel().
        encoder.stop();
        encoder.release();

        return silenceInfo.presentationTimeUs;
    }

    /**
     * Decodes the trimmed range onto the output surface and composites up to four extra layers: 1
     * frame overlay, 2 watermark, 3 text, and 4 a blurred last frame for the fade. It then renders
     * each frame into the encoder's input surface and writes the encoded frames from startOffset,
     * restamped by a running frame count. Playback rate is applied by dropping decoded frames when
     * faster than 1 and repeating them through drift when slower. When there is text or an image
     * overlay, a 2 second blurred fade with the watermark sprite is appended before end-of-stream.
     * Returns the last written presentation time.
     */
    private long transcodeVideoFrames(MediaExtractor videoExtractor, MediaCodec videoDecoder, MediaCodec videoEncoder,
                                      MediaMuxer muxer, InputSurface inputSurface, RenderTarget outputSurface, long startOffset, long startTimeUs, long endTimeUs,
                                      float playbackRate, boolean hasImageOverlay, ArrayList textOverlays, FrameOverlay frameOverlay, boolean hasWatermark, String text,
                               final VideoProjectManager.ProgressListener listener, final String tag) {
        ByteBuffer[] decoderInputBuffers = videoDecoder.getInputBuffers();
        videoDecoder.getOutputBuffers();
        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
        MediaCodec.BufferInfo videoDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo videoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
        // Output frame period in microseconds; 30 fps gives 33,333.
        final long frameTimeStep = (long) ((1.0f / frameRate) * 1000_000);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // A transparent full-size placeholder for layer 1 until frameOverlay provides real frames.
        Bitmap frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        frameBitmap.eraseColor(Color.TRANSPARENT);
        Bitmap textBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        textBitmap.eraseColor(Color.TRANSPARENT);
        if (hasImageOverlay) {
            // frame extras fragment shader
            String fragmentShader = "" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;" +
                    "void main() {\n" +
                    "  gl_FragColor =texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";
            // Layer indices are fixed (1 frame, 2 watermark, 3 text, 4 fade), and the later
            // loadBitmap calls address layers by these numbers.
            outputSurface.insertRenderer(1, GLES20.GL_TEXTURE_2D, fragmentShader);
            outputSurface.loadBitmap(1, frameBitmap);
        }
        if(hasWatermark) {
            // Screen density scales the watermark bitmap before upload.
            final float textScale = context.getResources().getDisplayMetrics().density;
            Bitmap watermarkBitmap = VideoProjectManager.renderFrame(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark), textScale);
            String fragmentShader = "" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;" +
                    "void main() {\n" +
                    "  gl_FragColor =texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";
            outputSurface.insertRenderer(2, GLES20.GL_TEXTURE_2D, fragmentShader);
            outputSurface.loadBitmap(2, watermarkBitmap);
        } else if (hasImageOverlay) {
            // a clear layer where the watermark would be, so the text layer stays at position 3
            outputSurface.insertRenderer(2, GLES20.GL_TEXTURE_2D, "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\nuniform sampler2D sTexture;void main() {\n" +
                    "  gl_FragColor =texture2D(sTexture, vTextureCoord);\n}\n");
            // A fresh ARGB_8888 bitmap starts fully transparent, so this placeholder draws
            // nothing.
            outputSurface.loadBitmap(2, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        }
        if (hasImageOverlay) {
            // text overlay fragment shader
            String fragmentShader = "" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;" +
                    "void main() {\n" +
                    "  gl_FragColor =texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";
            outputSurface.insertRenderer(3, GLES20.GL_TEXTURE_2D, fragmentShader);
            outputSurface.loadBitmap(3, textBitmap);
        }
        // Output span before rate scaling; start 2,000,000, end 10,000,000 and offset 5,000,000
        // give 13,000,000.
        long progressEndUs = endTimeUs - startTimeUs + startOffset;
        long seekTime = startTimeUs;
        // The previous sync frame is at or before the start; frames decoded before startTimeUs get
        // negative inputPresentationUs, so they are drawn but not swapped or counted.
        videoExtractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // the seek landed past the start, retry from an earlier sync frame
        if (videoExtractor.getSampleTime() > seekTime) {
            // Halves the target as a fallback, so 6,000,000 retries from 3,000,000; a negative
            // target clamps to 0.
            videoExtractor.seekTo(seekTime/2 >= 0 ? seekTime/2 : 0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long sampleTime = videoExtractor.getSampleTime();
        }

        if(hasImageOverlay && frameOverlay != null) {
            // The frame overlay prepares its timeline up to the trim end before any frame is
            // requested.
            frameOverlay.buildClipTimeline(endTimeUs);
        }
        // a fade-out with the watermark is appended when there is text or an image overlay
        boolean fadeOutDone;
        long fadeOutDurationUs;
        if((text != null && text.length()>0) || hasImageOverlay) {
            fadeOutDurationUs = 2000_000;
            fadeOutDone = false;
        } else {
            fadeOutDurationUs = 0;
            fadeOutDone = true;
        }
        // Time of the last swapped frame; the fade ends fadeOutDurationUs after it.
        long lastFrameTimeUs = 0;
        // Accumulated lag of the render clock behind the rate-scaled input clock; each full
        // frameTimeStep of lag repeats one frame.
        long driftUs = 0;
        int encodedFrameCount = 0;
        int fadeAlpha = 0;
        // Counts decoded frames at or after the trim start, swapped or not, and drives the render
        // clock and the fade frame times.
        int renderedFrameCount = 0;
        Bitmap lastFrame = null;
        // Blur radius grows by 0.7 per fade frame up to 25, the largest radius ScriptIntrinsicBlur
        // accepts.
        float blurAmount = 0;
        //create animation sprites
        Bitmap watermarkSpriteFrame = null;
        if(!fadeOutDone) {
            final float frameScale = context.getResources().getDisplayMetrics().density;
            // The sprite canvas is 1920x1080 scaled by density, for example 3840x2160 at density
            // 2; the positions below use the same scaled coordinates.
            watermarkSpriteFrame = Bitmap.createBitmap((int) (1920 * frameScale),  (int) (1080 * frameScale), Bitmap.Config.ARGB_8888);
            watermarkSpriteFrame.eraseColor(Color.TRANSPARENT);
            Canvas spriteFrameCanvas = new Canvas(watermarkSpriteFrame);
            Bitmap watermarkSprite = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark_logo);
            // The logo is scaled to a sixth of the canvas height with its aspect ratio kept: at
            // height 2160, a 100x50 logo gets factor 7.2 and becomes 720x360. The Rect begins at
            // the given point, so that point is its top-left corner.
            int watermarkHeight = (watermarkSpriteFrame.getHeight() / 6);
            int spriteFrameCenterY = (int) (480 * frameScale);
            int spriteFrameCenterX = (int) (550 * frameScale);
            float spriteHeightScaler = (watermarkHeight / (float) watermarkSprite.getHeight());
            int scaledSpriteHeight = (int) (watermarkSprite.getHeight() * spriteHeightScaler);
            int scaledSpriteWidth = (int) (watermarkSprite.getWidth() * spriteHeightScaler);
            Rect canvasRect = new Rect(spriteFrameCenterX, spriteFrameCenterY, spriteFrameCenterX + scaledSpriteWidth, spriteFrameCenterY + scaledSpriteHeight);
            spriteFrameCanvas.drawBitmap(watermarkSprite, null, canvasRect, null);
            watermarkSprite.recycle();

            Bitmap textSprite = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark_text);
            // The text sprite gets one twenty-fourth of the canvas height and is placed by its
            // top-left corner in the same way.
            watermarkHeight = (watermarkSpriteFrame.getHeight() / 24);
            spriteFrameCenterX = (int) (770 * frameScale);
            spriteFrameCenterY = (int) (510 * frameScale);
            spriteHeightScaler = (watermarkHeight / (float) textSprite.getHeight());
            scaledSpriteHeight = (int) (textSprite.getHeight() * spriteHeightScaler);
            scaledSpriteWidth = (int) (textSprite.getWidth() * spriteHeightScaler);
            canvasRect = new Rect(spriteFrameCenterX, spriteFrameCenterY, spriteFrameCenterX + scaledSpriteWidth, spriteFrameCenterY + scaledSpriteHeight);
            spriteFrameCanvas.drawBitmap(textSprite, null, canvasRect, null);
            textSprite.recycle();
            //draw the text

            if (text != null && text.length() > 0) {
                Paint textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.WHITE);
                textPaint.setAlpha(255);
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_OVER;
                PorterDuffXfermode xfermode = new PorterDuffXfermode(mode);
                textPaint.setXfermode(xfermode);
                textPaint.setTextAlign(Paint.Align.LEFT);
                // Size is 47 px times density. The baseline sits half the font's top-to-bottom
                // height below 580 * density, and x aligns with the text sprite's left edge.
                int textSize = (int) (47 * frameScale);
                textPaint.setTextSize(textSize);
                // set x text,  y text
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                float x = (float) spriteFrameCenterX;
                float y = (int) ((int) (580 * frameScale) + ((fm.bottom - fm.top) / 2));
                spriteFrameCanvas.drawText(text, x, y, textPaint);
            }
        }
        boolean outputDone = false;
        MediaFormat encodeOutputFormat = null;
        // Index of the text segment now loaded in layer 3, so the same segment is not re-rendered
        // and re-uploaded on every frame.
        int lastTextIndex = -1;
        boolean videoInputDone = false;
        boolean decoderOutputDone = false;
        // When set, the next decoder-output pass skips dequeuing and draws the current texture
        // again, producing one repeated frame.
        boolean skip = false;
        // Grows by playbackRate for each swapped frame, and a frame is swapped only while it does
        // not exceed renderedFrameCount. At rate 2 this gives 0 vs 0 swap, 2 vs 1 drop, 2 vs 2
        // swap, so every other frame is encoded.
        float outputFrameCount = 0;
        while (!outputDone && running) {
            // fade out over a blurred copy of the last frame once the clip has been decoded
            if (videoInputDone && decoderOutputDone && !fadeOutDone) {
                // On the first fade pass the watermark layer is cleared, one frame is drawn and
                // read back, and the copy becomes the fade source.
                if (lastFrame == null) {
                    Bitmap clearBitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
                    clearBitmap.eraseColor(Color.TRANSPARENT);
                    outputSurface.loadBitmap(2, clearBitmap);
                    outputSurface.drawScaled(false);
                    Bitmap capturedFrame = outputSurface.readPixels(videoWidth, videoHeight);
                    Matrix matrix = new Matrix();
                    lastFrame = Bitmap.createBitmap(capturedFrame.getWidth(), capturedFrame.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(lastFrame);
                    // flip vertically
                    matrix.postScale(1.0f, -1.0f);
                    matrix.postTranslate(0.0f, capturedFrame.getHeight());
                    canvas.drawBitmap(capturedFrame, matrix, null);
                    String fragmentShader = "" +
                            "precision mediump float;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "uniform sampler2D sTexture;" +
                            "void main() {\n" +
                            "  gl_FragColor =texture2D(sTexture, vTextureCoord);\n" +
                            "}\n";
                    // Layer 4 is created only here, so it exists only during the fade.
                    outputSurface.insertRenderer(4, GLES20.GL_TEXTURE_2D, fragmentShader);
                }
                Bitmap blurredFrame = Bitmap.createBitmap(lastFrame.getWidth(), lastFrame.getHeight(), Bitmap.Config.ARGB_8888);
                blurAmount = (float) (blurAmount + 0.7);
                if (blurAmount >= 25) {
                    blurAmount = 25;
                }
                // A RenderScript context is created and destroyed for every fade frame, and each
                // frame is blurred from lastFrame with the current radius.
                RenderScript renderScript = RenderScript.create(context);
                Allocation allocation = Allocation.createFromBitmap(renderScript, lastFrame);
                ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, allocation.getElement());
                blur.setInput(allocation);
                blur.setRadius(blurAmount);
                blur.forEach(allocation);
                allocation.copyTo(blurredFrame);
                renderScript.destroy();
                // The watermark sprite is stretched over the whole blurred frame at the current
                // fadeAlpha.
                if (watermarkSpriteFrame != null) {
                    Canvas canvas = new Canvas(blurredFrame);
                    Paint paint = new Paint();
                    paint.setAlpha(fadeAlpha);
                    canvas.drawBitmap(watermarkSpriteFrame, null, new Rect(0, 0, blurredFrame.getWidth(), blurredFrame.getHeight()), paint);
                }
                outputSurface.loadBitmap(4, blurredFrame);
                // Fade frames continue the render clock. With the last frame at 10,000,000, fade
                // frames run until the time passes 12,000,000, about 60 frames at 30 fps, and then
                // the encoder gets end-of-stream.
                long fadeFrameTimeUs = (long) (renderedFrameCount / frameRate * 1000_000);
                if (fadeFrameTimeUs > lastFrameTimeUs + fadeOutDurationUs) {
                    videoEncoder.signalEndOfInputStream();
                    fadeOutDone = true;
                } else {
                    outputSurface.drawScaled(false);
                    // Microseconds are multiplied by 1000 because the surface presentation time is
                    // in nanoseconds.
                    inputSurface.setPresentationTime(fadeFrameTimeUs * 1000);
                    inputSurface.swapBuffers();
                    renderedFrameCount++;
                    // The step is 255 / (fps / 2), so at 30 fps alpha rises 17 per frame and
                    // reaches full opacity after 15 frames, half a second.
                    fadeAlpha = (int) (fadeAlpha + 255.0 / (frameRate / 2.0));
                    if (fadeAlpha >= 255) {
                        fadeAlpha = 255;
                    }
                }
            }
            //Feed the decoder
            if (!videoInputDone && (encodeOutputFormat == null || muxerStarted)) {
                int decoderIndex = videoDecoder.dequeueInputBuffer(10000);
                if (decoderIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    int size = videoExtractor.readSampleData(decoderInputBuffers[decoderIndex], 0);
                    long presentationTime = videoExtractor.getSampleTime();
                    // A sample is queued only when the read succeeded and its time lies in
                    // 0..endTimeUs.
                    boolean videoSampleDecoded = size >= 0 && presentationTime >= 0 && presentationTime <= endTimeUs;
                    if (videoSampleDecoded) {
                        videoDecoder.queueInputBuffer(decoderIndex, 0, size, presentationTime, videoExtractor.getSampleFlags());
                    }
                    boolean advanced = videoExtractor.advance();
                    if (videoSampleDecoded) {
                        videoExtractor.getSampleTime();
                    } else if (!advanced || presentationTime > endTimeUs) {
                        videoExtractor.getSampleTime();
                        videoDecoder.queueInputBuffer(decoderIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        videoInputDone = true;
                    }
                }
            }
            //Process the decoder output
            if (!decoderOutputDone && (encodeOutputFormat == null || muxerStarted)) {
                // while skipping, the last decoded frame is drawn again instead of dequeuing a new one
                final int decoderOutBufIndex;
                if (skip) {
                    decoderOutBufIndex = 0;
                }
                else decoderOutBufIndex = videoDecoder.dequeueOutputBuffer(videoDecoderOutputBufferInfo, 10000);

                if (decoderOutBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                }
                else if (decoderOutBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    videoDecoder.getOutputBuffers();
                }
                else if (decoderOutBufIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A zero-size output has no picture. Releasing with render true sends the
                    // frame to the output surface's texture, which is refreshed before drawing.
                    final boolean doRender = (videoDecoderOutputBufferInfo.size != 0);
                    if (!skip) {
                        videoDecoder.releaseOutputBuffer(decoderOutBufIndex, doRender);
                        if (doRender) {
                            outputSurface.updateTextureTimeout(500);
                        }
                    }
                    if (doRender) {
                        float renderedFrames = renderedFrameCount;
                        // The render clock comes from the count of rendered frames; the 45th frame
                        // at 30 fps is at 1,500,000 us.
                        long renderFrameTime = (long) (renderedFrames / frameRate * 1000_000);
                        long inputPresentationUs = videoDecoderOutputBufferInfo.presentationTimeUs - startTimeUs;
                        // Input time after the trim start, scaled by rate; at rate 0.5 a frame
                        // 33,333 us in maps to 66,666 us.
                        long playbackRateAdjustedInputPresentationUs = (long) (inputPresentationUs / playbackRate);
                        if (hasImageOverlay) {
                            if (textOverlays != null && textOverlays.size() > 0) {
                                for (int i = 0; i < textOverlays.size(); i++) {
                                    // Elements of textOverlays must be AudioSegment instances;
                                    // their startUs, endUs, text and fontSize fields define a text
                                    // overlay.
                                    AudioSegment textSegment = (AudioSegment) textOverlays.get(i);
                                    // overlay goes to surface
                                    if (renderFrameTime >= textSegment.startUs && renderFrameTime <= textSegment.endUs && lastTextIndex != i) {
                                        outputSurface.loadBitmap(3, VideoProjectManager.drawText(Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888),
                                                textSegment.text, textSegment.fontSize, 255));
                                        lastTextIndex = i;
                                    }
                                }
                            }
                            if (frameOverlay != null) {
                                // A null or recycled bitmap leaves layer 1 showing its previous
                                // contents.
                                frameBitmap = frameOverlay.getFrameBitmap(renderFrameTime, context);
                            }
                            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                                outputSurface.loadBitmap(1, frameBitmap);
                            }
                        }
                        outputSurface.drawScaled(false);

                        inputSurface.setPresentationTime(renderFrameTime * 1000);
                        // Frames are swapped only if they are not being dropped for speed-up and
                        // lie at or after the trim start.
                        if (!(outputFrameCount - renderedFrames > 0) && inputPresentationUs >= 0) {
                            inputSurface.swapBuffers();

                            // collect the drift caused by the playback rate; a full frame step of drift repeats a frame
                            if (renderFrameTime < playbackRateAdjustedInputPresentationUs && driftUs < frameTimeStep) {
                                driftUs += playbackRateAdjustedInputPresentationUs - renderFrameTime;
                            }
                            if (driftUs >= frameTimeStep) {
                                driftUs -= frameTimeStep;
                                skip = true;
                            } else { skip = false; }

                            outputFrameCount += playbackRate;
                            lastFrameTimeUs = renderFrameTime;
                        }
                        if (inputPresentationUs >= 0) {
                            renderedFrameCount++;
                        }
                    }

                    // If a fade is still pending, its branch signals end-of-stream after the last
                    // fade frame; otherwise it is signalled here.
                    if ((videoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (fadeOutDone) videoEncoder.signalEndOfInputStream();

                        decoderOutputDone = true;
                    }
                }
            }
            //Process the encoder output
            if (!outputDone && (encodeOutputFormat == null || muxerStarted)) {
                final int encoderOutBufIndex = videoEncoder.dequeueOutputBuffer(videoEncoderOutputBufferInfo, 10000);

                if (encoderOutBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                } else if (encoderOutBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = videoEncoder.getOutputBuffers();
                }
                else if (encoderOutBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Tracks were added in drainEncoders, so this format only arms the
                    // muxerStarted gate.
                    if (videoTrackIndex < 0) {
                        encodeOutputFormat = videoEncoder.getOutputFormat();
                    }
                } else {
                    ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderOutBufIndex];
                    if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        videoEncoder.releaseOutputBuffer(encoderOutBufIndex, false);
                    } else {
                        // Encoder times are replaced by count-based times. The first written frame
                        // gets startOffset, and the 90th at 30 fps with offset 5,000,000 gets
                        // 3,000,000 + 5,000,000.
                        videoEncoderOutputBufferInfo.presentationTimeUs = (long) (encodedFrameCount / frameRate * 1000_000) + startOffset;
                        if (videoEncoderOutputBufferInfo.size != 0) {
                            muxer.writeSampleData(videoTrackIndex, encoderOutputBuffer, videoEncoderOutputBufferInfo);
                            encodedFrameCount++;
                        }

                        if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                        videoEncoder.releaseOutputBuffer(encoderOutBufIndex, false);
                    }
                }
            }
            // The denominator adds the fade length to the rate-scaled span: 8,000,000 /
            // (13,000,000 / 1 + 2,000,000) * 100 is about 53.3.
            final float progress = videoEncoderOutputBufferInfo.presentationTimeUs / (progressEndUs / playbackRate + fadeOutDurationUs) * 100;
            if (running) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        VideoProjectManager.ProgressListener l = listener;
                        if (l != null) {
                            l.onProgress(tag, progress);
                        }
                    }
                });
            }
        }
        return videoEncoderOutputBufferInfo.presentationTimeUs;
    }


    /**
     * Every progress update goes through here so it runs on the main looper.
     */
    private void postOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Registers the muxer tracks without writing any samples. It renders frames into the video
     * encoder until that encoder reports its output format and adds the video track, then feeds
     * zeroed PCM to the audio encoder until it can add the audio track. Output buffers are
     * discarded, and both encoders and surfaces are released at the end. addTrack must precede
     * muxer.start(), so this runs before start().
     */
    private void drainEncoders(MediaCodec videoEncoder, MediaCodec audioEncoder, MediaMuxer muxer,
                              InputSurface inputSurface, RenderTarget outputSurface) {
        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
        MediaCodec.BufferInfo videoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat encoderOutputMediaFormat = null;
        long audioPresentationTimeUs = 0;
        // This loop does not check running; it runs until the encoder reports its format.
        while (videoTrackIndex < 0 && encodeVideo) {
            // Render the frame
            if (encoderOutputMediaFormat == null) {
                outputSurface.drawFrame();
                // Placeholder frames are stamped one second apart (0, 1 s, 2 s ...); they only
                // push the encoder to report a format.
                inputSurface.setPresentationTime(audioPresentationTimeUs * 1000);
                audioPresentationTimeUs += 1000_000;
                inputSurface.swapBuffers();
            }
            if (encoderOutputMediaFormat == null) {
                int encoderOutputBufIndex = videoEncoder.dequeueOutputBuffer(videoEncoderOutputBufferInfo, 10000);
                if (encoderOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = videoEncoder.getOutputBuffers();
                } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (videoTrackIndex < 0) {
                        encoderOutputMediaFormat = videoEncoder.getOutputFormat();
                        if(encodeVideo) videoTrackIndex = muxer.addTrack(encoderOutputMediaFormat);
                    }
                } else {
                    ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderOutputBufIndex];
                    videoEncoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                }
            }
        }
        ByteBuffer[] audioEncoderInputBuffers = null;
        MediaCodec.BufferInfo audioEncoderOutputBufferInfo = null;
        if(encodeAudio) {
            audioEncoderInputBuffers = audioEncoder.getInputBuffers();
            audioEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
        }
        MediaFormat audioEncoderOutputMediaFormat = null;
        while (audioTrackIndex < 0 && encodeAudio) {
            int encoderInputBufIndex = audioEncoder.dequeueInputBuffer(10000);
            // -1 is INFO_TRY_AGAIN_LATER; a free buffer receives a full limit of zero bytes at
            // time 0.
            if (encoderInputBufIndex != -1) {
                ByteBuffer encoderInputBuf = audioEncoderInputBuffers[encoderInputBufIndex];
                int inputSize = encoderInputBuf.limit();
                if (inputSize >= 0) {
                    encoderInputBuf.position(0);
                    encoderInputBuf.put(ByteBuffer.allocate(inputSize));
                    audioEncoder.queueInputBuffer(encoderInputBufIndex, 0, inputSize, 0, 0);
                }
            }
            if (audioEncoderOutputMediaFormat == null) {
                int audioEncoderOutputBufIndex = audioEncoder.dequeueOutputBuffer(audioEncoderOutputBufferInfo, 10000);
                if (audioEncoderOutputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (audioEncoderOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        audioEncoder.getOutputBuffers();
                    }
                    else if (audioEncoderOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        if (audioTrackIndex < 0) {
                            audioEncoderOutputMediaFormat = audioEncoder.getOutputFormat();
                            if(encodeAudio) audioTrackIndex = muxer.addTrack(audioEncoderOutputMediaFormat);
                        }
                    } else {
                        int bufferSize = audioEncoderOutputBufferInfo.size;
                        // Encoded audio here only primes the encoder and is never written.
                        audioEncoder.releaseOutputBuffer(audioEncoderOutputBufIndex, false);
                    }
                }
            }
        }

        // Only the track indices outlive this method; the later segment calls build new encoders
        // that write to those tracks.
        videoEncoder.stop();
        videoEncoder.release();
        if(audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder.release();
        }
        if(inputSurface != null) inputSurface.release();
        if(outputSurface != null) outputSurface.release();
    }

    /**
     * Rounds each side down to a multiple of 4 and then caps it at 1920 wide and 1080 high, so
     * 854x480 becomes 852x480. The caps apply per side, so a portrait 1080x1920 becomes 1080x1080.
     */
    private void setVideoSize(int width, int height) {
        if (width % 4 != 0) {
            videoWidth = (width / 4) * 4;
        } else {
            videoWidth = width;
        }
        if(height % 4 != 0) {
            videoHeight = (height/4) * 4;
        }
        else videoHeight = height;
        if (videoHeight > 1080) videoHeight = 1080;
        if (videoWidth > 1920) videoWidth = 1920;
    }

    /**
     * Both values are source microseconds and are read when transcodeVideoWithEffects starts.
     */
    public void setTrimRange(long startUs, long endUs) {
        this.trimStartUs = startUs;
        this.trimEndUs = endUs;
    }
    /**
     * Also sets the timestamp step for every encode, so it must be positive.
     */
    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Picks a size and bitrate by height bucket: 1080 and up, 720, 480, 320, below. Devices before
     * API 20 get the 4:3 sizes in the 480 and 320 buckets. Below 320, both are scaled from 1080p:
     * 270 gives factor 0.25, so 480x270 rounds to 480x268 at 2,000,000 bits per second.
     */
    public void setQualityForHeight(int selectedHeight) {
        float herzCorrection = (float) (selectedHeight / 1080.0);
        int apiVersion = FileUtils.getSdkVersion();
        if (selectedHeight >= 1080) {
            setVideoSize(1920, 1080);
            bitrate = 8000_000;
        }
        else if (selectedHeight >= 720) {
            setVideoSize(1280, 720);
            bitrate = 4000_000;
        }
        else if (selectedHeight >= 480) {
            if (apiVersion < Build.VERSION_CODES.KITKAT_WATCH) {
                setVideoSize(640, 480);
            } else {
                setVideoSize(854, 480);
            }
            bitrate = 2000_000;
        }
        else if (selectedHeight >= 320) {
            if (apiVersion < Build.VERSION_CODES.KITKAT_WATCH) {
                setVideoSize(480, 320);
            } else {
                setVideoSize(568, 320);
            }
            bitrate = (int) (1000_000);
        }
        else {
            setVideoSize((int)(1920 * herzCorrection), (int)(1080 * herzCorrection));
            bitrate = (int) (8000_000 * herzCorrection);
        }
    }

    /**
     * Read only by transcodeVideoWithEffects; the audio path takes its rate as a parameter.
     */
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }

    /**
     * Starts the muxer once, and only if recordVideo created it; tracks must already be added by
     * then. It always sets running.
     */
    public void start() {
        running = true;
        if(muxer != null && !muxerStarted) {
            muxer.start();
            muxerStarted = true;
        }
    }

    /**
     * Stopping finalizes the MP4. Errors are logged, not thrown, and muxerStarted is left as it
     * was.
     */
    public void stopMuxer() {
        try{
            if(muxer != null) {
                muxer.stop();
                muxer.release();
            }
        }catch (Exception e) {
            Log.e(LOG_TAG, "error while releasing muxer", e);
        }
    }

    /**
     * Loops notice the change on their next pass and return what they have written so far.
     */
    public void cancel() {
        this.running = false;
    }

    /**
     * Builds a decoder from the audio source's track and an AAC encoder from the audio fields,
     * then delegates to passThroughAudio. It returns startOffset when audio is off, running is
     * false or no encoder exists. Resources are released in order, the first error is kept, and
     * that error is rethrown unchecked.
     */
    public long transcodeAudio(long startOffset, long startTimeUs, long endTimeUs, float playbackSpeed,
                                final VideoProjectManager.ProgressListener listener, final String tag) {
        long outputTimeUs = startOffset;
        Exception exception = null;
        MediaExtractor audioExtractor = null;
        MediaCodec audioDecoder = null;
        MediaCodec audioEncoder = null;
        try {
            if (encodeAudio && running) {
                MediaCodecInfo audioCodecInfo= findEncoder(audioMime);
                if(audioCodecInfo == null) {
                    Log.e(LOG_TAG, "Unable to find an appropriate codec for " + audioMime);
                    return outputTimeUs;
                }
                String audioCodecName = audioCodecInfo.getName();
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(audioSourcePath);

                // This local is the extractor's track index; the muxer's audio track is passed as
                // this.audioTrackIndex below.
                int audioTrackIndex = selectAudioTrack(audioExtractor);
                MediaFormat audioInputFormat = audioExtractor.getTrackFormat(audioTrackIndex);
                MediaFormat audioOutputFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
                audioOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
                audioOutputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
                // 128 * 1024 = 131,072 bytes per encoder input buffer.
                audioOutputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 128 * 1024);

                audioEncoder = MediaCodec.createByCodecName(audioCodecName);
                audioEncoder.configure(audioOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();

                audioDecoder = MediaCodec.createDecoderByType(getMime(audioInputFormat));
                audioDecoder.configure(audioInputFormat, null, null, 0);
                audioDecoder.start();
                outputTimeUs = passThroughAudio(audioExtractor, audioDecoder, audioEncoder, muxer, startOffset,
                        startTimeUs, endTimeUs, playbackSpeed, this.audioTrackIndex, listener, tag);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }
        finally {
            if (audioExtractor != null) {
                try {
                    audioExtractor.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing audioExtractor", e);
                }
            }
            if (audioDecoder != null) {
                try {
                    audioDecoder.stop();
                    audioDecoder.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing audioDecoder", e);
                }
            }
            if (audioEncoder != null) {
                try {
                    audioEncoder.stop();
                    audioEncoder.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing audioEncoder", e);
                }
            }
        }
        if(exception != null) throw sneakyThrow(exception);
        return outputTimeUs;
    }

    /**
     * Errors are printed and swallowed, so a failure returns startOffset unchanged; durationUs
     * here shadows the field.
     */
    public long writeSilence(long startOffset, long durationUs,
                                final VideoProjectManager.ProgressListener listener, final String tag) {
        long outputUs = startOffset;
        try {
            if(encodeAudio) outputUs = writeSilentAudio(muxer, startOffset, durationUs, audioTrackIndex, listener, tag);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return outputUs;
    }

    /**
     * Re-encodes the whole input from time 0 with no overlays, keeping decoder timestamps.
     * Progress is spread over several passes: (index + fraction) / cycles * 100, so cycles 3,
     * index 1 and halfway give 50. The fraction uses trimEndUs as the total length.
     */
    public void reencodeVideo(int cycles, int index, final VideoProjectManager.ProgressListener listener, final String tag) {
        Exception exception = null;
        MediaExtractor videoExtractor = null;
        InputSurface inputSurface = null;
        RenderTarget outputSurface = null;
        MediaCodec videoEncoder = null;
        MediaCodec videoDecoder = null;
        try {
            if (encodeVideo && running) {
                MediaCodecInfo videoCodecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
                if(videoCodecInfo == null) {
                    throw new IOException("Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_VIDEO_AVC);
                }
                String videoCodecName = videoCodecInfo.getName();
                videoExtractor = new MediaExtractor();

                videoExtractor.setDataSource(inputPath);

                MediaFormat videoOutputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
                videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(frameRate));
                videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
                videoOutputFormat.toString();

                MediaFormat inputTrackFormat = videoExtractor.getTrackFormat(selectVideoTrack(videoExtractor));
                AtomicReference<Surface> inputSurfaceReference = new AtomicReference<>();
                String codecName;

                codecName = videoCodecInfo.getName();
                videoEncoder = MediaCodec.createByCodecName(codecName);
                videoEncoder.configure(videoOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                inputSurfaceReference.set(videoEncoder.createInputSurface());
                videoEncoder.start();

                inputSurface = new InputSurface(inputSurfaceReference.get());
                inputSurface.makeCurrent();
                outputSurface = new RenderTarget();

                videoDecoder = MediaCodec.createDecoderByType(getMime(inputTrackFormat));
                videoDecoder.configure(inputTrackFormat, outputSurface.getSurface(), null, 0);
                videoDecoder.start();
                // pull decoded frames from the video decoder, render to surface for reEncoding
                ByteBuffer[] decoderInputBuffers = videoDecoder.getInputBuffers();
                videoDecoder.getOutputBuffers();
                ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
                MediaCodec.BufferInfo videoDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo videoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();

                long endTime = this.trimEndUs;
                videoExtractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long accountedTime = 0;
                int presentationCount = 0;
                boolean outputDone = false;
                boolean videoInputDone = false;
                MediaFormat videoEncoderOutputMediaFormat = null;
                boolean decoderOutputDone = false;
                while (!outputDone && running) {
                    // Feed more data to the decoder.
                    if (!videoInputDone && (videoEncoderOutputMediaFormat == null || muxerStarted)) {
                        int decoderInputBufIndex = videoDecoder.dequeueInputBuffer(10000);
                        if (decoderInputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            ByteBuffer decoderInputBuf = decoderInputBuffers[decoderInputBufIndex];
                            int buffSize = videoExtractor.readSampleData(decoderInputBuf, 0);
                            long sampleTime = videoExtractor.getSampleTime();
                            // Samples are queued with flags 0; end-of-stream is queued only when
                            // the extractor reports no current sample.
                            if (buffSize > 0) {
                                videoDecoder.queueInputBuffer(decoderInputBufIndex, 0/* offset */, buffSize, sampleTime, 0/* flags */);
                            } else if (sampleTime < 0) {
                                videoExtractor.getSampleTime();
                                videoDecoder.queueInputBuffer(decoderInputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                videoInputDone = true;
                            }
                            videoExtractor.advance();
                        }
                    }
                    //Process the decoder output
                    if (!decoderOutputDone && (videoEncoderOutputMediaFormat == null || muxerStarted)) {
                        final int decoderOutBufIndex = videoDecoder.dequeueOutputBuffer(videoDecoderOutputBufferInfo, 10000);
                        if (decoderOutBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        } else if (decoderOutBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            videoDecoder.getOutputBuffers();
                        } else if (decoderOutBufIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            final boolean doRender = (videoDecoderOutputBufferInfo.size != 0);
                            videoDecoder.releaseOutputBuffer(decoderOutBufIndex, doRender);
                            if (doRender) {
                                outputSurface.updateTextureTimeout(500);
                                long decodedPresentationUs = videoDecoderOutputBufferInfo.presentationTimeUs;
                                outputSurface.drawFrame();
                                // The decoder's own time, converted to nanoseconds, becomes the
                                // encoder's input time.
                                inputSurface.setPresentationTime(decodedPresentationUs * 1000);
                                inputSurface.swapBuffers();
                            }
                            if ((videoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                videoEncoder.signalEndOfInputStream();
                                decoderOutputDone = true;
                            }
                        }
                    }
                    if (videoEncoderOutputMediaFormat == null || muxerStarted) {
                        final int encoderOutputBufIndex =
                                videoEncoder.dequeueOutputBuffer(videoEncoderOutputBufferInfo, 10000);
                        if (encoderOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            encoderOutputBuffers = videoEncoder.getOutputBuffers();
                        } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            if (videoTrackIndex < 0) {
                                videoEncoderOutputMediaFormat = videoEncoder.getOutputFormat();
                            }
                        } else {
                            ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderOutputBufIndex];

                            if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                               videoEncoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                            } else {

                                long presentationUs = (long) (presentationCount / frameRate * 1000_000);
                                long bufferUs = videoEncoderOutputBufferInfo.presentationTimeUs;
                                if (videoEncoderOutputBufferInfo.size != 0) {
                                    // When an encoder time drops below the last written time and
                                    // the count-based time is ahead, the count time is used. Last
                                    // 1,000,000, buffer 966,666 and 31 frames at 30 fps give
                                    // 1,033,333, so written times do not go backwards in that
                                    // case.
                                    if (bufferUs < accountedTime && presentationUs > accountedTime) {
                                        videoEncoderOutputBufferInfo.presentationTimeUs = presentationUs;
                                    }
                                    muxer.writeSampleData(videoTrackIndex, encoderOutputBuffer, videoEncoderOutputBufferInfo);
                                    accountedTime = videoEncoderOutputBufferInfo.presentationTimeUs;
                                    presentationCount++;
                                }
                                outputDone =
                                        (videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                videoEncoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                            }
                        }
                    }
                    long presentationTimeUs = videoEncoderOutputBufferInfo.presentationTimeUs;
                    float currentOffset = (float) presentationTimeUs/endTime;
                    // The final pass forces the fraction to 1 so this cycle reports its full
                    // share.
                    if(outputDone) currentOffset = 1;
                    final float progress = ((index + (currentOffset))/cycles)*100;
                    if (running) {
                        postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                VideoProjectManager.ProgressListener l = listener;
                                if (l != null) {
                                    l.onProgress(tag, progress);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        } finally {
            if (videoExtractor != null) {
                try {
                    videoExtractor.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing videoExtractor", e);
                }
            }
            if (videoDecoder != null) {
                try {
                    videoDecoder.stop();
                    videoDecoder.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing videoDecoder", e);
                }
            }
            if (outputSurface != null) {
                try {
                    outputSurface.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing outputSurface", e);
                }
            }
            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                    videoEncoder.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing videoEncoder", e);
                }
            }
            if (inputSurface != null) {
                try {
                    inputSurface.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing inputSurface", e);
                }
            }
        }
        if (exception != null) throw sneakyThrow(exception);
    }

    /**
     * Sets up the extractor, the AVC encoder with its input surface, the RenderTarget and the
     * decoder, then runs transcodeVideoFrames over the trim fields at playbackSpeed. It returns
     * startOffset when video is off or running is false. Cleanup matches transcodeAudio: release
     * each resource, keep the first error, rethrow it unchecked.
     */
    public long transcodeVideoWithEffects(long startOffset, boolean hasImageOverlay, ArrayList textOverlays, FrameOverlay frameOverlay, boolean hasWatermark, String text, int videoRotation,
            final VideoProjectManager.ProgressListener listener, final String tag){
        long outputTimeUs = startOffset;
        Exception exception = null;
        MediaExtractor videoExtractor = null;
        MediaCodec videoDecoder = null;
        MediaCodec videoEncoder = null;
        InputSurface inputSurface = null;
        RenderTarget outputSurface = null;
        try {
            if (encodeVideo && running) {
                MediaCodecInfo videoCodecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
                if(videoCodecInfo == null) {
                    throw new IOException("Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_VIDEO_AVC);
                }
                String videoCodecName = videoCodecInfo.getName();
                videoExtractor = new MediaExtractor();

                videoExtractor.setDataSource(inputPath);

                MediaFormat videoOutputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
                videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(frameRate));
                videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
                videoOutputFormat.toString();

                MediaFormat inputTrackFormat = videoExtractor.getTrackFormat(selectVideoTrack(videoExtractor));
                AtomicReference<Surface> inputSurfaceReference = new AtomicReference<>();
                String codecName;

                codecName = videoCodecInfo.getName();
                videoEncoder = MediaCodec.createByCodecName(codecName);
                videoEncoder.configure(videoOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                inputSurfaceReference.set(videoEncoder.createInputSurface());
                videoEncoder.start();

                inputSurface = new InputSurface(inputSurfaceReference.get());
                // The encoder's surface is made current before RenderTarget is built, and the
                // decoder is configured only afterwards with RenderTarget's surface.
                inputSurface.makeCurrent();
                outputSurface = new RenderTarget();

                // Quarter-turn rotations swap the view size, so raw 1920x1080 at 90 degrees gives
                // a 1080x1920 view.
                if (videoRotation == 90 || videoRotation == 270) {
                    outputSurface.setViewSize(rawHeight, rawWidth);
                }
                else outputSurface.setViewSize(rawWidth, rawHeight);

                videoDecoder = MediaCodec.createDecoderByType(getMime(inputTrackFormat));
                videoDecoder.configure(inputTrackFormat, outputSurface.getSurface(), null, 0);
                videoDecoder.start();

                long startTimeUs = this.trimStartUs;
                long endTimeUs = this.trimEndUs;
                outputTimeUs = transcodeVideoFrames(videoExtractor, videoDecoder, videoEncoder, muxer, inputSurface, outputSurface, startOffset,
                        startTimeUs, endTimeUs, playbackSpeed, hasImageOverlay, textOverlays, frameOverlay, hasWatermark, text, listener, tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        } finally {
            if (videoExtractor != null) {
                try {
                    videoExtractor.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing videoExtractor", e);
                }
            }
            if (videoDecoder != null) {
                try {
                    videoDecoder.stop();
                    videoDecoder.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing videoDecoder", e);
                }
            }
            if (outputSurface != null) {
                try {
                    outputSurface.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing outputSurface", e);
                }
            }
            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                    videoEncoder.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing videoEncoder", e);
                }
            }
            if (inputSurface != null) {
                try {
                    inputSurface.release();
                } catch (Exception e) {
                    if (exception == null) exception = e;
                    Log.e(LOG_TAG, "error while releasing inputSurface", e);
                }
            }
        }
        if(exception != null) throw sneakyThrow(exception);
        return outputTimeUs;
    }
   
    /**
     * @return true for success, false for failure
     */
    public boolean recordVideo() throws IOException {
        // Creates the shared muxer at outputPath and encoders matching the segment formats, then
        // lets drainEncoders add the tracks; the muxer is left unstarted for start(). It returns
        // false when no AVC or AAC encoder exists. It needs setOutputPath and a size setter first.
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodecInfo videoCodecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        if(videoCodecInfo == null) {
            Log.e(LOG_TAG, "Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_VIDEO_AVC);
            return false;
        }
        String videoCodecName = videoCodecInfo.getName();
        MediaFormat videoOutputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(frameRate));
        videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        videoOutputFormat.toString();

        AtomicReference<Surface> inputSurfaceReference = new AtomicReference<>();
        String codecName;

        codecName = videoCodecInfo.getName();

        MediaCodec videoEncoder = MediaCodec.createByCodecName(codecName);
        videoEncoder.configure(videoOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurfaceReference.set(videoEncoder.createInputSurface());
        videoEncoder.start();

        InputSurface inputSurface = new InputSurface(inputSurfaceReference.get());
        inputSurface.makeCurrent();
        RenderTarget outputSurface = new RenderTarget();
        // The orientation hint has to be set before the muxer starts.
        muxer.setOrientationHint(orientationHint);
        MediaCodec audioEncoder = null;
        if(encodeAudio) {
            MediaCodecInfo audioCodecInfo = findEncoder(audioMime);

            if(audioCodecInfo == null) {
                Log.e(LOG_TAG, "Unable to find an appropriate codec for " + audioMime);
                return false;
            }
            String audioCodecName = audioCodecInfo.getName();
            // Source audio parameters replace the defaults so the track format matches later
            // segments; if a key is missing the exception is logged and the earlier values stay.
            if(audioSourcePath != null){
                MediaExtractor audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(audioSourcePath);
                MediaFormat format = audioExtractor.getTrackFormat(selectAudioTrack(audioExtractor));
                try {
                    audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    audioChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    audioBitrate = format.getInteger("bit-rate");
                } catch(RuntimeException e){
                    Log.e(LOG_TAG, "init get Audio format fail :" + e.getMessage());
                }
            }

            MediaFormat audioOutputFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
            audioOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
            audioOutputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            audioOutputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            audioEncoder = MediaCodec.createByCodecName(audioCodecName);
            audioEncoder.configure(audioOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
        }
        drainEncoders(videoEncoder, audioEncoder, muxer, inputSurface, outputSurface);
        return  true;
    }

    /**
     * Writes one still image as a video of durationUs to its own muxer. The local muxer hides the
     * field, but muxerStarted and videoTrackIndex are the shared fields. Frames are stamped n /
     * frameRate, and the frame at or past durationUs is the last: 30 fps over 1,000,000 gives
     * frames 0 to 30, 31 in all. The muxer starts when the format arrives and is released at the
     * end.
     */
    public boolean encodeImageToVideo(String bitmapFilePath, String outputVideoFile, long durationUs,
               final String tag, final VideoProjectManager.ProgressListener listener
     ) throws IOException {
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(outputVideoFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (muxer == null) return false;
        running = true;
        Bitmap srcBitmap = BitmapFactory.decodeFile(bitmapFilePath);
        MediaCodecInfo mediaCodecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        String videoCodecName = mediaCodecInfo.getName();
        MediaCodec videoEncoder = MediaCodec.createByCodecName(videoCodecName);
        MediaFormat videoOutputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoOutputFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        videoEncoder.configure(videoOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        InputSurface inputSurface = new InputSurface(videoEncoder.createInputSurface());
        inputSurface.makeCurrent();

        RenderTarget outputSurface = new RenderTarget();
        String fragmentShader = "" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;" +
                "void main() {\n" +
                "  gl_FragColor =texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
        // Layer 0 holds the image and is drawn again for every frame.
        outputSurface.configureRenderer(0, GLES20.GL_TEXTURE_2D, fragmentShader);
        outputSurface.loadBitmap(0, srcBitmap);

        videoEncoder.start();

        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
        MediaCodec.BufferInfo videoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat encoderOutputMediaFormat = null;
        boolean outputDone = false;
        boolean videoInputDone = false;
        int frameCount = 0;
        while (!outputDone && running) {
            // Render the frame
            long outputTimeUs;
            if(!videoInputDone) {
                // Rendering pauses after the format arrives until the muxer has started, which
                // happens in the same pass as the format change.
                if (encoderOutputMediaFormat == null || muxerStarted) {
                    outputTimeUs = (long) (frameCount / frameRate * 1000_000);
                    outputSurface.drawScaled(true);
                    inputSurface.setPresentationTime(outputTimeUs * 1000);
                    inputSurface.swapBuffers();
                    if (outputTimeUs >= durationUs) {
                        videoEncoder.signalEndOfInputStream();
                        videoInputDone = true;
                    }
                    frameCount++;
                }
            }
            if (encoderOutputMediaFormat == null || muxerStarted) {
                int encoderOutputBufIndex = videoEncoder.dequeueOutputBuffer(videoEncoderOutputBufferInfo, 10000);
                if (encoderOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = videoEncoder.getOutputBuffers();
                } else if (encoderOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (videoTrackIndex < 0) {
                        encoderOutputMediaFormat = videoEncoder.getOutputFormat();
                        // The track is added and the muxer started only when videoTrackIndex is
                        // still -1.
                        if(encodeVideo) videoTrackIndex = muxer.addTrack(encoderOutputMediaFormat);
                        muxer.start();
                        this.muxerStarted = true;
                    }
                } else {
                    ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderOutputBufIndex];
                    if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        videoEncoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                    } else {
                        if(videoEncoderOutputBufferInfo.size != 0) muxer.writeSampleData(videoTrackIndex, encoderOutputBuffer, videoEncoderOutputBufferInfo);
                        outputDone = (videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        videoEncoder.releaseOutputBuffer(encoderOutputBufIndex, false);
                    }
                }
                // Percent of durationUs from the last encoder output time.
                final float progress = ((float) videoEncoderOutputBufferInfo.presentationTimeUs / durationUs) * 100f;
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        VideoProjectManager.ProgressListener l = listener;
                        if (l != null) {
                            l.onProgress(tag, progress);
                        }
                    }
                });
            }
        }
        muxer.stop();
        muxer.release();
        // Reset so a later call sees an unstarted muxer again.
        muxerStarted = false;
        outputSurface.release();
        inputSurface.release();
        videoEncoder.release();
        return true;
    }

    /**
     * Microseconds from setSources; 0 until a duration has been read.
     */
    public long getDuration() {
        return durationUs;
    }

    /**
     * Uses the same height buckets and bitrates as setQualityForHeight but keeps the caller's
     * width; note the order is height then width. setVideoSize still rounds and caps the result.
     */
    public void setResolution(int targetHeight, int targetWidth) {
        FileUtils.getSdkVersion();
        float herzCorrection = (float) (targetHeight / 1080.0);
        if (targetHeight >= 1080) {
            bitrate = 8000_000;
        }
        else if (targetHeight >= 720) {
            bitrate = 4000_000;
        }
        else if (targetHeight >= 480) {
            bitrate = 2000_000;
        }
        else if (targetHeight >= 320) {
            bitrate = (int) (1000_000);
        }
        else {
            bitrate = (int) (8000_000 * herzCorrection);
        }
        setVideoSize(targetWidth, targetHeight);
    }

    /**
     * Read when the view size is set in transcodeVideoWithEffects.
     */
    public void setRawSize(int width, int height) {
        rawHeight = height;
        rawWidth = width;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * setSources overwrites this when the source carries a rotation, so call this afterwards to
     * override it.
     */
    public void setOrientationHint(int orientationHint) {
        this.orientationHint = orientationHint;
    }

    /**
     * Stores both paths. If inputPath is a regular file, it reads the duration, sets trimEndUs to
     * it, and takes the rotation as orientationHint. Other paths leave these fields unchanged.
     */
    public void setSources(String inputPath, String audioSourcePath) throws IOException {
        this.inputPath = inputPath;
        this.audioSourcePath = audioSourcePath;

        File file = new File(inputPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (file.isFile()) {
            retriever.setDataSource(file.getAbsolutePath());
            String dura = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            retriever.release();

            if(rotation != null) orientationHint = Integer.valueOf(rotation);
            if (dura != null) {
                // The metadata duration is in milliseconds: "8000" gives 8 s, which becomes
                // 8,000,000 us.
                durationUs = (long)((Float.valueOf(dura)/1000) * 1000_000);
                trimEndUs = durationUs;
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the original exception is thrown unchanged; T is inferred
        // as RuntimeException at call sites, which need no throws clause and can write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
