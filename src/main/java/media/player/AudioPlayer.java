/*
 * Wraps one MediaPlayer and tracks whether it is stopped. The order is setDataSource, then
 * prepare, then start; after stop or a new source, prepare is needed again.
 */
package media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.IOException;

/**
 * Plays the sound of the video the player shows, at the player's speed.
 */
public class AudioPlayer {
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private ProgressListener listener;
    private float playbackRate = 1f;
    private boolean rateApplied = false;
    private boolean stopped = true;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String path) throws IOException {
        // Reset lets a new source be set from any state.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(path);
        stopped = true;
    }

    public void setPlaybackRate(float rate) {
        playbackRate = rate;
    }

    public void prepare() throws IOException {
        mediaPlayer.prepare();
        stopped = false;
    }

    /** MediaPlayer needs preparing again after stop; this tells the player so. */
    public boolean isStopped() {
        return stopped;
    }

    public void seekTo(long positionUs) {
        // Converts microseconds to milliseconds: 2,500,000 becomes 2500.
        mediaPlayer.seekTo((int) (positionUs / 1000));
    }

    public void start() {
        // Speed is set when it is not 1. After any earlier change it is also set at 1, so a return
        // to normal speed takes effect.
        if (playbackRate != 1f || rateApplied) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackRate));
            rateApplied = true;
        }
        mediaPlayer.start();
        if (listener != null) {
            listener.onStarted();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void stop() {
        mediaPlayer.stop();
        stopped = true;
    }

    public void release() {
        // The MediaPlayer cannot be used after this.
        mediaPlayer.release();
        stopped = true;
    }
}
