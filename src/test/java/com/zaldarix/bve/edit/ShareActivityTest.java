/*
 * Runs the share screen's export on a project set up in the shared managers: a 4.5-second clip
 * with embedded audio, 5 frames trimmed at the start and 10 at the end, and speed 2. It waits for
 * the screen's message, reads the exported file's path from the message's second line, and checks
 * that the file sits in the folder new videos go to, that the trimmed sound at double speed lasts
 * the expected time and that the video runs two seconds longer. Tapping share must start an
 * activity whose inner intent streams that file.
 */
package com.zaldarix.bve.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.media.StorageManager;
import app.media.VideoProjectManager;
import app.project.AudioSource;
import com.zaldarix.bve.R;
import testing.Ffmpeg;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * A 60-second limit, since the wait loop for the message has none of its own.
     */
    @Test(timeout = 60000)
    public void exportWritesTheTrimmedSpedUpVideoAndSharesIt() throws Exception {
        StorageManager storage = StorageManager.getInstance();
        File clip = Ffmpeg.video(new File(storage.getTempPath()), "clip.mp4", 4.5);
        VideoProjectManager vpm = VideoProjectManager.getInstance();
        vpm.project.clear();
        vpm.loadClip(clip.getPath(), 0);
        String id = storage.nextProjectName();
        vpm.project.setProjectId(id);
        storage.createProjectFolder(id);
        vpm.markRunning();
        vpm.mixAudio(clip.getPath(), storage.getAudioPath(id), 2, 1, null);
        vpm.project.setAudioMode(AudioSource.AudioMode.EMBEDED_AUDIO);
        // trimmed as the Trim page does it
        vpm.setLeadingTrim(5);
        vpm.setTrailingTrim(10);
        vpm.project.setSpeed(2f, 0);
        // Expected length in seconds: the trimmed duration in microseconds halved for speed 2;
        // 3,000,000 microseconds becomes 1.5 s.
        double seconds = vpm.getCurrentClip().getTrimmedDuration() / 2 / 1e6;

        Activity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        TextView message = share.findViewById(R.id.share_message);
        // The message stays empty until the export ends, so the looper is idled in 100 ms steps
        // until text appears.
        while (message.getText().length() == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertTrue(message.getText().toString(), ((Button) share.findViewById(R.id.share_button)).isEnabled());
        // The message's second line holds the exported file's path.
        File video = new File(message.getText().toString().split("\n")[1]);
        // Only the folders are compared, since the new file's name is not known ahead.
        assertEquals(new File(storage.createVideoFileName()).getParentFile(), video.getParentFile());
        assertEquals(seconds, Ffmpeg.duration(new File(storage.getTempPath(), "temp_trim_speed.mp3")), 0.1);
        // the export ends in a two-second fade-out
        assertEquals(seconds + 2, Double.parseDouble(new String(Ffmpeg.run("ffprobe", "-v", "error", "-select_streams", "v",
                "-show_entries", "stream=duration", "-of", "csv=p=0", video.getPath())).trim()), 0.25);
        share.findViewById(R.id.share_button).performClick();
        // The started activity carries the share intent as EXTRA_INTENT, as a chooser does.
        Intent sent = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
