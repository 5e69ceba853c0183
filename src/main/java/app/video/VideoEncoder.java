package app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import audio.resample.Resampler;
import app.media.VideoProjectManager;
import app.util.FileNameUtil;
import video.RenderTarget;

/** Encodes bitmaps and audio into a video file through a MediaMuxer. */
public class VideoEncoder {

	private static final long TIMEOUT_USEC = 10000L;

	// encoder / muxer state
	private static final String TAG = "b";
	MediaMuxer mediaMuxer;
	MediaCodec videoEncoder;
	MediaCodec audioEncoder;
	RenderTarget renderer;
	InputSurface eglSurface;
	private Surface inputSurface;

	// video config
	private int bitRate = 8000000; // 8Mbps
	private float frameRate = 30;
	private int iFrameInterval = 1;
	private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

	// audio config
	private String audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
	private int audioBitRate = 0x10000;
	private int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

	// audio recording
	private int inputSampleRate = 44100;
	private int sampleRate = 44100;
	private float speed = 1.0f;
	private int bitsPerSample = 16;
	private int channelCount = 2;

	// input properties
	private long videoPtsUs = 0;
	private long audioPtsUs = 0;
	private float scale = 1.0f;

	private long lastPtsUs = 0;
	private long startPtsUs = 0;

	// output properties
	private Context context;
	private int width = -1;
	private int height = -1;
	private int orientationHint = 0;
	private boolean videoEnabled;
	private boolean audioEnabled;

	private String outputPath;
	private String outputDir;
	boolean repeatOutput = false;
	boolean savePictures = false;

	// loop vars
	int videoTrackIndex = -1;
	int audioTrackIndex = -1;
	ByteBuffer pendingBuffer = null;
	MediaCodec.BufferInfo bufferInfo = null;
	MediaFormat outputFormat = null;
	private boolean stopped = false;
	private boolean awaitingFrame = false;
	int frameCount = 0;
	Resampler stretcher = new Resampler(false, .25D, 4);
	long nextAudioPtsUs = 0;
	long lastAudioPtsUs = 0;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Instantiates a new video encoder.
	 *
	 * @param context
	 *            the context
	 * @param videoEnabled
	 *            the video enabled
	 * @param audioEnabled
	 *            the audio enabled
	 */
	public VideoEncoder(Context context, boolean videoEnabled, boolean audioEnabled) {
		this.context = context;
		this.videoEnabled = videoEnabled;
		this.audioEnabled = audioEnabled;
	}

	/**
	 * Resample.
	 *
	 * @param buffer
	 *            the buffer
	 * @param size
	 *            the size
	 * @return the byte buffer
	 */
	private ByteBuffer resample(ByteBuffer buffer, int size) {
		// A negative size or a speed of 1 returns the input unchanged, without reading it.
		if (size < 0 || speed == 1) {
			return buffer;
		}
		byte[] bytes = new byte[size];
		buffer.get(bytes);
		float[] floats = bytesToFloats(bytes);
		// resample
		float[] resampled = new float[(int) ((float) floats.length * speed)];
		stretcher.resampleArrays(speed, floats, 0, floats.length, false, resampled, 0,
				resampled.length);
		short[] shorts = floatsToShorts(resampled);

		// encode
		ByteBuffer dest = ByteBuffer.wrap(new byte[shorts.length * 2]).order(
				ByteOrder.LITTLE_ENDIAN);
		ShortBuffer sb = dest.asShortBuffer();
		sb.put(shorts);
		return dest;
	}

	/**
	 * Bytes to floats.
	 *
	 * @param bytes
	 *            the bytes
	 * @return the float[]
	 */
	public static float[] bytesToFloats(byte[] bytes) {
		ShortBuffer sb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
				.asShortBuffer();
		final int sz = sb.capacity();
		float[] floats = new float[sz];
		short[] shorts = new short[sz];
		sb.get(shorts);
		for (int i = 0; i < sz; ++i) {
			// Dividing by 32768 maps -32768..32767 to about -1.0..1.0; 16384 becomes 0.5.
			floats[i] = shorts[i] == 0 ? shorts[i] : (float) shorts[i]  / 32768.0F;
		}
		return floats;
	}

	/**
	 * Floats to shorts.
	 *
	 * @param floats
	 *            the floats
	 * @return the short[]
	 */
	public static short[] floatsToShorts(float[] floats) {
		short[] shorts = new short[floats.length];
		for (int i = 0; i < floats.length; ++i) {
			// A value of 1.0 gives 32768, which does not fit a short and wraps on the cast.
			shorts[i] = (short) (floats[i] * 32768.0F);
		}
		return shorts;
	}

	/**
	 * Sets up the audio encoder.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void setupAudioEncoder() throws IOException {
		if (!audioEnabled) {
			return;
		}
		MediaCodecInfo info = findEncoder(audioMimeType);
		if (info == null) {
			Log.e(TAG, "Unable to find an appropriate codec for " + audioMimeType);
		}
		String codecInfoName = info.getName();
		MediaFormat format = MediaFormat.createAudioFormat(audioMimeType, sampleRate,
				channelCount);
		format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
		// Each audio input buffer holding up to this many bytes is requested from the codec.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 88700);

		audioEncoder = MediaCodec.createByCodecName(codecInfoName);
		audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/**
	 * Sets up the video encoder.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void setupVideoEncoder() throws IOException {
		videoEncoder = null;
		renderer = null;
		eglSurface = null;
		MediaCodecInfo info = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
		String codecInfoName = info.getName();
		videoEncoder = MediaCodec.createByCodecName(codecInfoName);

		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
				width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

		videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		inputSurface = videoEncoder.createInputSurface();
	}

	/**
	 * Release audio encoder.
	 */
	private void releaseAudioEncoder() {
		if (audioEncoder != null) {
			audioEncoder.stop();
			audioEncoder.release();
			audioEncoder = null;
		}
	}

	/**
	 * Release encoders.
	 */
	private void releaseEncoders() {
		if (videoEncoder != null) {
			videoEncoder.stop();
			videoEncoder.release();
			videoEncoder = null;
		}
		if (renderer != null) {
			renderer.release();
		}
		if (eglSurface != null) {
			eglSurface.release();
		}
	}

	/**
	 * Post to main.
	 *
	 * @param runnable
	 *            the runnable
	 */
	private void postToMain(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/**
	 * Find encoder.
	 *
	 * @param mimeType
	 *            the mime type
	 * @return the media codec info
	 */
	public static MediaCodecInfo findEncoder(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; ++i) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Drain encoders.
	 *
	 * @param encoder
	 *            the encoder
	 * @param audioEncoder
	 *            the audio encoder
	 * @param muxer
	 *            the muxer
	 * @param eglSurface
	 *            the egl surface
	 * @param renderer
	 *            the renderer
	 */
	private void drainEncoders(MediaCodec encoder, MediaCodec audioEncoder,
			MediaMuxer muxer, InputSurface eglSurface,
			RenderTarget renderer) {

		ByteBuffer[] audioInBuffers = null;
		MediaCodec.BufferInfo audioBufferInfo = null;
		MediaFormat audioOutputFormat = null;
		ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		long presentationTimeUs = 0;
		// Empty frames are fed at 1 second steps until the encoder reports its output format,
		// which startMuxer needs to add the video track.
		while (outputFormat == null && videoEnabled) {
			if (outputFormat == null) {
				// generate new input
				renderer.drawFlipped(false);
				eglSurface.setPresentationTime(presentationTimeUs * 1000);
				presentationTimeUs += 1000000L;
				eglSurface.swapBuffers();
			}

			if (outputFormat == null) {

				int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
				if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// not expected for an encoder
					encoderOutputBuffers = encoder.getOutputBuffers();
				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// should happen before receiving buffers, and should only happen once
					if (videoTrackIndex >= 0) {
						continue;
					}
					outputFormat = encoder.getOutputFormat();
				} else {
					ByteBuffer encodedBuffer = encoderOutputBuffers[encoderStatus];
					// Output made only to reach the format change is released, not written.
					encoder.releaseOutputBuffer(encoderStatus, false);

				}
			}
		}

		if (audioEnabled) {
			audioInBuffers = audioEncoder.getInputBuffers();
			audioBufferInfo = new MediaCodec.BufferInfo();
		}
		// Zero-filled input is queued until the audio format arrives and its track is added to the
		// muxer, which must happen before the muxer starts.
		while (audioTrackIndex < 0 && audioEnabled) {
			int inputIndex = audioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
			if (inputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
				ByteBuffer buffer = audioInBuffers[inputIndex];
				int len = buffer.limit();
				if (len >= 0) {
					buffer.position(0);
					buffer.put(ByteBuffer.allocate(len));
					audioEncoder.queueInputBuffer(inputIndex, 0, len, 0, 0);
				}
			}
			if (audioOutputFormat == null) {
				int outputIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_USEC);
				if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
				} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// not expected for an encoder
					audioEncoder.getOutputBuffers();
				} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// should happen before receiving buffers, and should only happen once
					if (audioTrackIndex >= 0) {
						continue;
					}
					audioOutputFormat = audioEncoder.getOutputFormat();
					if (audioEnabled) {
						audioTrackIndex = muxer.addTrack(audioOutputFormat);
					}
				} else {
					int size = audioBufferInfo.size;

					audioEncoder.releaseOutputBuffer(outputIndex, false);

				}
			}
		}

	}

	/**
	 * Start.
	 */
	public void start() {
		if (videoEncoder != null) {
			videoEncoder.start();
		}
		if (audioEncoder != null) {
			audioEncoder.start();
		}
		// Cleared so drainEncoders fetches a fresh video output format.
		outputFormat = null;
		videoTrackIndex = -1;
		// drain remaining output
		drainEncoders(videoEncoder, audioEncoder, mediaMuxer, eglSurface,
				renderer);
		try {
			// flush all frames
			flushEncoders();
		} catch (Exception e) {
			e.printStackTrace();
			// restart
			try {
				restart();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// reset all state
		frameCount = 0;
		awaitingFrame = false;
		nextAudioPtsUs = 0;
		lastAudioPtsUs = 0;
		// The muxer starts only after both formats are known, because tracks cannot be added once
		// it is running.
		startMuxer();
		// The encoders used for probing are replaced, so real frames start from timestamp zero.
		releaseEncoders();

		try {
			setupVideoEncoder();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setupRenderer();
		if (videoEncoder != null) {
			videoEncoder.start();
		}
	}

	/**
	 * Stop.
	 */
	public void stop() {

		awaitingFrame = false;

		if (videoEncoder != null) {
			videoEncoder.stop();
			videoEncoder.release();
			videoEncoder = null;
		}
		if (audioEncoder != null) {
			audioEncoder.stop();
			audioEncoder.release();
			audioEncoder = null;
		}
		stopMuxer();
	}

	/**
	 * Stop muxer.
	 */
	public void stopMuxer() {
		if (mediaMuxer != null) {
			mediaMuxer.stop();
			mediaMuxer.release();
			mediaMuxer = null;
		}
	}

	/**
	 * Write audio.
	 *
	 * @param audioBuffer
	 *            the audio buffer
	 * @param bufferSize
	 *            the buffer size
	 * @param endOfStream
	 *            the end of stream
	 * @param listener
	 *            the listener
	 * @param path
	 *            the path
	 * @param progressListener
	 *            the progress listener
	 */
	public void writeAudio(ByteBuffer audioBuffer, int bufferSize, boolean endOfStream,
			final VideoProjectManager.ProjectListener listener, final String path,
			final VideoProjectManager.ProgressListener progressListener) {
		if (!audioEnabled) {
			return;
		}
		MediaCodec audioEncoder = this.audioEncoder;
		ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();
		ByteBuffer[] outputBuffers = audioEncoder.getOutputBuffers();
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		ByteBuffer buffer = resample(audioBuffer, bufferSize);
		int len = buffer == audioBuffer ? bufferSize : buffer.array().length;

		// the input is offered only on the first pass, later passes only drain output
		boolean inputQueued = false;
		MediaFormat outputFormat = null;
		while (true) {
			if (!inputQueued) {
				int inputIndex = audioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
				if (inputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
					ByteBuffer dstBuf = inputBuffers[inputIndex];
					if (endOfStream) {
						// end of stream
						if (len > 0) {
							dstBuf.put(buffer);
						}
						audioEncoder.queueInputBuffer(inputIndex, 0, Math.max(len, 0), nextAudioPtsUs,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else if (len >= 0) {
						// queue audio buffer
						dstBuf.put(buffer);
						audioEncoder.queueInputBuffer(inputIndex, 0, len, nextAudioPtsUs, 0);
					}
					// len / 2 counts 16-bit samples across all channels, divided by the channel
					// count to give time steps; with 4096 bytes of stereo at 44100 Hz it is about
					// 23220 microseconds.
					int frameBytes = Math.max(len, 0) / 2 / channelCount;
					nextAudioPtsUs += (float) frameBytes / (float) sampleRate * 1000000.0f;
				}
				inputQueued = true;
			}

			audioEncoder = this.audioEncoder;
			if (outputFormat == null || repeatOutput) {
				int outputIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
				if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					break;
				} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outputBuffers = audioEncoder.getOutputBuffers();
				} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					outputFormat = audioEncoder.getOutputFormat();
				} else {
					ByteBuffer encodedBuffer = outputBuffers[outputIndex];

					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						audioEncoder.releaseOutputBuffer(outputIndex, false);
					} else {
						long presentationTimeUs = bufferInfo.presentationTimeUs;
						// The muxer expects rising timestamps, so a backward value is lifted to
						// the last one, and that is bumped by one.
						if (presentationTimeUs < lastAudioPtsUs) {
							presentationTimeUs = lastAudioPtsUs;
							bufferInfo.presentationTimeUs = presentationTimeUs;
							lastAudioPtsUs++;
						} else {
							lastAudioPtsUs = presentationTimeUs;
						}
						if (bufferInfo.size != 0) {
							mediaMuxer.writeSampleData(audioTrackIndex, encodedBuffer, bufferInfo);
						}
						audioEncoder.releaseOutputBuffer(outputIndex, false);
						// Output is drained until the encoder has caught up with the queued input.
						if (presentationTimeUs >= nextAudioPtsUs) {
							break;
						}
					}
				}
			}

			postToMain(new Runnable() {
				@Override
				public void run() {
					if (progressListener != null) {
						float cycleProgress = 0.0F;
						progressListener.onProgress(path, cycleProgress);
					}
				}
			});
		}

	}

	/**
	 * Write picture.
	 *
	 * @param bitmap
	 *            the bitmap
	 * @param listener
	 *            the listener
	 * @param path
	 *            the path
	 * @param progressListener
	 *            the progress listener
	 */
	public void writePicture(Bitmap bitmap, VideoProjectManager.ProjectListener listener,
			String path, VideoProjectManager.ProgressListener progressListener) {
		encodeFrame(bitmap, true, listener, path, progressListener);
	}

	/**
	 * Encode frame.
	 *
	 * @param bitmap
	 *            the bitmap
	 * @param endOfStream
	 *            the end of stream
	 * @param listener
	 *            the listener
	 * @param path
	 *            the path
	 * @param progressListener
	 *            the progress listener
	 */
	public void encodeFrame(Bitmap bitmap, boolean endOfStream,
			final VideoProjectManager.ProjectListener listener, final String path,
			final VideoProjectManager.ProgressListener progressListener) {

		if (savePictures) {
			File dir = new File(outputDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			try {
				FileOutputStream out = new FileOutputStream(outputDir + File.separator +
						"pic-" + frameCount + ".jpg");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cleared only once an encoded frame with data has been written to the muxer.
		awaitingFrame = true;

		ByteBuffer[] outputBuffers = videoEncoder.getOutputBuffers();
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// Frame timestamps come from frameCount; at 30 fps frame 45 is 1500000 microseconds.
		long presentationTimeUs = (long) (((float) frameCount) / frameRate * 1000000.0F);
		int pos = 0;

		renderer.loadBitmap(pos, bitmap);
		if (endOfStream) {
			renderer.drawFlipped(endOfStream);
		} else {
			renderer.drawFlipped(false);
		}

		// The EGL presentation time is in nanoseconds, hence the factor 1000.
		eglSurface.setPresentationTime(presentationTimeUs * 1000L);
		eglSurface.swapBuffers();

		frameCount++;

		while (awaitingFrame) {
			int outputIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
			if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet
				continue;
			} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				outputBuffers = videoEncoder.getOutputBuffers();
			} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// should happen before receiving buffers, and should only happen once
				videoEncoder.getOutputFormat();
				if (videoTrackIndex >= 0) {
					continue;
				}
				videoEncoder.getOutputFormat();
			} else {
				ByteBuffer encodedBuffer = outputBuffers[outputIndex];
				// Write the data to the output "file".
				if (bufferInfo.size != 0
						&& (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					// The first frame written is marked as a key frame.
					if (frameCount <= 1) {
						bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
					}
					mediaMuxer.writeSampleData(videoTrackIndex, encodedBuffer, bufferInfo);
					awaitingFrame = false;
				}

				videoEncoder.releaseOutputBuffer(outputIndex, false);

				if (listener != null) {
					postToMain(new Runnable() {
						@Override
						public void run() {
							listener.onProjectReady(null, null);
						}
					});
				}
			}
		}

	}

	/**
	 * Flush encoders.
	 */
	public void flushEncoders() {
		if (videoEncoder != null) {
			videoEncoder.flush();
		}
		if (audioEncoder != null) {
			audioEncoder.flush();
		}
	}

	/**
	 * Restart.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void restart() throws IOException {
		// The muxer is created before the encoders, so startMuxer can add tracks to it.
		releaseAll();
		createMuxer();
		stretcher = new Resampler(false, .25D, 4);
		setupVideoEncoder();

		setupAudioEncoder();
	}

	/**
	 * Sets up the renderer.
	 */
	public void setupRenderer() {
		if (!videoEnabled || videoEncoder == null || inputSurface == null) {
			return;
		}
		eglSurface = new InputSurface(inputSurface);
		eglSurface.makeCurrent();

		renderer = new RenderTarget();
		String fragment =
				"precision mediump float;\n" +
						"varying vec2 vTextureCoord;\n" +
						"uniform sampler2D sTexture;" +
						"void main() {\n" +
						"  gl_FragColor =" +
						"texture2D(sTexture, vTextureCoord);\n" +
						"}\n";
		renderer.configureRenderer(0, GLES20.GL_TEXTURE_2D, fragment);
	}

	/**
	 * Creates the muxer.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void createMuxer() throws IOException {
		mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/**
	 * Checks if is recording.
	 *
	 * @return true, if is recording
	 */
	public boolean isRecording() {
		return mediaMuxer != null;
	}

	/**
	 * Make current.
	 */
	public void makeCurrent() {
		if (eglSurface != null) {
			eglSurface.makeCurrent();
		}
	}

	/**
	 * Release all.
	 */
	public void releaseAll() {
		releaseEncoders();
		releaseAudioEncoder();
		if (mediaMuxer != null) {
			mediaMuxer.stop();
			mediaMuxer.release();
			mediaMuxer = null;
		}
	}

	/**
	 * Sets the sample rate.
	 *
	 * @param rate
	 *            the rate
	 * @param channels
	 *            the channels
	 */
	public void setSampleRate(int rate, int channels) {
		channelCount = channels;
		inputSampleRate = rate;

		// Ratio of output to input rate; 22050 Hz input gives 2.0, doubling the sample count.
		speed = (float) sampleRate / inputSampleRate;
	}

	/**
	 * Sets the output.
	 *
	 * @param outputPath
	 *            the output path
	 */
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
		outputDir = FileNameUtil.getDirectory(outputPath);
	}

	/**
	 * Sets the orientation.
	 *
	 * @param orientationHint
	 *            the orientation hint
	 */
	public void setOrientation(int orientationHint) {
		this.orientationHint = orientationHint;
	}

	/**
	 * Sets the frame rate.
	 *
	 * @param frameRate
	 *            the frame rate
	 */
	public void setFrameRate(float frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * Sets the size.
	 *
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Start muxer.
	 */
	public void startMuxer() {
		// Without a muxer nothing starts, and isRecording stays false.
		if (mediaMuxer != null) {
			mediaMuxer.setOrientationHint(orientationHint);
			if (videoEnabled) {
				videoTrackIndex = mediaMuxer.addTrack(outputFormat);
			}
			mediaMuxer.start();
		}
	}

}
