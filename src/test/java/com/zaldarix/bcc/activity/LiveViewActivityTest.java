/*
 * Walks the app from the camera search screen into live view and on to the screens it opens.
 * openLiveView chains the screens as the app does: it waits for the search list to show one
 * camera, clicks it, takes the intent the search screen started, builds ConnectingActivity from
 * it, then builds LiveViewActivity from the intent that one starts. The live view controller is
 * kept in a field so tearDown can pause it before CameraScreens.stop() closes the camera. Tests
 * then press live view's buttons and wait on the camera's state, the screen's views or the next
 * activity started.
 */
package com.zaldarix.bcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.camera.protocol.CameraState;
import app.files.DeviceNameStore;
import camera.CameraDevice;
import camera.CameraStandIn;

/** The camera part's screens, from the search screen on, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {
    private CameraDevice camera;
    /**
     * Set by openLiveView; it stays null in a test that never reaches live view, which tearDown
     * checks.
     */
    private ActivityController<LiveViewActivity> live;

    @Before
    public void setUp() throws Exception {
        camera = CameraScreens.start();
    }

    @After
    public void tearDown() throws Exception {
        // Leaving live view ends its status polling.
        if (live != null) {
            live.pause();
        }
        CameraScreens.stop();
    }

    /** The activity the given one asks for next, once it has asked. */
    private static Intent nextStarted(Activity activity) {
        // Peeking first means the wait does not use up the intent; getNextStartedActivity then
        // takes it off the queue, so a later call waits for a later start.
        CameraScreens.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Search, pick the camera, connect: live view opens. */
    private ActivityController<LiveViewActivity> openLiveView() {
        SearchingCameraActivity search = Robolectric.setupActivity(SearchingCameraActivity.class);
        ListView list = (ListView) search.findViewById(R.id.searching_camera_list);
        // One entry in the list means the camera has been found.
        CameraScreens.waitUntil(() -> list.getCount() == 1);

        // With a null view and position 0, this fires the list's item click listener for the first
        // entry.
        list.performItemClick(null, 0, 0);
        Intent connect = nextStarted(search);
        assertEquals(CameraStandIn.ADDRESS, connect.getStringExtra("device_address"));
        // Robolectric does not launch started activities by itself, so each next screen is built
        // here from the intent the previous one started.
        ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, connect).setup().get();
        Intent live = nextStarted(connecting);
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class, live).setup();
        this.live = controller;
        // The camera's settings and storage are read once live view is bound.
        CameraScreens.waitUntil(() -> text(controller.get(), R.id.live_view_storage_capacity_text).endsWith("G")
                && CameraState.getStartUs() != -1 && !(ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        return controller;
    }

    @Test
    public void searchListsTheCameraByItsCustomNameAndAPickConnectsAndOpensLiveView() {
        // A name stored for the camera's address before the search is what the list must show for
        // it.
        new DeviceNameStore().insertDeviceName(CameraStandIn.ADDRESS, "Kitchen camera");
        SearchingCameraActivity search = Robolectric.setupActivity(SearchingCameraActivity.class);
        ListView list = (ListView) search.findViewById(R.id.searching_camera_list);
        CameraScreens.waitUntil(() -> list.getCount() == 1);
        assertEquals("Kitchen camera", list.getItemAtPosition(0));

        ActivityController<LiveViewActivity> live = openLiveView();

        assertEquals(CameraStandIn.NAME, CameraState.getVersion());
        assertEquals(View.VISIBLE, live.get().findViewById(R.id.live_view_live_view_layout).getVisibility());
    }

    @Test
    public void liveViewShowsBatteryStorageAndALiveFrame() {
        ActivityController<LiveViewActivity> live = openLiveView();
        LiveViewActivity activity = live.get();
        CameraScreens.waitUntil(() -> text(activity, R.id.live_view_storage_capacity_text).equals("52.0G/64.0G"));
        assertEquals("80%", text(activity, R.id.live_view_battery_level_text));
        ImageView battery = (ImageView) activity.findViewById(R.id.live_view_battery_level_image_view);
        // At 80% the screen must use the 75 battery icon; the drawable is checked by the resource
        // it was created from.
        assertEquals(R.drawable.ic_live_battery_75, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // No picture until the camera's Wi-Fi is joined: the overlay's link opens the Wi-Fi screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_view_overlay_layout).getVisibility());
        activity.findViewById(R.id.live_view_trouble_shoot_link).performClick();
        Intent wifi = nextStarted(activity);
        // Live view is paused and stopped while the Wi-Fi screen runs, then restarted and resumed
        // after that screen has finished and been destroyed.
        live.pause().stop();
        ActivityController<WifiConnectingActivity> connecting =
                Robolectric.buildActivity(WifiConnectingActivity.class, wifi).setup();
        // The Wi-Fi screen finishing marks the join done; CameraScreens.waitUntil answers its
        // network request by calling onAvailable.
        CameraScreens.waitUntil(connecting.get()::isFinishing);
        connecting.pause().stop().destroy();
        live.restart().start().resume();

        View frame = activity.findViewById(R.id.live_view_frame_panel);
        // The frame panel's background becomes a BitmapDrawable once a picture arrives, after
        // which the overlay must be gone and the bitmap 320 wide.
        CameraScreens.waitUntil(() -> frame.getBackground() instanceof BitmapDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.live_view_overlay_layout).getVisibility());
        assertEquals(320, ((BitmapDrawable) frame.getBackground()).getBitmap().getWidth());
    }

    @Test
    public void theMovieButtonPutsTheCameraInMovieMode() {
        LiveViewActivity activity = openLiveView().get();

        activity.findViewById(R.id.live_view_movie_mode_button).performClick();
        // Both the camera's process state and the placeholder text are awaited, so the click must
        // reach the camera and the screen must react to it.
        CameraScreens.waitUntil(() -> camera.getProcessState() == 1
                && activity.findViewById(R.id.live_view_placeholder_text_view).getVisibility() == View.VISIBLE);

        // Pressed again while recording, it asks for the idle mode.
        activity.findViewById(R.id.live_view_movie_mode_button).performClick();
        CameraScreens.waitUntil(() -> camera.getProcessState() == 0);
    }

    @Test
    public void losingTheLinkGoesBackToSearch() {
        LiveViewActivity activity = openLiveView().get();

        CameraStandIn.dropLink();
        String lost = RuntimeEnvironment.getApplication().getString(R.string.live_view_camera_disconnected);
        // The lost-link dialog is looked for by its message among all shown dialogs, so another
        // dialog shown after it does not hide it.
        CameraScreens.waitUntil(() -> lostDialog(lost) != null);
        lostDialog(lost).findViewById(R.id.bt_confirm).performClick();

        // Confirming the dialog must start the search screen and finish live view.
        assertEquals(SearchingCameraActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the first shown dialog whose dialog_message view has exactly the given text, or null
     * if none does; dialogs without that view are skipped.
     */
    private static Dialog lostDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = (TextView) dialog.findViewById(R.id.dialog_message);
            if (view != null && message.equals(view.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void theCameraButtonOpensTheHub() {
        LiveViewActivity activity = openLiveView().get();

        activity.findViewById(R.id.live_view_camera_button).performClick();

        assertEquals(CameraActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
