package com.zaldarix.bve.edit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.zaldarix.bve.R;
import testing.Ffmpeg;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Test(timeout = 30000)
    public void exportThatCannotEncodeShowsItsError() throws Exception {
        File clip = Ffmpeg.video(new File(StorageManager.getInstance().getTempPath()), "clip.mp4", 2);
        VideoProjectManager vpm = VideoProjectManager.getInstance();
        vpm.project.clear();
        vpm.loadClip(clip.getPath(), 0);

        Activity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        TextView message = share.findViewById(R.id.share_message);
        while (message.getText().length() == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertTrue(message.getText().toString(), message.getText().toString().contains("video/avc"));
        assertTrue(!((Button) share.findViewById(R.id.share_button)).isEnabled());
    }
}
