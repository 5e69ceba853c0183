/*
 * Sends one query frame typed into the BLE test screen to the camera, using the shared
 * CameraScreens setup, and checks the sent frame in result and the reply in status.
 */
package com.zaldarix.bcc.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLETestActivityTest {

    @After
    public void tearDown() throws Exception {
        CameraScreens.stop();
    }

    @Test
    public void sendsTheTypedFrameAndShowsTheReply() throws Exception {
        // start() comes before connect(), which uses the service start() created; idle(200) then
        // lets the bind and first exchanges run before the screen is used.
        CameraScreens.start();
        CameraScreens.connect();
        BLETestActivity activity = Robolectric.setupActivity(BLETestActivity.class);
        CameraScreens.idle(200);

        // A query of command 17, the camera's storage capacity (64000000 kB).
        ((EditText) activity.findViewById(R.id.value_edit)).setText("17");
        activity.findViewById(R.id.query_btn).performClick();
        TextView status = (TextView) activity.findViewById(R.id.status);
        // Status fills in with the reply, so waiting for any text there is enough before comparing
        // both views.
        CameraScreens.waitUntil(() -> status.length() > 0);

        assertEquals("<1100000000000000000000000000000000000000>",
                ((TextView) activity.findViewById(R.id.result)).getText().toString());
        assertEquals("<110000000090D003000000000000000000000000>", status.getText().toString());
    }
}
