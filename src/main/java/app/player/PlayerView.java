/*
 * Plays a project's video together with an optional separate audio track and shows the current and
 * total time. The inflated layout supplies the seek bar, time labels and play button, and
 * setVideoObject places a VideoPlayerView underneath them. Callbacks from the video view are
 * posted to the main thread, where they update the labels, tell the outside listener and pause the
 * audio. When otherAudio is set, a MediaPlayer built from audioFilePath is seeked from video time
 * or seek bar progress, scaled by the project speed, so setVideoObject must come before any play
 * or seek.
 */
package app.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.media.Project;
import com.zaldarix.R;

import java.io.IOException;

public class PlayerView extends FrameLayout {
	private VideoPlayerView videoView;
	private SeekBar seekBar;
	private PlaybackListener listener;
	private MediaPlayer mediaPlayer;
	private String audioFilePath;
	/**
	 * When false, the sync and seek helpers leave the MediaPlayer alone, so only the video's own
	 * sound is heard.
	 */
	private boolean otherAudio = false;
	private Project videoObject;

	private Handler handler;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	public interface PlaybackListener {
		void onTimeChanged(String currentTime, String totalTime, Long currentPosition);
	}

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.player_editor_layout, this);
		// A Handler on the main looper makes the posted callbacks run on the UI thread, whatever
		// thread the video view calls from.
		handler = new Handler(context.getMainLooper());
		seekBar = (SeekBar) findViewById(R.id.seek_bar_player);
		currentTimeView = (TextView) findViewById(R.id.tv_current_time_player);
		totalTimeView = (TextView) findViewById(R.id.tv_total_time_player);
		playButton = (ImageButton) findViewById(R.id.play_button_player);
		videoView = new VideoPlayerView(context, attrs);
		videoView.setSeekBar(seekBar);
		// -1 is MATCH_PARENT for both width and height.
		videoView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		videoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap only pauses; playback resumes through the play button, which is shown
				// again here.
				if (videoView.isPlaying()) {
					videoView.pause();
					pauseAudio();
					playButton.setVisibility(View.VISIBLE);

				}
			}
		});
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playAudio();
			}
		});

		videoView.setOnFrameChangeListener(new VideoPlayerView.OnFrameChangeListener() {
			@Override
			public void onTimeChanged(final String currentTime, final String totalTime, final Long millis) {
				postOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onTimeChanged(currentTime, totalTime, millis);
						}

						// After setSeekBar the field is null and the labels are hidden, so this
						// check skips updating them.
						if (seekBar != null) {
							currentTimeView.setText(currentTime);
							totalTimeView.setText(totalTime);
						}
					}
				});


			}

			@Override
			public void onPlaybackPaused() {
				postOnMainThread(new Runnable() {
					@Override
					public void run() {
						pauseAudio();
						playButton.setVisibility(View.VISIBLE);

					}
				});
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Changes not made by the user are ignored, so only drags move the audio position.
				if (fromUser) {
					seekAudioToProgress(progress);
				}

			}

		});
	}

	private void syncAudioPosition() {
		if (mediaPlayer != null && otherAudio) {
			// Video time is divided by speed to get audio time: at 10000 ms and speed 2 the audio
			// seeks to 5000 ms.
			long millis = (long) (getCurrentTime() / videoObject.getSpeed());
			mediaPlayer.seekTo((int) (millis));
			mediaPlayer.start();
		}
	}

	private void postOnMainThread(Runnable runnable) {
		handler.post(runnable);
	}

	private void seekAudioToProgress(int progress) {
		if (mediaPlayer != null && otherAudio) {
			// progress is in frames: milliseconds from the frame rate, then scaled by the speed
			long millis = (long) (progress * 1000L / videoObject.frameRate / videoObject.getSpeed());
			mediaPlayer.seekTo((int) millis);
		}
	}

	private void pauseAudio() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public long getCurrentTime() {
		return videoView.getCurrentTime();
	}

	public long getTotalTime() {

		return videoView.getTotalTime();
	}

	public void setWatermarkEnabled(boolean watermark) {
		if (videoView != null) {
			videoView.setupWartMark(watermark);
		}
	}

	public void stop() {
		videoView.pausePlayback();
	}

	public void resume() {
		videoView.onStop();
		if (mediaPlayer == null) {
			setAudioFilePath(audioFilePath);
		}

	}

	public void playAudio() {
		videoView.startPlayback();
		playButton.setVisibility(View.GONE);
		if (otherAudio) {
			// mediaPlayer is null after release(), so it is rebuilt from the stored path before
			// syncing.
			if (mediaPlayer == null) {
				setAudioFilePath(audioFilePath);
			}
			syncAudioPosition();
		}
	}

	public void pause() {
		videoView.pause();
	}

	/**
	 * After this, playAudio or resume can rebuild the audio player from audioFilePath.
	 */
	public void release() {
		videoView.pause();
		videoView.stopCodec();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Frees any previous player and always creates a new one; with a null path it gets no data
	 * source, and an IOException from setDataSource or prepare is only printed.
	 */
	public void setAudioFilePath(final String audioFilePath) {
		this.audioFilePath = audioFilePath;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		if (audioFilePath != null) {
			try {
				mediaPlayer.setDataSource(audioFilePath);
				mediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void setHasAudio(boolean hasAudio) {
		videoView.setHasAudio(hasAudio);
	}


	public void setIsOtherAudio(boolean otherAudio) {
		this.otherAudio = otherAudio;
	}

	public void setOnZaldarixPlayerListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void setReverse(boolean reverseVideo) {
		videoView.setReverse(reverseVideo);
	}

	/**
	 * Hides this view's own bar and labels and passes the outside bar to the video view; nulling
	 * the field stops the time callback from writing to the hidden labels.
	 */
	public void setSeekBar(SeekBar seekBar) {
		this.seekBar.setVisibility(View.GONE);
		this.seekBar = null;
		currentTimeView.setVisibility(View.GONE);
		totalTimeView.setVisibility(View.GONE);
		videoView.setSeekBar(seekBar);
	}

	public void setSeekModeToKey(boolean seekModeToKey) {
		if (videoView != null) {
			videoView.setSeekModeToKey(seekModeToKey);
		}
	}

	public void setTemplateVideoFile(String templateVideoFile) {
		videoView.setTemplateVideoFile(templateVideoFile);
	}

	/**
	 * The view is detached first because adding a view that already has a parent throws; index 0
	 * keeps it below the inflated controls.
	 */
	public void setVideoObject(Project videoObject) {
		this.videoObject = videoObject;
		videoView.setVideoObject(videoObject);
		if (videoView.getParent() != null) {
			removeView(videoView);
		}
		addView(videoView, 0);
	}

	public void redraw() {
		videoView.restart();
	}

	public void refresh(boolean b) {
		videoView.pause();
		videoView.setDuration(b);
	}
}
