/*
 * Opens the camera's movie gallery screens under Robolectric, with the CameraStandIn camera
 * reached over a bound BluetoothLeService and over the CameraLink TCP link, and checks listing,
 * type counts, deleting, downloading and playback. Setup connects over BLE, resets CameraClient
 * and waits for CameraState.ready. Each test opens screens through Robolectric and records their
 * controllers so teardown can close them. Helpers lay out the RecyclerView at a fixed size, read
 * its rows as header texts and movie names, and tap or select rows by name. Waiting combines
 * wall-clock polling with short runs of the main looper, because the camera answers from other
 * threads.
 */
package com.zaldarix.bcc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.ble.CameraLink;
import app.camera.CameraClient;
import app.camera.MovieFile;
import app.camera.protocol.CameraState;
import camera.CameraDevice;
import camera.CameraStandIn;

/** The camera's movie gallery with the camera stand-in on the BLE and Wi-Fi links, as live view leaves them. */
@RunWith(RobolectricTestRunner.class)
public class MovieGalleryTest {
    private CameraDevice camera;
    /**
     * Controllers of every screen a test opened, closed in teardown.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        // Date headers are built in the default time zone, so fixing it to UTC keeps them at the
        // expected dates.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Application app = RuntimeEnvironment.getApplication();
        camera = CameraStandIn.start();
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Any bindService call from the activities to BluetoothLeService receives this service's
        // binder, so the activities use the link connected here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent()));
        service.connect(CameraStandIn.ADDRESS, false);
        // Fifty idle() calls give the connection 500 ms of looper time to complete.
        for (int i = 0; i < 50; i++) {
            idle();
        }
        // CameraClient and CameraState are static; releasing the client and clearing ready makes
        // the await below wait for this test's own TCP connection rather than one left over from
        // an earlier test.
        CameraClient.getInstance().release();
        CameraState.ready = false;
        CameraLink.connect(CameraLink.cameraHost);
        await(() -> CameraState.ready);
    }

    @After
    public void close() throws Exception {
        for (ActivityController<? extends Activity> screen : screens) {
            // Each screen goes through pause, stop and destroy, in that order, before the links
            // are closed.
            screen.pause().stop().destroy();
        }
        CameraLink.disconnect();
        camera.close();
    }

    /** Lets 10 ms of the main looper's time pass. */
    private static void idle() {
        // Unlike a bare idle(), idleFor moves the clock, so delayed tasks such as timeouts and
        // frame timers come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper without letting its clock pass, so that the camera's answers are taken at once. */
    private static void idleClosely(long ms) {
        // Loops on wall time, parking 0.1 ms between looper runs so that other threads can post
        // their answers.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            LockSupport.parkNanos(100_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms of wall time with 10 ms of looper time in between, for at most 30 s;
        // the final assert fails the test on timeout.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the gallery and waits until every movie of the camera is listed with its thumbnail. */
    private ViewMovieGalleryActivity openGallery() throws InterruptedException {
        // setup() runs the activity through create, start and resume.
        ActivityController<ViewMovieGalleryActivity> gallery = Robolectric.buildActivity(ViewMovieGalleryActivity.class).setup();
        screens.add(gallery);
        // Waits until the client lists as many movies as the camera holds and every one has its
        // thumbnail, so rows() finds no empty image.
        await(() -> {
            List<MovieFile> movies = CameraClient.getInstance().getMovies(100);
            return movies != null && movies.size() == camera.getMovieNames().size()
                    && movies.stream().allMatch(movie -> movie.getThumbnail() != null);
        });
        idle();
        return gallery.get();
    }

    private static RecyclerView timeList(Activity gallery) {
        idle();
        RecyclerView list = gallery.findViewById(R.id.recycler_view);
        // A fixed 480 by 4000 size lays out every row at once, so findViewHolderForAdapterPosition
        // finds a holder for each position; rows left out of a smaller layout would have none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The time list's rows: a date header's text, or the name of the movie whose thumbnail is shown. */
    private static List<String> rows(Activity gallery) {
        RecyclerView list = timeList(gallery);
        List<String> rows = new ArrayList<>();
        List<MovieFile> movies = CameraClient.getInstance().getMovies(100);
        // Headers and movies share adapter positions, so movie is a separate index that matches
        // movie rows to the client's list in its order; in the full list position 4 is the
        // 2023/11/14 header while movie is then 3.
        for (int i = 0, movie = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView header = row.findViewById(R.id.month_header);
            if (header != null) {
                rows.add(header.getText().toString());
            } else {
                assertTrue(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
                rows.add(movies.get(movie++).getName());
            }
        }
        return rows;
    }

    private static void tap(Activity gallery, String movie) {
        // rows() has one entry per adapter position, so the index of the name is the position to
        // click.
        int row = rows(gallery).indexOf(movie);
        timeList(gallery).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    /** Edit mode, the movie tapped, then the delete or share button pressed. */
    private static void selectAndPress(Activity gallery, String movie, int button) {
        // hiIcon puts the gallery into edit mode, so the tap selects the movie instead of playing
        // it, and the button must be enabled once a movie is selected.
        gallery.findViewById(R.id.hiIcon).performClick();
        tap(gallery, movie);
        assertTrue(gallery.findViewById(button).isEnabled());
        gallery.findViewById(button).performClick();
        idle();
    }

    private static File phoneMovie(String name) {
        // Downloads are expected in the phone's public Movies directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
    }

    @Test
    public void galleryListsTheCamerasMoviesByDateWithThumbnails() throws Exception {
        ViewMovieGalleryActivity gallery = openGallery();
        // The newest date comes first, and within a date the movies follow the client's order.
        assertEquals(Arrays.asList("2023/11/15", "STRM0002.MJP", "LAPS0001.TLV", "MOV_0001.MP4", "2023/11/14",
                "STRM0001.MJP"), rows(gallery));
    }

    @Test
    public void typeTabCountsTheMoviesOfEachType() throws Exception {
        ViewMovieGalleryActivity gallery = openGallery();
        // The type tab must count the four movies as 2, 1 and 1, and each type's image must hold a
        // bitmap.
        gallery.findViewById(R.id.radioMovie).performClick();
        idle();
        assertEquals("2", ((TextView) gallery.findViewById(R.id.textView1)).getText().toString());
        assertEquals("1", ((TextView) gallery.findViewById(R.id.textView2)).getText().toString());
        assertEquals("1", ((TextView) gallery.findViewById(R.id.textView3)).getText().toString());
        for (int image : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3}) {
            assertTrue(((ImageView) gallery.findViewById(image)).getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void deletingAMovieRemovesItFromTheCameraAndTheList() throws Exception {
        ViewMovieGalleryActivity gallery = openGallery();
        selectAndPress(gallery, "STRM0001.MJP", R.id.delete);
        // Delete asks for confirmation; the wait covers both the removal on the camera and the
        // client's refreshed list of 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        await(() -> !camera.getMovieNames().contains("STRM0001.MJP") && CameraClient.getInstance().getMovies(100).size() == 3);
        // STRM0001.MJP was the only movie of 2023/11/14, so its date header disappears as well.
        assertEquals(Arrays.asList("2023/11/15", "STRM0002.MJP", "LAPS0001.TLV", "MOV_0001.MP4"), rows(gallery));
    }

    @Test
    public void downloadWritesTheCamerasMovieFileOnThePhone() throws Exception {
        ViewMovieGalleryActivity gallery = openGallery();
        File saved = phoneMovie("MOV_0001.MP4");
        // Removing an earlier copy means a non-zero length can only come from a fresh write.
        saved.delete();
        selectAndPress(gallery, "MOV_0001.MP4", R.id.share);
        // The cleared selection shows that the download has finished and has not merely started.
        await(() -> saved.length() > 0 && !CameraClient.getInstance().getMovie("MOV_0001.MP4", 100).isSelected());
        byte[] data = Files.readAllBytes(saved.toPath());
        // An MP4 file begins with its ftyp box, whose type sits in bytes 4 to 7, after the 4-byte
        // size.
        assertEquals("ftyp", new String(data, 4, 4, "US-ASCII"));
    }

    @Test
    public void downloadOfAFrameSetMovieEncodesItsFramesOnThePhone() throws Exception {
        ViewMovieGalleryActivity gallery = openGallery();
        // The frame-set movie is saved under its base name with a lower-case .mp4 extension.
        File saved = phoneMovie("STRM0001.mp4");
        selectAndPress(gallery, "STRM0001.MJP", R.id.share);
        await(() -> saved.length() > 0 && !CameraClient.getInstance().getMovie("STRM0001.MJP", 100).isSelected());
        // ffprobe counts the video packets of the saved file, and 12 are expected.
        assertEquals("12", new String(testing.Ffmpeg.run("ffprobe", "-v", "error", "-count_packets", "-select_streams", "v",
                "-show_entries", "stream=nb_read_packets", "-of", "csv=p=0", saved.getPath())).trim());
    }

    @Test
    public void playbackPausedAndResumedGoesOnToTheMoviesEnd() throws Exception {
        ViewMovieGalleryActivity gallery = openGallery();
        tap(gallery, "STRM0002.MJP");
        // Outside edit mode a tap starts the player with the movie's name in the "file name"
        // extra, and that intent is used to build the player screen.
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals("STRM0002.MJP", play.getStringExtra("file name"));
        ActivityController<ViewMovieActivity> player = Robolectric.buildActivity(ViewMovieActivity.class, play).setup();
        screens.add(player);
        View video = player.get().findViewById(R.id.video_container);
        View resume = player.get().findViewById(R.id.pause_button);
        // A bitmap background means the first frame is shown and playback has started.
        await(() -> video.getBackground() instanceof BitmapDrawable);
        // the camera answers within a frame's time; whether a pause falls there depends on the clock, so four tries
        for (int i = 0; i < 4; i++) {
            idleClosely(50);
            // A click on the video pauses it; the background held then is the paused frame, and
            // the clock is read just before resume is pressed.
            video.performClick();
            idleClosely(50);
            Drawable paused = video.getBackground();
            long resumed = SystemClock.uptimeMillis();
            resume.performClick();
            // the next frame is asked for at once, not after the 5 s that an awaited frame may take
            await(() -> video.getBackground() != paused);
            assertTrue(SystemClock.uptimeMillis() - resumed < 5000);
        }
        // The resume button shows again once the movie has reached its end, with a bitmap still on
        // display.
        await(() -> resume.getVisibility() == View.VISIBLE);
        assertNotNull(((BitmapDrawable) video.getBackground()).getBitmap());
    }

    @Test
    public void aWholeMovieGoesOnShowingItsPictureAfterTheFirst() throws Exception {
        ViewMovieGalleryActivity gallery = openGallery();
        tap(gallery, "MOV_0001.MP4");
        ActivityController<ViewMovieActivity> player = Robolectric.buildActivity(ViewMovieActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup();
        screens.add(player);
        View video = player.get().findViewById(R.id.video_container);
        await(() -> video.getBackground() instanceof BitmapDrawable);
        // A later, different drawable shows that frames keep coming after the first.
        Drawable first = video.getBackground();
        await(() -> video.getBackground() != first);
    }

    @Test
    public void typeGridDeletesAMovieOfItsType() throws Exception {
        ViewMovieGalleryActivity gallery = openGallery();
        gallery.findViewById(R.id.radioMovie).performClick();
        idle();
        // image1Area opens the detail screen of the first type, which lists 2 movies, one of them
        // STRM0001.MJP.
        gallery.findViewById(R.id.image1Area).performClick();
        ActivityController<ViewMovieTypeDetailActivity> detail = Robolectric.buildActivity(
                ViewMovieTypeDetailActivity.class, shadowOf(gallery).getNextStartedActivity()).setup();
        screens.add(detail);
        assertEquals(2, timeList(detail.get()).getAdapter().getItemCount());
        // primary_label, a tap on position 1 and button_primary lead to the confirmation dialog;
        // after confirming, the camera must lose STRM0001.MJP and the detail list drop to a single
        // row.
        detail.get().findViewById(R.id.primary_label).performClick();
        timeList(detail.get()).findViewHolderForAdapterPosition(1).itemView.performClick();
        detail.get().findViewById(R.id.button_primary).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        await(() -> !camera.getMovieNames().contains("STRM0001.MJP") && CameraClient.getInstance().getMovies(0).size() == 1);
        assertEquals(1, timeList(detail.get()).getAdapter().getItemCount());
    }
}
