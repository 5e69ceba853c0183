/*
 * Tests the Wi-Fi connecting screen in the two connect modes it reads from wifi_connect_mode in
 * the local_setting preferences. In mode 0 the screen must finish with CameraState.ready set and
 * camera setting 31 at 0. In mode 1 an SSID picker must show the phone's current network name,
 * fill with four camera networks, send the chosen name to the camera and store the typed password
 * in WifiDeviceStore under that name. With nothing listening on the camera port the screen must
 * instead show the cannot-connect message and leave CameraState.ready false.
 */
package com.zaldarix.bcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;

import app.ble.CameraLink;
import app.camera.protocol.CameraState;
import app.dialog.MessageDialog;
import app.dialog.SsidPickerDialog;
import app.files.WifiDeviceStore;
import camera.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectingActivityTest {
    private CameraDevice camera;

    @Before
    public void setUp() throws Exception {
        camera = CameraScreens.start();
        CameraScreens.connect();
    }

    @After
    public void tearDown() throws Exception {
        CameraScreens.stop();
    }

    /**
     * Uses commit, which writes synchronously, so the mode is stored before the activity under
     * test is set up.
     */
    private static void setMode(int mode) {
        RuntimeEnvironment.getApplication().getSharedPreferences("local_setting", 0).edit()
                .putInt("wifi_connect_mode", mode).commit();
    }

    @Test
    public void modeZeroJoinsTheCameraNetworkAndOpensTheLink() {
        setMode(0);
        WifiConnectingActivity activity = Robolectric.setupActivity(WifiConnectingActivity.class);

        // The test treats the screen finishing as the end of connecting and only then checks the
        // results.
        CameraScreens.waitUntil(activity::isFinishing);

        assertTrue(CameraState.ready);
        assertEquals(0, camera.getSetting(31));
    }

    @Test
    public void modeOneListsTheCameraNetworksSendsTheChoiceAndSavesIt() {
        setMode(1);
        // The phone is made to report HomeNetwork as its current Wi-Fi, the name the picker is
        // expected to show in its text field.
        WifiInfo phoneNetwork = ShadowWifiInfo.newInstance();
        shadowOf(phoneNetwork).setSSID("HomeNetwork");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(phoneNetwork);
        WifiConnectingActivity activity = Robolectric.setupActivity(WifiConnectingActivity.class);

        CameraScreens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SsidPickerDialog);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("HomeNetwork", ((EditText) picker.findViewById(R.id.ssid_text)).getText().toString());
        // After connect is tapped the network list must fill with four entries.
        picker.findViewById(R.id.connect_text).performClick();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.network_list);
        CameraScreens.waitUntil(() -> list.getAdapter().getItemCount() == 4);

        ((EditText) picker.findViewById(R.id.password_text)).setText("secret-123");
        picker.findViewById(R.id.confirm_text).performClick();
        CameraScreens.waitUntil(activity::isFinishing);

        assertTrue(CameraState.ready);
        // The camera received the name from the text field, and the typed password is stored under
        // that same name.
        assertEquals("HomeNetwork", camera.getSsid());
        assertEquals("secret-123", new WifiDeviceStore().getPasswordByOriginalName("HomeNetwork"));
    }

    @Test
    public void aCameraSocketThatDoesNotAnswerShowsCannotConnect() throws Exception {
        setMode(0);
        // Binding port 0 takes a free port from the system; closing the socket at once leaves that
        // port with nothing listening, so the connection CameraLink makes to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            CameraLink.cameraPort = closed.getLocalPort();
        }
        Robolectric.setupActivity(WifiConnectingActivity.class);

        CameraScreens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);

        // The message must be the reset hint from R.string.error_camera_not_found_reset, shown in
        // the message dialog's text view.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_camera_not_found_reset),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertTrue(!CameraState.ready);
    }
}
