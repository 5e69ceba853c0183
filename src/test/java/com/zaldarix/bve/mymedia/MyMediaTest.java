/*
 * Robolectric tests for the media list, its per-type counts, deletion and the playback screen.
 * setUp writes one photo dated now, plus a video and a time-lapse dated three days earlier, into
 * the StorageManager folders. open() then starts MyMediaActivity and waits until its list holds
 * three items. Robolectric only records the detail and playback screens that the list asks for, so
 * the tests build them by hand from those intents. The video tests fix the clip length at 1000 ms
 * through ShadowMediaPlayer and read the playback screen's private player field.
 */
package com.zaldarix.bve.mymedia;

import static com.zaldarix.bve.Screens.click;
import static com.zaldarix.bve.Screens.confirm;
import static com.zaldarix.bve.Screens.jpeg;
import static com.zaldarix.bve.Screens.mp4;
import static com.zaldarix.bve.Screens.tagged;
import static com.zaldarix.bve.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.StorageManager;
import media.player.VideoPlayer;

import com.zaldarix.bve.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyMediaTest {
    /**
     * One day in milliseconds, 86,400,000, so that now - 3 * DAY (259,200,000 ms earlier) stays in
     * long arithmetic alongside the current time.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final StorageManager storage = StorageManager.getInstance();
    private File photo;
    private File video;
    private File timelapse;

    @Before
    public void setUp() throws Exception {
        testing.EmptyMediaStore.install();
        long now = System.currentTimeMillis();
        // The photo is the newest file, so it heads the newest day's group;
        // playbackShowsPhotoAndPlaysVideoToItsEnd relies on that when it taps the first item.
        photo = jpeg(new File(storage.getPhotosPath()), "photo.jpg", now);
        // The video and the time-lapse share a date three days back, which gives exactly two day
        // headers next to the photo's day.
        video = mp4(new File(storage.getVideosPath()), "video.mp4", now - 3 * DAY);
        timelapse = mp4(new File(storage.getTimeLapsesPath()), "lapse.mp4", now - 3 * DAY);
    }

    /**
     * setup() runs create, start and resume; the wait then holds until all three files from setUp
     * are listed, so every test starts from the full list.
     */
    private MyMediaActivity open() throws Exception {
        ActivityController<MyMediaActivity> controller = Robolectric.buildActivity(MyMediaActivity.class).setup();
        MyMediaActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.medias) != null
                && tagged(activity.findViewById(R.id.medias), Integer.class).size() == 3);
        return activity;
    }

    @Test
    public void listsMediaByDateAndByType() throws Exception {
        MyMediaActivity activity = open();
        View medias = activity.findViewById(R.id.medias);

        List<String> days = com.zaldarix.bve.Screens.texts(medias, R.id.date_header_text);
        assertEquals(2, days.size());
        // Headers compare as strings in descending order, so the newer day comes first.
        assertTrue(days.get(0).compareTo(days.get(1)) > 0);
        assertEquals(3, tagged(medias, Integer.class).size());

        // The grid segment swaps the day list for per-type counts; each type has one file from
        // setUp, so each count reads 1.
        activity.findViewById(R.id.grid_segment).performClick();
        waitFor(() -> activity.findViewById(R.id.mymedia_tvPhotoCount) != null);
        assertEquals("1", ((TextView) activity.findViewById(R.id.mymedia_tvPhotoCount)).getText().toString().trim());
        assertEquals("1", ((TextView) activity.findViewById(R.id.mymedia_tvVideoCount)).getText().toString().trim());
        assertEquals("1", ((TextView) activity.findViewById(R.id.mymedia_tvTimeLapseCount)).getText().toString().trim());

        click(activity, R.id.mymedia_Photo);
        // getNextStartedActivity returns the intent the click recorded; the detail screen is then
        // built from it, so it receives the same extras.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyMediaTypeDetailActivity.class.getName(), detail.getComponent().getClassName());
        MyMediaTypeDetailActivity photos = Robolectric.buildActivity(MyMediaTypeDetailActivity.class, detail).setup().get();
        waitFor(() -> tagged(photos.findViewById(R.id.medias), Integer.class).size() == 1);
        assertEquals(1, tagged(photos.findViewById(R.id.medias), Integer.class).size());
    }

    @Test
    public void deletesSelectedItems() throws Exception {
        MyMediaActivity activity = open();
        click(activity, R.id.grid_tab);
        // Clicking every listed item selects all three before the delete button and its
        // confirmation dialog.
        for (View item : tagged(activity.findViewById(R.id.medias), Integer.class)) {
            item.performClick();
        }
        click(activity, R.id.btn_delete);
        confirm(R.id.bt_confirm);

        // Deletion is checked on disk first, then the list is awaited until it is empty.
        assertFalse(photo.exists());
        assertFalse(video.exists());
        assertFalse(timelapse.exists());
        waitFor(() -> tagged(activity.findViewById(R.id.medias), Integer.class).isEmpty());
        assertTrue(tagged(activity.findViewById(R.id.medias), Integer.class).isEmpty());
    }

    @Test
    public void playbackShowsPhotoAndPlaysVideoToItsEnd() throws Exception {
        MyMediaActivity activity = open();
        View first = tagged(activity.findViewById(R.id.medias), Integer.class).get(0);
        first.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyMediaPlaybackActivity.class.getName(), intent.getComponent().getClassName());
        // The playback intent carries the tapped file's absolute path under FILE_PATH_KEY.
        assertEquals(photo.getAbsolutePath(), intent.getStringExtra("FILE_PATH_KEY"));

        MyMediaPlaybackActivity photoScreen = Robolectric.buildActivity(MyMediaPlaybackActivity.class, intent).setup().get();
        ImageView photoView = photoScreen.findViewById(R.id.photo_view);
        assertEquals(View.VISIBLE, photoView.getVisibility());
        assertNotNull(((BitmapDrawable) photoView.getDrawable()).getBitmap());

        // the phone's media player opens the video's sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The video screen is built from a hand-made intent instead of a tap, with the same keys
        // the list uses.
        Intent videoIntent = new Intent().putExtra("TYPE_KEY", 0).putExtra("FILE_PATH_KEY", video.getAbsolutePath());
        // The clock starts before setup, so the elapsed time covers preparing and playing the
        // whole clip.
        long start = System.currentTimeMillis();
        MyMediaPlaybackActivity videoScreen = Robolectric.buildActivity(MyMediaPlaybackActivity.class, videoIntent).setup().get();
        // The player is read by its field name "player", so renaming that field breaks this test.
        VideoPlayer player = ReflectionHelpers.getField(videoScreen, "player");
        waitFor(() -> !player.isPlaying());

        // the 1 s clip played at its pace, up to its last frame at 0.9 s, and stopped at its end
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertFalse(player.isPlaying());
        // After playback ends, the new_project control must be enabled.
        assertTrue(videoScreen.findViewById(R.id.new_project).isEnabled());
    }

    @Test
    public void leavingAPlayingVideoStopsItsPlayer() throws Exception {
        // The clip again lasts 1000 ms, long enough to still be playing across the pause and
        // resume below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent videoIntent = new Intent().putExtra("TYPE_KEY", 0).putExtra("FILE_PATH_KEY", video.getAbsolutePath());
        ActivityController<MyMediaPlaybackActivity> screen =
                Robolectric.buildActivity(MyMediaPlaybackActivity.class, videoIntent).setup();
        VideoPlayer player = ReflectionHelpers.getField(screen.get(), "player");
        // covered, the screen stops its video, and goes on with it when it comes back
        screen.pause();
        assertFalse(player.isPlaying());
        screen.resume();
        assertTrue(player.isPlaying());
        // Timing starts after resume, while the clip is still playing, so the 500 ms bound below
        // is shorter than the 1000 ms clip.
        long start = System.currentTimeMillis();
        screen.pause().stop().destroy();

        // the screen goes at once, not once the clip would have ended
        assertTrue(System.currentTimeMillis() - start < 500);
        assertFalse(player.isPlaying());
    }
}
