/*
 * Drives the advanced settings screen end to end under Robolectric against a camera from
 * CameraStandIn and a local VersionServer. connect() starts the camera, creates a
 * BluetoothLeService and registers its binder with the application so the activity's bind gets
 * this instance, connects it, then points the screen's version lookup at the server and resets the
 * static CameraState fields the screen reads. Each test opens a fresh activity, clicks views and
 * dialogs, and polls with await until the screen or the camera shows the expected result. close()
 * undoes what connect() started: the CameraLink, the camera and the server.
 */
package com.zaldarix.bcc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;
import com.zaldarix.bcc.view.TextItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.camera.protocol.CameraState;
import app.util.StreamUtil;
import camera.CameraDevice;
import camera.CameraStandIn;
import server.VersionServer;

/** The advanced settings screen against the camera stand-in and the version server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingActivityTest {
    private CameraDevice camera;
    private BluetoothLeService service;
    private VersionServer server;

    /**
     * The order matters here: the binder must be registered before any activity binds, and idle()
     * runs whatever the connect call queued on the main looper before the version server is set
     * up.
     */
    @Before
    public void connect() throws Exception {
        camera = CameraStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Robolectric answers a bindService for this component name with this binder, so the
        // screen talks to the very service connected below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent()));
        service.connect(CameraStandIn.ADDRESS, false);
        idle();
        // The server starts at version 2, 5, which matches the hardware revision set below, so by
        // default no update is offered; tests call setVersion(2, 6) to make one newer.
        server = new VersionServer(2, 5);
        // versionUrl is static, so every activity opened in the test asks this server.
        AdvancedSettingActivity.versionUrl = server.url();
        // The version test waits for this status to become "V2.5", so each test starts it from the
        // device name instead.
        CameraState.setSdCardStatus(CameraState.deviceName);
        CameraState.setHardwareRev("2.5");
        CameraState.sdAvailable = false;
    }

    @After
    public void close() throws Exception {
        CameraLink.disconnect();
        camera.close();
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 30 seconds, idling the main looper each round so work queued on
     * it runs between checks; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Activity open() {
        // setup() takes the activity through create, start, postCreate and resume, and the idle()
        // after it gives anything queued on resume one pass.
        Activity activity = Robolectric.buildActivity(AdvancedSettingActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextItem.
     */
    private static String value(Activity activity, int id) {
        return ((TextItem) activity.findViewById(id)).getValue();
    }

    @Test
    public void aSettingChangedOnScreenChangesTheCameraAndShowsAfterReload() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.itm_device_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mode_2).performClick();
        dialog.findViewById(R.id.submit_btn).performClick();
        // The item's value may change only after the looper has run, so it is polled rather than
        // asserted at once.
        await(() -> "2".equals(value(activity, R.id.itm_device_name)));
        assertEquals(2, camera.getSetting(20));

        CameraState.setPixelHeight(0);
        // A second, new activity is opened on the same camera; it must also end up showing 2.
        Activity reloaded = open();
        await(() -> "2".equals(value(reloaded, R.id.itm_device_name)));
    }

    @Test
    public void scheduleDialogSendsTheTimeWindow() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.itm_schedule).performClick();
        Dialog schedule = ShadowDialog.getLatestDialog();
        schedule.findViewById(R.id.layout_weekday).performClick();
        Dialog weekdays = ShadowDialog.getLatestDialog();
        ((CheckBox) weekdays.findViewById(2)).performClick();
        weekdays.findViewById(R.id.bt_confirm).performClick();
        // The weekday dialog is confirmed before the schedule dialog, so the weekday choice is in
        // place when the schedule is sent.
        schedule.findViewById(R.id.bt_confirm).performClick();

        await(() -> !schedule.isShowing());
        // The checkbox clicked above has view id 2, and flags[2] must now read "true" while
        // flags[1] stays "false".
        assertEquals("true", CameraState.getSettingsInfo().flags[2]);
        assertEquals("false", CameraState.getSettingsInfo().flags[1]);
    }

    @Test
    public void versionCheckShowsAnUpdateOnlyWhenTheServerHasANewerOne() throws Exception {
        Activity current = open();
        // The SD card status turning into "V2.5" marks the version check as done; the idle() after
        // it runs what the check queued before the hint's visibility is read.
        await(() -> "V2.5".equals(CameraState.getSdCardStatus()));
        idle();
        assertEquals(View.GONE, current.findViewById(R.id.txv_firmware_version_hint).getVisibility());

        // With the server now at 2.6 against revision 2.5, a newly opened screen must show the
        // hint and "V2.6".
        server.setVersion(2, 6);
        CameraState.setSdCardStatus(CameraState.deviceName);
        Activity outdated = open();
        await(() -> outdated.findViewById(R.id.txv_firmware_version_hint).getVisibility() == View.VISIBLE);
        assertEquals("V2.6", value(outdated, R.id.itm_version_info));
    }

    @Test
    public void firmwareUploadReachesFullProgressAndTheCameraGetsTheFile() throws Exception {
        // The phone is on the camera's Wi-Fi, with its TCP link up, as the Wi-Fi screen leaves it.
        BleCommander wifi = new BleCommander();
        wifi.attachService(service);
        wifi.setListener(new CommandListener() {
            @Override
            public void onValueReceived(int status) {
            }

            @Override
            public void onRawFrame(int command, int index, int offset, int length, byte[] data) {
            }

            @Override
            public void onCommandResult(int command, int value) {
            }
        });
        // The listener ignores every callback; the commander is only used to send flag 0 over the
        // bound service before CameraLink connects.
        wifi.sendFlag(0);
        CameraLink.connect(CameraLink.cameraHost);
        await(() -> CameraState.ready);
        server.setVersion(2, 6);

        Activity activity = open();
        View hint = activity.findViewById(R.id.txv_firmware_version_hint);
        await(() -> hint.getVisibility() == View.VISIBLE);
        hint.performClick();
        // The dialog opened from the hint may not appear at once, so this polls until the latest
        // dialog has a visible cancel button before confirming it.
        await(() -> {
            View cancel = ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel);
            return cancel != null && cancel.getVisibility() == View.VISIBLE;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // Taken right after confirming, the latest dialog is the one whose progress bar is checked
        // at the end.
        Dialog progress = ShadowDialog.getLatestDialog();

        // The activity finishing marks the end of the upload; then the bar must read 100 and the
        // camera must hold exactly the bytes of the asset named by CameraState.bootFile.
        await(activity::isFinishing);
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress_download_file)).getProgress());
        InputStream asset = activity.getAssets().open(CameraState.bootFile);
        assertArrayEquals(StreamUtil.readBytes(asset), camera.getFirmware());
    }

    @Test
    public void resetRunsToDone() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.itm_reset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.progress_download_file);

        // The waits run in turn: progress must be seen at 50 before 100, so a bar that skipped 50
        // would time out the first wait.
        await(() -> bar.getProgress() == 50);
        await(() -> bar.getProgress() == 100);
        // The camera restarts after the reset: the next poll goes unanswered and the screen says it is done.
        await(() -> {
            // idleFor advances the looper's clock by 100 ms each round, so timed tasks that a
            // plain idle() would not reach come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.getString(R.string.string_updated_main).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        });
        assertEquals(20, camera.getSetting(1));
    }
}
