package app.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import decoder.Mp3Decoder;
import app.media.Project;
import com.axelby.mp3decoders.MPG123;

public class Mp3AudioPlayer implements AudioTrack.OnPlaybackPositionUpdateListener, Runnable {


	private AudioTrack audioTrack = null;
	private Mp3Decoder decoder;
	int sampleRate;
	int channelCount;
	private float seek = -1;
	private Project source;
	private volatile boolean playing = false;

	public Mp3AudioPlayer(Project source) {
		this.source = source;
	}


	@Override
	public void run() {
		decodeLoop();
	}

	private void decodeLoop() {
		try {
			try {
				// Opening the decoder here keeps file access off the caller's thread; run only
				// through start2 so playing is true, otherwise the loop below exits at once.
				decoder = new MPG123(source.getAudioFilePath());
				sampleRate = decoder.getSampleRate();
				channelCount = decoder.getChannelCount();

				// wait for the decoder to find the format
				while (sampleRate == 0) {
					Thread.sleep(50);
					sampleRate = decoder.getSampleRate();
					channelCount = decoder.getChannelCount();
				}

				if (audioTrack == null) {
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
					                            AudioFormat.ENCODING_PCM_16BIT, sampleRate * 2, AudioTrack.MODE_STREAM);
					audioTrack.setPositionNotificationPeriod(decoder.getSampleRate());
					audioTrack.setPlaybackPositionUpdateListener(this);
					// Playback rate is the sample rate scaled by the project speed, e.g. 44100 *
					// 1.5 = 66150 Hz.
					audioTrack.setPlaybackRate((int) (sampleRate * source.getSpeed()));
				}
				audioTrack.play();

				short[] output = new short[5000];

				while (playing) {
					synchronized (this) {
					if (!playing)
						break;
					// seek if requested
					if (seek >= 0) {
						applySeek(seek);
						seek = -1;
					}

					// wait if stopped
					if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
						Thread.sleep(50);
						continue;
					}

					// read data into small buffer
					int read = decoder.read(output);

					// busy wait for a frame
					if (read == -1 && !decoder.isEndOfStream()) {
						Thread.sleep(50);
						continue;
					}

					// we're at the end
					if (read == 0 || (read == -1 && decoder.isEndOfStream()))
						break;

					// write to audiotrack
					if (read > 0)
						audioTrack.write(output, 0, read);
					}
				}
			} catch (InterruptedException e) {
				Log.e("mp3decoders", "InterruptedException", e);
			} catch (Exception e) {
				Log.e("mp3decoders", "Exception", e);
				// this path releases the track and decoder before returning
				releaseResources();
				return;
			}
		} catch (Throwable t) {
			releaseResources();
			throw t;
		}
		releaseResources();
	}

	private void applySeek(float seek) {
		// The track is rebuilt rather than reused so samples queued before the seek are dropped
		// and the playback rate is reapplied.
		audioTrack.pause();
		audioTrack.flush();
		audioTrack.release();
		audioTrack = null;
		decoder.seek(seek);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
		                            AudioFormat.ENCODING_PCM_16BIT, sampleRate * 2, AudioTrack.MODE_STREAM);
		audioTrack.setPositionNotificationPeriod(sampleRate);
		audioTrack.setPlaybackPositionUpdateListener(this);
		audioTrack.setPlaybackRate((int) (sampleRate * source.getSpeed()));
		audioTrack.play();
	}

	private synchronized void releaseResources() {
		if (audioTrack != null) {

			try {
				audioTrack.stop();
				// Waits for the head position to reach 0 after stop, which blocks until the track
				// has drained, at most a second (more than the track's buffer holds).
				for (int i = 0; i < 100 && audioTrack.getPlaybackHeadPosition() != 0; i++)
					Thread.sleep(10);
			} catch (InterruptedException e) {
				Log.e("mp3decoders", "waitAndCloseTrack InterruptedException", e);
			} catch (Exception e) {
				Log.e("mp3decoders", "waitAndCloseTrack Exception", e);
			}

			audioTrack.release();
			audioTrack = null;
		}

		if (decoder != null) {
			decoder.close();
			decoder = null;
		}
	}

	@Override
	public void onMarkerReached(AudioTrack track) {

	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {

	}

	/**
	 * Sets playing before the thread starts so the decode loop's condition is true on entry.
	 */
	public void start2() {
		playing = true;
		new Thread(this).start();
	}

	public void seek(float position) {
		seek = position;

	}

	public void stop() {

		// Cleared before the lock is taken, so the decode loop exits at its next check instead of
		// holding the lock, and touches no track or decoder nulled here.
		playing = false;

		synchronized (this) {
		// Only a playing track is released here; a paused track stays for the decode thread to
		// release.
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			try {
				audioTrack.pause();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			audioTrack.flush();
			audioTrack.release();
			audioTrack = null;
		}
		if (decoder != null) {
			decoder.close();
			decoder = null;
		}
		}

	}

}
