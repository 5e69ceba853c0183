/*
 * Plays a one-second generated mp3 through Mp3AudioPlayer and counts the PCM samples it hands to
 * AudioTrack through a custom Robolectric shadow, checking the whole clip is decoded and written.
 */
package app.player;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import app.media.Project;
import testing.Ffmpeg;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mp3AudioPlayerTest.PcmCountingAudioTrack.class)
public class Mp3AudioPlayerTest {
    /**
     * Atomic because the player writes on another thread while the test polls; static because
     * Robolectric, not the test, creates the shadow.
     */
    public static final AtomicLong shorts = new AtomicLong();

    /** Counts the 16-bit samples written to any AudioTrack (the stock shadow drops short[] writes). */
    @Implements(AudioTrack.class)
    public static class PcmCountingAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            shorts.addAndGet(size);
            return size;
        }
    }

    @Test(timeout = 20000)
    public void playsTheClipAudioToItsEnd() throws Exception {
        File mp3 = Ffmpeg.mp3(RuntimeEnvironment.getApplication().getCacheDir(), "tone.mp3", 1.0);
        Project clip = new Project(mp3.getPath(), "tone", 64, 48);
        clip.setAudioFile(mp3);

        new Mp3AudioPlayer(clip).start2();

        // one second of 44.1 kHz stereo PCM, give or take the encoder's padding frames
        while (shorts.get() < 44100 * 2) {
            Thread.sleep(20);
        }
        // Extra time for writes after the threshold, so an overshoot beyond the tolerance would
        // show.
        Thread.sleep(300);
        // The tolerance is 6912 samples: three frames of 1152 samples on each of two channels.
        assertEquals(44100 * 2, shorts.get(), 3 * 1152 * 2);
    }
}
