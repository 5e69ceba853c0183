/*
 * Runs the camera settings screen against a camera started by CameraScreens, with the Bluetooth
 * link connected before each test and torn down after. Tests change settings through the screen's
 * items and dialogs, then wait with CameraScreens.waitUntil, which keeps running the main looper,
 * until the camera reports the new values.
 */
package com.zaldarix.bcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.view.SwitchItem;
import com.zaldarix.bcc.view.TextItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.camera.protocol.CameraState;
import camera.CameraDevice;

/** The camera settings screen, entered from live view, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingActivityTest {
    private CameraDevice camera;

    @Before
    public void connect() throws Exception {
        camera = CameraScreens.start();
        CameraScreens.connect();
    }

    @After
    public void close() throws Exception {
        CameraScreens.stop();
    }

    private static Activity open() {
        Activity activity = Robolectric.buildActivity(CameraSettingActivity.class).setup().get();
        // idle(500) runs the looper with its clock for about half a second, so the screen's reads
        // from the camera have time to land before the test looks at it.
        CameraScreens.idle(500);
        return activity;
    }

    @Test
    public void aSettingChangedOnScreenChangesTheCameraAndShowsAfterReload() {
        Activity activity = open();
        activity.findViewById(R.id.device_name_item).performClick();
        Dialog delay = ShadowDialog.getLatestDialog();
        delay.findViewById(R.id.shopping_fifth).performClick();
        delay.findViewById(R.id.single_submit).performClick();
        // The dialog closing is awaited before the switch is clicked, so the switch change follows
        // the first one rather than racing it.
        CameraScreens.waitUntil(() -> !delay.isShowing());
        ((SwitchItem) activity.findViewById(R.id.rate_item)).getButton().performClick();
        CameraScreens.waitUntil(() -> camera.getSetting(21) == 3);
        assertEquals(2, camera.getSetting(12));

        // These shared CameraState fields are zeroed before reopening, so the asserts below check
        // what the new screen shows after its own reads, not what the first screen left in them.
        CameraState.setDelayMode(0);
        CameraState.setPixelWidth(0);
        Activity reloaded = open();
        assertEquals("2", ((TextItem) reloaded.findViewById(R.id.device_name_item)).getValue());
        assertTrue(((SwitchItem) reloaded.findViewById(R.id.rate_item)).getButton().isChecked());

        CompoundButton enable = ((SwitchItem) reloaded.findViewById(R.id.enable_item)).getButton();
        // The enable switch is checked right after the click, with no wait on the camera.
        enable.performClick();
        assertFalse(enable.isChecked());
    }

    @Test
    public void ssidDialogSendsTheCamerasNewName() {
        Activity activity = open();
        activity.findViewById(R.id.ssid_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_input)).setText("Trail camera");
        dialog.findViewById(R.id.submit_btn).performClick();
        // The dialog closing and the camera's SSID changing are awaited separately, since the
        // camera may get the new name after the dialog is gone.
        CameraScreens.waitUntil(() -> !dialog.isShowing());
        CameraScreens.waitUntil(() -> "Trail camera".equals(camera.getSsid()));
    }
}
