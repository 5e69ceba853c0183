/*
 * Checks that confirming WifiModeDialog on the alternative radio both persists the mode in shared
 * preferences and reports that mode's label to onConfirm.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.RadioButton;

import com.zaldarix.bcc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ble.FileUtils;
import callback.DialogCallback;

@RunWith(RobolectricTestRunner.class)
public class WifiModeDialogTest {
    /**
     * Written by onConfirm; stays null if the dialog never confirms.
     */
    private String confirmed;

    @Test
    public void theChosenModeIsStored() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WifiModeDialog dialog = new WifiModeDialog(activity, "", new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String value) {
                confirmed = value;
            }
        });
        dialog.show();

        ((RadioButton) dialog.findViewById(R.id.mode_alt_radio)).performClick();
        dialog.findViewById(R.id.confirm_text).performClick();

        // Mode 0 is the private file mode; since a missing key also reads as 0, this passes only
        // if the dialog stored 1.
        assertEquals(1, activity.getSharedPreferences("local_setting", 0).getInt("wifi_connect_mode", 0));
        assertEquals(FileUtils.getStatusLabel(1), confirmed);
    }
}
