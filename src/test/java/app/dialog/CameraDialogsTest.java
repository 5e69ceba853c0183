/*
 * Drives ModeDialog end to end: picking the second mode and confirming goes through a BleCommander
 * bound to a Robolectric BluetoothLeService, and the dialog must report one answer asynchronously
 * and then close.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import app.ble.BleCommander;
import app.camera.protocol.CommandDispatcher;
import callback.DialogCallback;
import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraDialogsTest {
    @Test
    public void modeDialogReportsTheResolutionTheCameraAnswersWith() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> answers = new ArrayList<>();
        // Process-wide static switch; it is switched off again before the assertions so later
        // tests do not inherit it.
        CommandDispatcher.enabled = true;
        BleCommander commander = new BleCommander();
        commander.attachService(Robolectric.setupService(BluetoothLeService.class));
        ModeDialog dialog = new ModeDialog(activity, "", new DialogCallback() {
            @Override
            public void onResult(String value) {
                answers.add(value);
            }
        });
        dialog.setController(commander);
        dialog.show();
        dialog.findViewById(R.id.radio_mode_two).performClick();
        dialog.findViewById(R.id.bt_confirm).performClick();
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s in 20 ms steps; without idling, work posted to Robolectric's main
        // looper would never run here.
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        CommandDispatcher.enabled = false;
        // Exactly one answer is expected, so a repeated callback fails as well.
        assertEquals("[1280x720]", answers.toString());
        assertFalse(dialog.isShowing());
    }
}
