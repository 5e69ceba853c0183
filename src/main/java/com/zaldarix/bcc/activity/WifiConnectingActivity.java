/*
 * Guides a phone and a camera onto a shared Wi-Fi link, driven by Bluetooth LE status polling.
 * onResume binds BluetoothLeService. Once it is bound, onConnectionReady opens the progress dialog
 * and starts the step machine in advanceState, which runs again each time onCommandResult sees
 * command 260 and uses runAfterDelay to ask for status G again while it waits. In modes 0 and 2
 * the phone joins the network named by CameraState.getVersion() and openClientSocket opens a
 * socket to the camera. In mode 1 the user picks a network in SsidPickerDialog, and its name and
 * password are sent to the camera over BLE. Worker threads poll the shared fields connectStage,
 * currentStep and cancelled, and a Connect_Camera_Success broadcast ends the flow.
 */
package com.zaldarix.bcc.activity;

import app.files.WifiDeviceStore;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;
import app.dialog.SsidPickerDialog;

import callback.DialogCallback;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;

import bluetooth.BleCallback;

import app.camera.protocol.CameraState;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PatternMatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.List;

/**
 * Receives BleCommander results through the CommandListener methods and registers itself with
 * CameraLink.setCallback in onResume. Its onClick is empty, so the View.OnClickListener role has
 * no effect.
 */
public class WifiConnectingActivity extends Activity implements View.OnClickListener, CommandListener {
    /**
     * Created only in onServiceConnected, so every method that calls it assumes the service is
     * already bound.
     */
    private BleCommander bleController;
    /**
     * Created by showProgressDialog, which onConnectionReady calls. updateProgress dereferences it
     * without a null check, so progress updates must come after that call.
     */
    private ProgressDialog progressDialog;
    private String ssid;
    private String password;
    /**
     * Read from preference auto_connect, default true. When it is false, the join is left to the
     * user through the system Wi-Fi settings screen.
     */
    private boolean autoConnect;
    /**
     * Registered in onResume, and unregistered in onPause only when cancelled is set.
     */
    private BroadcastReceiver connectReceiver;
    private WifiManager wifiManager;
    /**
     * Set after the first full setup in onResume. Later resumes, such as coming back from Wi-Fi
     * settings, then skip binding the service and registering the receiver again, unless cancelled
     * was set.
     */
    private boolean connectingResume;
    private SharedPreferences prefs;

    /**
     * Holds only the worker from beginConnect so onPause can interrupt it; the worker started by
     * startWifiConnection is not kept.
     */
    private Thread connectThread = null;
    /**
     * Read from preference wifi_connect_mode, default 0. Modes 0 and 2 join the network named by
     * CameraState.getVersion(); mode 1 goes through the SSID picker and sends the chosen
     * credentials to the camera.
     */
    private int connectMode;
    /**
     * True between a CameraLink.connect issued here and the next CameraLink.disconnect;
     * openClientSocket uses it so it never connects twice without closing in between.
     */
    private boolean socketOpen;
    private WifiDeviceStore deviceStore = null;
    /**
     * Every polling loop checks it to stop its worker thread, and onPause checks it to decide
     * whether to release the service and receiver. onResume clears it when it sets things up
     * again.
     */
    private boolean cancelled;
    private boolean pendingFlag;
    private SsidPickerDialog ssidPickerDialog;
    /**
     * Step of advanceState: -1 idle, 0 waiting for bootLoaderActive to read 1, 1 waiting for it
     * and wifiStarted to read 0, 2 picker shown, 3 waiting after onFailure, 4 waiting for
     * wifiConnectionStatus 7. Steps -1 and 2 have no case, so polling stops there.
     */
    private int currentStep = -1;
    /**
     * Wi-Fi join state shared by the worker loops and the API 29+ network callback: 0 not started,
     * 1 request issued, 2 joined, 3 failed. The join loops leave only when it is 2 and the SSID
     * check passes, or on cancel.
     */
    private int connectStage;
    /**
     * Tracks the manual Wi-Fi settings path: 0 normal, -1 when the settings screen could not be
     * opened, and 1 after the user confirms the fallback dialog. onResume turns 1 back into 0 and
     * calls onSettingsReturned, and onActivityResult for request 101 acts only while it is 0.
     */
    private int returnStage;
    private boolean skipFlagSubmit;
    /**
     * Bound in onResume with BIND_AUTO_CREATE and unbound in onPause. Its connection is what
     * starts the whole flow.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService bluetoothService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (bluetoothService != null) {
                bluetoothService.setBleCallback(bleCallback);
                // A new commander is built on each connection and wired to this activity before
                // onConnectionReady, because onConnectionReady sends requests through it right
                // away.
                bleController = new BleCommander();
                bleController.attachService(bluetoothService);
                bleController.setListener(WifiConnectingActivity.this);
                onConnectionReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Installed on the service in onServiceConnected. Its handlers only log, so scan results,
     * connection state and RSSI do not affect this screen.
     */
    private final BleCallback bleCallback = new BleCallback() {

        @Override
        public void onDeviceFound(
                String deviceName, String deviceAddress, int rssi, int deviceMode, byte[] record, ParcelUuid[] uuids) {

        }

        @Override
        public void onCharacteristicFound() {
            Log.e("ConnectingActivity", "onDeviceCharacteristicFound");
        }

        @Override
        public void onConnectionStateChanged(String deviceAddress, int newConnectState) {
            Log.e("LiveViewActivityTest", "deviceAddress : " + deviceAddress + " , state : " + newConnectState);
        }

        @Override
        public void onRssiRead(String serialNumber, int rssiValue, int status) {
            Log.e("LiveViewActivityTest", "deviceAddress : " + serialNumber + " , rssi : " + rssiValue);
        }
    };

    /**
     * Polling step machine, reached only from the command 260 case of onCommandResult, so it runs
     * on the UI thread. Each pass reads the static CameraState.StatusReport fields. When the
     * wanted value is not there yet, it calls runAfterDelay(1000) to request status G again about
     * a second later.
     */
    private void advanceState() {
        switch (currentStep) {
            // Step 0 moves to step 1 once bootLoaderActive reads 1, and polls again in both cases.
            case 0:
                CameraState.getStatusReport();
                if (CameraState.StatusReport.bootLoaderActive == 1) {
                    currentStep = 1;
                }
                runAfterDelay(1000);
                break;
            case 1:
                CameraState.getStatusReport();
                // Step 1 moves on only when wifiStarted and bootLoaderActive both read 0. It then
                // sets step 2, which has no case, and hands over to prepareSsidPicker without
                // polling again.
                if (CameraState.StatusReport.wifiStarted == 0) {
                    CameraState.getStatusReport();
                    if (CameraState.StatusReport.bootLoaderActive == 0) {
                        currentStep = 2;
                        prepareSsidPicker();
                        break;
                    }
                }
                runAfterDelay(1000);
                break;
            // Step 3 comes from onFailure, which sent sendBoolConfig(true). Once
            // wifiConnectionStatus reads 15, it sends false and stops polling.
            case 3:
                CameraState.getStatusReport();
                if (CameraState.StatusReport.wifiConnectionStatus == 15) {
                    bleController.sendBoolConfig(false);
                } else {
                    runAfterDelay(1000);
                }
                break;
            // Step 4 is set after sendFlag. Reading status 7 sets the step to -1 before acting, so
            // a later 260 result falls to default instead of acting twice. A connectMode outside 0
            // to 2 leaves polling stopped.
            case 4:
                if (connectMode == 0 || connectMode == 2) {
                    CameraState.getStatusReport();
                    if (CameraState.StatusReport.wifiConnectionStatus == 7) {
                        currentStep = -1;
                        // Modes 0 and 2 now have the phone join the camera network through
                        // beginConnect.
                        retryConnection();
                    } else {
                        runAfterDelay(1000);
                    }
                } else if (connectMode == 1) {
                    updateProgress(60, null, false);
                    CameraState.getStatusReport();
                    if (CameraState.StatusReport.wifiConnectionStatus == 7) {
                        currentStep = -1;
                        // Mode 1 requests status D instead of joining a network itself.
                        bleController.requestStatusD();
                    } else {
                        runAfterDelay(1000);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns expectedSsid itself, not the reported name, when the phone's current connection
     * matches it ignoring case; otherwise it returns an empty string, which callers read as not
     * connected. For example, a reported Cam_01 checked against cam_01 returns cam_01.
     */
    private String matchCurrentSsid(String expectedSsid) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String actualSsid = wifiInfo.getSSID();

        // Android TM รับรายชื่อ SSID แบบมี Double quote แนบมาด้วยเสมอ  เช่น ""CAMERA_01"
        // เราจำเป็นต้องตรวจสอบและ ตัดค่าในเหมาะสม

        if (actualSsid.startsWith("\"") && actualSsid.endsWith("\"")) {
            actualSsid = actualSsid.substring(1, actualSsid.length() - 1);
        }

        if (actualSsid.equalsIgnoreCase(expectedSsid)) {
            return expectedSsid;
        }
        return "";
    }

    /**
     * Runs on the beginConnect worker and blocks with sleeps. Before API 29 it waits for a network
     * id for the camera SSID, with the fixed passphrase and a static IP, then enables that network
     * until the phone reports the SSID. On API 29+ it uses requestSpecifierNetwork instead. It
     * returns openClientSocket's result, false when the API 29+ request fails, and true if
     * cancelled during the id lookup.
     */
    private boolean connectCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgress(40, null, false);
            }
        });

        // -100 means no id has been found yet. The loop retries every 2 seconds while
        // findNetworkId returns -100, so a camera that never shows up in scans is waited on until
        // the user cancels.
        int wifiNetworkId = -100;

        while (wifiNetworkId == -100 && !cancelled) {
            // On API 29+, -1000 only serves to pass the != -100 test below; that path never uses
            // the id.
            if (Build.VERSION.SDK_INT >= 29) {
                wifiNetworkId = -1000;
                break;
            }

            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The lookup sits in finally, so it runs even if the sleep is interrupted. A -1
                // from a failed addNetwork also ends the loop, and the later enableNetwork then
                // yields stage 3.
                wifiNetworkId = findNetworkId(CameraState.getVersion(), "12345678", true);
                Log.e("cam_id = ", String.valueOf(wifiNetworkId));
            }
        }

        if (wifiNetworkId != -100 && !cancelled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(60, null, false);
                }
            });

            String matchedSsid = "";
            // The loop exits only with connectStage 2 and a non-empty SSID match, or on cancel.
            while ((connectStage != 2 || matchedSsid.equals("")) && !cancelled) {

                if (Build.VERSION.SDK_INT >= 29) {
                    // Stage 0 sends the request once, and stage 1 just waits for the callback to
                    // set 2 or 3. matchedSsid is filled when the request is sent because this path
                    // relies on the stage, not the reported SSID.
                    if (connectStage == 0) {
                        connectStage = 1;
                        matchedSsid = CameraState.getVersion();
                        requestSpecifierNetwork(CameraState.getVersion(), "12345678");
                    } else if (connectStage == 3) {
                        return false;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Before API 29 the result of enableNetwork picks stage 2 or 3. On 3, or on 2 with
                // no SSID match after the five checks, the outer loop calls enableNetwork again.
                connectStage = wifiManager.enableNetwork(wifiNetworkId, true) ? 2 : 3;

                // Checks up to 5 times, a second apart, whether the current connection is the
                // camera SSID. The check is in finally, so an interrupted sleep still checks.
                for (int attempt = 0; attempt < 5; attempt++) {
                    try {
                        Log.e("i = ", String.valueOf(attempt));
                        Thread.sleep(1000);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    } finally {
                        if (!cancelled) {
                            matchedSsid = matchCurrentSsid(CameraState.getVersion());
                        }

                        if (!matchedSsid.equals("")) {
                            Log.e("cam_ssid = ", matchedSsid);
                            break;
                        }
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(80, null, false);
                }
            });

            // Modes 0 and 2 connect to CameraLink.cameraHost, while the command 29 path uses
            // NetworkInfo.ipAddress.
            return openClientSocket(CameraState.getVersion(), CameraLink.cameraHost);
        }
        return true;
    }

    /**
     * Starts the join to the network chosen in the picker. In auto mode, a new worker not kept in
     * connectThread looks up or adds the network without a static IP and joins it; once
     * connectStage is 2, it sends the name with sendLabel and the password with sendName.
     * Otherwise the user is sent to the system Wi-Fi settings, and onSettingsReturned sends the
     * same two values afterwards.
     */
    private void startWifiConnection(final String ssid, final String password) {
        if (autoConnect) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress(20, null, false);
                        }
                    });

                    // Before API 29 the app switches Wi-Fi on itself if it is off.
                    if (Build.VERSION.SDK_INT < 29) {
                        if (!wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                        }
                    }

                    int networkId = -100;

                    while (networkId == -100 && !cancelled) {
                        if (Build.VERSION.SDK_INT >= 29) {
                            networkId = -1000;
                            break;
                        }

                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            networkId = WifiConnectingActivity.this.findNetworkId(ssid, password, false);
                            Log.e("net_id = ", String.valueOf(networkId));
                        }
                    }

                    String currentSsid = "";
                    // Same join loop as in connectCamera, but matched against the chosen ssid. On
                    // API 29+, currentSsid is set from CameraState.getVersion() only to make it
                    // non-empty, so the loop can end once the callback reports stage 2.
                    while ((connectStage != 2 || currentSsid.equals("")) && !cancelled) {

                        if (Build.VERSION.SDK_INT >= 29) {
                            if (connectStage == 0) {
                                connectStage = 1;
                                currentSsid = CameraState.getVersion();
                                WifiConnectingActivity.this.requestSpecifierNetwork(ssid, password);
                            } else if (connectStage == 3) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentStep = -1;
                                        dismissProgress();
                                        new MessageDialog(
                                                WifiConnectingActivity.this,
                                                getResources().getString(R.string.msg_sensor_error), getResources().getString(R.string.error_camera_not_found_reset),
                                                false
                                        ) {
                                            @Override
                                            public void onClick(View view) {
                                                switch (view.getId()) {
                                                    case R.id.bt_confirm:
                                                        if (listener != null) {
                                                            listener.onConfirm(null);
                                                        }
                                                        close();
                                                        cancelled = true;
                                                        finish();
                                                        break;
                                                }
                                            }
                                        }.show();
                                    }
                                });
                                break;
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        connectStage = wifiManager.enableNetwork(networkId, true) ? 2 : 3;

                        for (int attempt = 0; attempt < 5; attempt++) {
                            try {

                                Log.e("i = ", String.valueOf(attempt));
                                Thread.sleep(1000);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            } finally {
                                if (!cancelled) {
                                    currentSsid = matchCurrentSsid(ssid);
                                }

                                if (!currentSsid.equals("")) {
                                    Log.e("cam_ssid = ", currentSsid);
                                    break;
                                }

                            }
                        }
                    }

                    // Credentials go to the camera only after a confirmed join; a cancel or a
                    // failure sends nothing.
                    if (connectStage == 2) {
                        bleController.sendLabel(ssid);
                        bleController.sendName(password);
                    }
                }
            }).start();
            return;
        }

        if (Build.VERSION.SDK_INT >= 29) {
            CameraLink.unbindNetwork();
        }

        // The manual instructions appear twice: as scrollable detail text in the progress dialog
        // and as the detail of the message dialog below.
        updateProgress(40, getResources().getString(R.string.msg_sensor_connect_fail, "(SSID : " + ssid
                + ")") + (new StringBuilder()).append("\n\n").append(getResources().getString(R.string.msg_connect_to_camera_hint)).toString(), true);
        MessageDialog dlg = new MessageDialog(this, getResources().getString(R.string.action_connect_to_camera), null, false) {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bt_confirm:
                        if (listener != null) {
                            listener.onConfirm(null);
                        }
                        try {
                            Intent localIntent = new Intent();
                            localIntent.setComponent(
                                    new ComponentName(
                                            "com.android.settings",
                                            "com.android.settings.wifi.WifiSettings"
                                    )
                            );
                            // Request code 101 makes onActivityResult call onSettingsReturned when
                            // the user comes back, as long as returnStage is still 0.
                            startActivityForResult(localIntent, 101);
                        } catch (Exception e) {
                            // If the settings screen cannot be opened, returnStage -1 keeps
                            // request 101 handling out. The fallback dialog sets it to 1 on
                            // confirm, so the next onResume runs onSettingsReturned.
                            returnStage = -1;
                            MessageDialog dlgCameraConnected = new MessageDialog(
                                    WifiConnectingActivity.this,
                                    getResources().getString(R.string.action_connect_to_camera), null,
                                    false
                            ) {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.bt_confirm:
                                            if (listener != null) {
                                                listener.onConfirm(null);
                                            }
                                            returnStage = 1;
                                            close();
                                            break;
                                    }
                                }
                            };
                            dlgCameraConnected.showDetail(
                                    getResources().getString(R.string.msg_error_cannot_open_wifi_setting) + " " + getResources().getString(R.string.msg_sensor_connect_fail, "(SSID : " + ssid
                                            + ")") + (new StringBuilder()).append("\n\n").append(getResources().getString(R.string.msg_connect_to_camera_hint)).toString()
                            );
                            dlgCameraConnected.show();
                        }
                        // The first dialog closes in both outcomes, whether or not settings
                        // opened.
                        close();
                        break;
                }
            }
        };
        dlg.showDetail(getResources().getString(R.string.msg_sensor_connect_fail, "(SSID : " + ssid
                + ")") + (new StringBuilder()).append("\n\n").append(getResources().getString(R.string.msg_connect_to_camera_hint)).toString());
        dlg.show();
    }

    private void retryConnection() {
        beginConnect();
    }

    /**
     * Retries the camera socket until CameraState.ready, a cancel, or the count limit. It returns
     * false when the camera SSID is lost before API 29, or when no socket is ready after the third
     * connect. count only rises when a connect is issued, and the third connect still gets a wait.
     */
    private boolean openClientSocket(final String preferredSsid, final String cameraIpAddress) {

        int count = 0;
        // count <= 3 lets a fourth pass start, but that pass stops at the count > 2 check below.
        while (!CameraState.ready && !cancelled && count <= 3) {
            boolean ssidLost = false;
            try {
                // Before API 29 each pass first confirms the phone is still on the preferred SSID,
                // then gives the open socket 5 seconds. On API 29+ the wait is 1 second and the
                // SSID is not checked.
                if (Build.VERSION.SDK_INT < 29) {
                    String currentSsid = matchCurrentSsid(preferredSsid);

                    if (!currentSsid.equals("")) {
                        Log.e("cam_ssid", currentSsid);
                        Thread.sleep(5000);
                    } else {
                        ssidLost = true;
                    }
                } else {
                    Thread.sleep(1000);
                }

                if (!ssidLost) {
                    if (CameraState.ready) {
                        break;
                    }

                    // With count at 3 after the third connect, this ends the loop before any
                    // disconnect. The finally block still runs, but socketOpen is true, so no
                    // fourth connect is issued.
                    if (count > 2) {
                        break;
                    }

                    // The socket did not become ready within the wait, so it is closed here and
                    // reopened in finally.
                    CameraLink.disconnect();
                    socketOpen = false;
                    Log.e("closeClintSocket", "closeClintSocket");
                }

            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {

                // Runs even after a break or an exception, so a ready camera ends the loop without
                // another connect.
                if (CameraState.ready) {
                    break;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(80, null, false);
                    }
                });

                // When socketOpen starts false, the first pass connects and count becomes 1. Each
                // later pass that reached the disconnect above reconnects, raising count to 2 and
                // then 3.
                if (!socketOpen) {
                    CameraLink.connect(cameraIpAddress);
                    socketOpen = true;
                    count++;
                    Log.e("buildReceiveLFClint", "buildReceiveLFClint");
                }
            }

            // The camera network is no longer the current Wi-Fi connection
            if (ssidLost) {
                return false;
            }
        }

        // Ending the loop without ready counts as failure, and the socket is closed so it does
        // not stay open.
        if (!CameraState.ready && !cancelled) {
            CameraLink.disconnect();
            socketOpen = false;

            return false;
        }

        return true;
    }

    /**
     * Starts the camera-network join for modes 0 and 2 from step 4. In auto mode it runs
     * connectCamera on connectThread and shows the error dialog on a failure without a cancel. In
     * manual mode it shows the camera SSID and passphrase and offers the system Wi-Fi settings
     * screen, with the same returnStage handling as startWifiConnection.
     */
    private void beginConnect() {
        if (autoConnect) {
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker checks the mode again, so for mode 1 it ends at once.
                    if (connectMode == 0 || connectMode == 2) {
                        if (Build.VERSION.SDK_INT < 29) {
                            wifiManager.setWifiEnabled(false);
                            wifiManager.setWifiEnabled(true);
                        }

                        // cancelled is checked again so that a failure seen after the user
                        // cancelled shows no error dialog.
                        if (!connectCamera() && !cancelled) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentStep = -1;
                                    dismissProgress();
                                    new MessageDialog(
                                            WifiConnectingActivity.this,
                                            getResources().getString(R.string.msg_sensor_error), getResources().getString(R.string.error_camera_not_found_reset), false
                                    ) {
                                        @Override
                                        public void onClick(View view) {
                                            switch (view.getId()) {
                                                case R.id.bt_confirm:
                                                    if (listener != null) {
                                                        listener.onConfirm(null);
                                                    }
                                                    close();
                                                    cancelled = true;
                                                    finish();
                                                    break;
                                            }
                                        }
                                    }.show();
                                }
                            });
                        }
                    }
                }
            });
            connectThread.start();
        } else {
            if (Build.VERSION.SDK_INT >= 29) {
                CameraLink.unbindNetwork();
            }

            // The message carries the camera SSID and the fixed passphrase so the user can join
            // that network by hand.
            String connectMessage = getResources().getString(R.string.msg_sensor_connect_fail, "( SSID : " + CameraState.getVersion()
                    + ", " + getResources().getString(R.string.name_password) + " : 12345678 )");
            updateProgress(20, connectMessage + "\n\n" + getResources().getString(R.string.msg_connect_to_camera_hint), true);
            MessageDialog dlg = new MessageDialog(this, getResources().getString(R.string.action_connect_to_camera), null, false) {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.bt_confirm:

                            if (listener != null) {
                                listener.onConfirm(null);
                            }

                            try {
                                Intent localIntent = new Intent();
                                localIntent.setComponent(new ComponentName("com.android.settings",
                                        "com.android.settings.wifi.WifiSettings"));
                                // As in startWifiConnection, request 101 leads to
                                // onSettingsReturned on return.
                                startActivityForResult(localIntent, 101);

                            } catch (Exception e) {
                                returnStage = -1;
                                MessageDialog dlgCameraConnected = new MessageDialog(
                                        WifiConnectingActivity.this,
                                        getResources().getString(R.string.action_connect_to_camera), null, false) {
                                    @Override
                                    public void onClick(View v) {
                                        switch (v.getId()) {
                                            case R.id.bt_confirm:
                                                if (listener != null) {
                                                    listener.onConfirm(null);
                                                }
                                                returnStage = 1;
                                                close();
                                                break;
                                        }

                                    }
                                };

                                String errorMessage = getResources().getString(R.string.msg_error_cannot_open_wifi_setting)
                                        + " " + connectMessage + "\n\n"
                                        + getResources().getString(R.string.msg_connect_to_camera_hint);

                                dlgCameraConnected.showDetail(errorMessage);
                                dlgCameraConnected.show();
                            }

                            close();
                            break;
                    }
                }
            };
            dlg.showDetail(connectMessage + "\n\n" + getResources().getString(R.string.msg_connect_to_camera_hint));
            dlg.show();
        }
    }

    /**
     * Resolves an enum constant by class name and constant name through reflection. Enum.valueOf
     * throws the unchecked IllegalArgumentException when the name is not a constant of that enum.
     */
    private static Object getEnumConstant(String className, String value) throws ClassNotFoundException {
        Class<?> enumClass = Class.forName(className);
        return Enum.valueOf((Class) enumClass, value);
    }

    /**
     * Returns the id of a saved configuration whose quoted SSID matches ssid ignoring case.
     * Otherwise it adds one built by createWifiConfig and returns addNetwork's id, which is -1 on
     * failure. With enableStaticIp the static address goes onto whichever configuration is used,
     * and a reflection failure is only logged. -100 comes back only when the saved list is null.
     */
    private int findOrAddNetwork(String ssid, String password, boolean enableStaticIp) {
        if (wifiManager.getConfiguredNetworks() != null) {
            for (int i = 0; i < wifiManager.getConfiguredNetworks().size(); i++) {
                WifiConfiguration config = wifiManager.getConfiguredNetworks().get(i);

                Log.e("ConnectingActivity", config.SSID);

                if (config.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                    if (enableStaticIp) {
                        try {
                            applyStaticIp(wifiManager, config, InetAddress.getByName("192.168.1.10"), 24);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return config.networkId;
                }
            }

            WifiConfiguration config = createWifiConfig(ssid, password);

            if (enableStaticIp) {
                try {
                    applyStaticIp(wifiManager, config, InetAddress.getByName("192.168.1.10"), 24);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            return wifiManager.addNetwork(config);
        }
        return -100;
    }

    /**
     * Searches the latest scan results for ssid, ignoring case and surrounding quotes, then
     * resolves it through findOrAddNetwork using the SSID exactly as the scan reported it. No
     * results or no match gives -100, which keeps the callers' lookup loops waiting.
     */
    private int findScanNetworkId(String ssid, final String password, boolean enableStaticIp) {
        List<ScanResult> results = wifiManager.getScanResults();

        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                String resultSsid = results.get(i).SSID;

                if (resultSsid.startsWith("\"") && resultSsid.endsWith("\"")) {
                    resultSsid = resultSsid.substring(1, resultSsid.length() - 1);
                }

                if (resultSsid.equalsIgnoreCase(ssid)) {
                    return findOrAddNetwork(results.get(i).SSID, password, enableStaticIp);
                }
            }
        }
        return -100;
    }


    /**
     * Does nothing when the dialog was never created or is already hidden, so the error and
     * success paths can call it without checking first.
     */
    private void dismissProgress() {
        Dialog dialog = progressDialog;
        if (dialog != null && dialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs in onCreate, before onResume uses wifiManager. It fixes connectMode and autoConnect for
     * the life of the activity, so later changes to local_setting are not picked up here.
     */
    private void loadSettings() {
        deviceStore = new WifiDeviceStore();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        prefs = getSharedPreferences("local_setting", MODE_PRIVATE);

        connectMode = prefs.getInt("wifi_connect_mode", 0);
        autoConnect = prefs.getBoolean("auto_connect", true);
    }

    private static Object newInstanceOf(String name)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return createInstance(name, new Class[0], new Object[0]);
    }

    /**
     * getConstructor finds only public constructors with exactly these parameter types;
     * newInstanceOf covers the no-argument case.
     */
    private static Object createInstance(String className, Class[] paramTypes, Object[] args) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return Class.forName(className).getConstructor(paramTypes).newInstance(args);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Sleeps on a new thread so the UI thread is not blocked, then asks for status G. The request
     * is in finally, so it is sent even if the sleep is interrupted. Each waiting step of
     * advanceState calls this once per pass.
     */
    private void runAfterDelay(final int delayMs) {
        Thread delayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    bleController.requestStatusG();
                }
            }
        });
        delayThread.start();
    }

    /**
     * Reached from step 1 once bootLoaderActive and wifiStarted both read 0. It closes the camera
     * socket first. Modes 0 and 2 then go straight to scheduleFinish, while mode 1 pre-fills the
     * picker with the phone's current SSID and any password WifiDeviceStore holds under that name.
     */
    private void prepareSsidPicker() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CameraLink.disconnect();

                if (connectMode == 0 || connectMode == 2) {
                    scheduleFinish();
                    return;
                }

                CameraState.getNetworkInfo().reset();
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String currentSsid = wifiInfo.getSSID();

                if (currentSsid.startsWith("\"") && currentSsid.endsWith("\"")) {
                    currentSsid = currentSsid.substring(1, currentSsid.length() - 1);
                }

                // ssid and password are stored on the activity so the picker, verifyCameraNetwork
                // and the success receiver all see the same values.
                ssid = currentSsid;
                String currentPassword = deviceStore.getPasswordByOriginalName(currentSsid);
                password = currentPassword;

                showSsidPicker(ssid, currentPassword);
            }
        });
    }

    /**
     * Requests a new scan, but reads the results already held whatever startScan returns. A fresh
     * scan therefore shows up only on a later call, which the 2-second lookup loops provide.
     */
    private int findNetworkId(String ssid, String password, boolean enableStaticIp) {
        boolean scanStarted = wifiManager.startScan();

        if (scanStarted) {
            return findScanNetworkId(ssid, password, enableStaticIp);
        }

        return findScanNetworkId(ssid, password, enableStaticIp);
    }

    /**
     * getDeclaredField looks only at fields declared on the object's own runtime class. With no
     * setAccessible call, the field must also be accessible, or set throws IllegalAccessException.
     */
    private static void setFieldValue(Object object, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(fieldName);
        field.set(object, value);
    }

    // Sets a static IP on the configuration through hidden framework classes
    private static void applyStaticIp(
            WifiManager manager,
            WifiConfiguration config,
            InetAddress ipAddress,
            int prefixLength
    ) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Sets the assignment on the configuration to STATIC, then attaches a
        // StaticIpConfiguration whose ipAddress field holds a LinkAddress of ipAddress and
        // prefixLength. The callers pass 24.
        Object staticAssignment = getEnumConstant("android.net.IpConfiguration$IpAssignment", "STATIC");
        invokeMethod(config, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{staticAssignment});

        Object staticConfiguration = newInstanceOf("android.net.StaticIpConfiguration");
        Object linkAddress = createInstance(
                "android.net.LinkAddress",
                new Class[]{InetAddress.class, Integer.TYPE},
                new Object[]{ipAddress, prefixLength}
        );
        setFieldValue(staticConfiguration, "ipAddress", linkAddress);

        invokeMethod(config, "setStaticIpConfiguration", new String[]{"android.net.StaticIpConfiguration"}, new Object[]{staticConfiguration});
        // The changed configuration is written back with updateNetwork and saveConfiguration;
        // neither result is checked.
        manager.updateNetwork(config);
        manager.saveConfiguration();
    }

    /**
     * Shown for every onValueReceived call. The confirm button only closes this dialog and leaves
     * the activity and the progress dialog as they are.
     */
    private void showErrorDialog() {
        MessageDialog dlg = new MessageDialog(this,
                getResources().getString(R.string.action_connect_to_camera),
                getResources().getString(R.string.error_cannot_connect_to_camera), false) {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bt_confirm:
                        if (listener != null) {
                            listener.onConfirm(null);
                        }
                        close();
                        break;
                }
            }
        };
        dlg.show();
    }

    /**
     * Cancel ends the activity with cancelled set, so onPause releases the service. Confirm reads
     * the final values from the dialog, which the user may have changed from the pre-filled ones,
     * and starts the join. The dialog is kept in ssidPickerDialog so command results 23 and 24 can
     * refresh its list.
     */
    private void showSsidPicker(String currentSsid, String currentPassword) {
        ssidPickerDialog = new SsidPickerDialog(this, currentSsid, currentPassword, new DialogCallback() {
            @Override
            public void onCancel() {
                cancelled = true;
                finish();
            }

            @Override
            public void onConfirm(String value) {
                ssid = ssidPickerDialog.getSsid();
                password = ssidPickerDialog.getPassword();
                startWifiConnection(ssid, password);
            }
        });
        ssidPickerDialog.show();
    }

    /**
     * Path for modes 0 and 2: after 3 seconds on a worker, it sends the mode with sendFlag, sets
     * step 4 and asks for status G, so advanceState then waits for wifiConnectionStatus 7. The
     * step is set before the request so the reply is handled as step 4.
     */
    private void scheduleFinish() {
        updateProgress(20, null, false);
        Thread finishThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    bleController.sendFlag(connectMode);
                    currentStep = 4;
                    bleController.requestStatusG();
                }
            }
        });
        finishThread.start();
    }

    /**
     * On API 29+, asks the system for a Wi-Fi network whose SSID starts with resultSsid
     * (PatternMatcher type 1 is a prefix match) and uses the WPA2 passphrase. Transport 1 is
     * Wi-Fi, and capability 12, internet, is removed so a network without internet access can
     * satisfy the request. The callback reports back only through connectStage, which the worker
     * loops poll.
     */
    private void requestSpecifierNetwork(String resultSsid, String resultPassword) {
        if (Build.VERSION.SDK_INT >= 29) {
            WifiNetworkSpecifier networkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new PatternMatcher(resultSsid, 1))
                    .setWpa2Passphrase(resultPassword)
                    .build();

            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(1)
                    .removeCapability(12)
                    .setNetworkSpecifier(networkSpecifier)
                    .build();

            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Binds the whole process to the camera network and hands the callback to
                    // CameraLink before setting stage 2, so a polling loop sees 2 only after the
                    // binding is in place.
                    CameraLink.getConnectivityManager().bindProcessToNetwork(network);
                    CameraLink.setNetworkCallback(this);
                    connectStage = 2;
                    Log.e("mWifiConnectingState", "AUTO_CONNECT_SUCCESS");
                }

                @Override
                public void onUnavailable() {
                    connectStage = 3;
                }
            };

            CameraLink.getConnectivityManager().requestNetwork(networkRequest, networkCallback);
        }
    }

    /**
     * Runs after the user returns from the Wi-Fi settings screen. Progress -1 leaves the bar
     * unchanged and only replaces the message. Mode 0 then opens the camera socket on a worker,
     * mode 1 sends the picker's name and password to the camera, and mode 2 does nothing here.
     */
    private void onSettingsReturned() {
        updateProgress(-1, getResources().getString(R.string.action_connecting), false);
        if (connectMode == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(80, null, false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openClientSocket(CameraState.getVersion(), CameraLink.cameraHost);
                        }
                    }).start();
                }
            });
        } else if (connectMode == 1) {
            bleController.sendLabel(ssid);
            bleController.sendName(password);
        }
    }

    /**
     * Parameter types are resolved by name with Class.forName. getDeclaredMethod finds only
     * methods declared on the target's own runtime class, not inherited ones.
     */
    private static void invokeMethod(Object target, String methodName, String[] paramTypes, Object[] args)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?>[] types = new Class[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            types[i] = Class.forName(paramTypes[i]);
        }
        target.getClass().getDeclaredMethod(methodName, types).invoke(target, args);
    }

    /**
     * Handles command results 65561 to 65564. It goes on only when the camera's NetworkInfo name
     * and serial equal the ssid and password from the picker; then, like scheduleFinish, after 3
     * seconds it sends the mode flag, sets step 4 and polls status. A mismatch does nothing. ssid
     * and password must already be set, since equals is called on them.
     */
    private void verifyCameraNetwork() {
        CameraState.getNetworkInfo();
        if (ssid.equals(CameraState.NetworkInfo.name)) {
            CameraState.getNetworkInfo();
            if (password.equals(CameraState.NetworkInfo.serial)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(40, null, false);
                    }
                });

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            bleController.sendFlag(connectMode);
                            currentStep = 4;
                            bleController.requestStatusG();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // Must run before onResume, which reads wifiManager.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wifiManager = null;
    }

    /**
     * Cleanup happens only when cancelled is set, so leaving for the Wi-Fi settings screen keeps
     * the service bound and the receiver registered. Only the beginConnect worker is interrupted
     * here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cancelled) {
            if (connectThread != null) {
                connectThread.interrupt();
                connectThread = null;
            }
            if (bleController != null) {
                bleController.stop();
            }
            // unbindService and unregisterReceiver pair with the setup in onResume and assume that
            // setup ran.
            unbindService(serviceConnection);
            unregisterReceiver(connectReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setup runs on the first resume or on a resume after a cancel. On API 29+ with Wi-Fi
        // off, it only shows a dialog that finishes the activity.
        if (!connectingResume || cancelled) {
            if (Build.VERSION.SDK_INT >= 29 && !wifiManager.isWifiEnabled()) {
                MessageDialog dlgError = new MessageDialog(this, getResources().getString(R.string.action_connect_to_camera),
                        getResources().getString(R.string.msg_verify_wifi_status), false) {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.bt_confirm:
                                if (listener != null) {
                                    listener.onConfirm(null);
                                }
                                finish();
                                break;
                        }
                    }
                };
                dlgError.show();
            } else {
                connectingResume = true;
                // cancelled is cleared so the worker loops run and onPause does not tear down what
                // is being set up.
                cancelled = false;

                // Binding leads to onServiceConnected, which starts the flow.
                bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                CameraLink.setCallback(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("Connect_Camera_Success");

                connectReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        switch (action) {
                            case "Connect_Camera_Success":
                                // Only mode 1 stores credentials. A name not yet in the store is
                                // saved with the password and ssid given twice; an existing entry
                                // under that original name gets the new password.
                                if (connectMode == 1) {
                                    if (!WifiConnectingActivity.this.deviceStore.existsByOriginalName(ssid)) {
                                        WifiConnectingActivity.this.deviceStore.saveWifiDevice(password, ssid, ssid);
                                    } else {
                                        WifiConnectingActivity.this.deviceStore.updatePassword(password, ssid);
                                    }
                                }

                                updateProgress(100, null, false);
                                dismissProgress();

                                // Set before finish so the onPause that follows unbinds the
                                // service and unregisters this receiver.
                                WifiConnectingActivity.this.cancelled = true;
                                finish();
                                break;
                        }
                    }
                };

                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
                registerReceiver(this.connectReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // Picks up the fallback path, where the settings screen could not be opened and the user
        // confirmed the second dialog. This check runs on every resume, not only the setup one.
        if (returnStage == 1) {
            returnStage = 0;
            onSettingsReturned();
        }
    }

    /**
     * Builds a WPA-PSK configuration with quoted SSID and passphrase, after removing any saved
     * network whose quoted SSID matches exactly, case included. The bitsets are cleared first, so
     * only these bits are set: auth algorithm 0 OPEN, key management 1 WPA_PSK, group ciphers 2
     * TKIP and 3 CCMP, pairwise ciphers 1 TKIP and 2 CCMP. Status 2 is ENABLED, and hiddenSSID
     * makes the system scan for this SSID specifically.
     */
    public WifiConfiguration createWifiConfig(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();

        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        config.SSID = "\"" + ssid + "\"";

        WifiConfiguration existingNetwork = findConfiguredNetwork(ssid);
        if (existingNetwork != null) {
            wifiManager.removeNetwork(existingNetwork.networkId);
        }

        config.preSharedKey = "\"" + password + "\"";
        config.hiddenSSID = true;
        config.allowedAuthAlgorithms.set(0);
        config.allowedGroupCiphers.set(2);
        config.allowedKeyManagement.set(1);
        config.allowedPairwiseCiphers.set(1);
        config.allowedGroupCiphers.set(3);
        config.allowedPairwiseCiphers.set(2);
        config.status = 2;

        return config;
    }

    /**
     * Case-sensitive match on the quoted SSID; returns null when nothing matches.
     */
    public WifiConfiguration findConfiguredNetwork(String ssid) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    /**
     * Resets the stored network info, sends sendBoolConfig(true) and starts step 3, where
     * advanceState waits for wifiConnectionStatus 15 before sending false.
     */
    public void onFailure() {
        CameraState.getNetworkInfo().reset();
        bleController.sendBoolConfig(true);
        currentStep = 3;
        bleController.requestStatusG();
    }

    /**
     * Called once the service is bound, and again when the user confirms the dialog after request
     * 100. Each call builds a new progress dialog. When the camera's sensor mode already equals
     * connectMode it requests status B, otherwise the version. Step 0 is set before the status G
     * request so the reply enters advanceState at its first check.
     */
    public void onConnectionReady() {
        if (CameraState.getSensorMode() == this.connectMode) {
            showProgressDialog(getResources().getString(R.string.action_connect_to_camera), getResources()
                    .getString(R.string.action_connecting));
            bleController.requestStatusB();
        } else {
            showProgressDialog(getResources().getString(R.string.action_connect_to_camera), getResources()
                    .getString(R.string.action_connecting));
            bleController.requestVersion();
        }
        currentStep = 0;
        bleController.requestStatusG();
    }

    /**
     * A negative value leaves the bar unchanged, and a null message leaves the text unchanged;
     * isDetail chooses between the short message and the scrollable detail area. For example, (40,
     * null, false) only moves the bar. It needs showProgressDialog to have run, and worker threads
     * reach it through runOnUiThread.
     */
    public void updateProgress(
            int value, String message, boolean isDetail) {
        if (value >= 0) {
            progressDialog.setProgress(value);
        }
        if (message != null) {
            if (!isDetail) {
                progressDialog.setMessage(message);
                progressDialog.setScrollMode(false);
            } else {
                progressDialog.setDetail(message);
                progressDialog.setScrollMode(true);
            }
        }
    }

    /**
     * Creates a new dialog on each call and replaces the field. The cancel listener and the back
     * key both dismiss it, set cancelled and finish. The key listener returns true for every key,
     * so every key press counts as handled.
     */
    public void showProgressDialog(String title, String message) {
        progressDialog = new ProgressDialog(this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                progressDialog.dismiss();
                cancelled = true;
                finish();
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    progressDialog.dismiss();
                    cancelled = true;
                    finish();
                }
                return true;
            }
        });
        progressDialog.setCancelVisibility(View.GONE);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setHint("%");
        progressDialog.setFooterVisibility(View.GONE);
        progressDialog.show();
    }

    /**
     * The value is ignored; every call opens a new error dialog.
     */
    @Override
    public void onValueReceived(int value) {
        showErrorDialog();
    }

    @Override
    public void onRawFrame(int byte0, int byte1, int byte2, int byte3, byte[] payload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The switch runs on the UI thread. responseCode is not read, and ids without a case are
     * ignored.
     */
    @Override
    public synchronized void onCommandResult(final int commandId, int responseCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (commandId) {
                    case 260:
                        advanceState();
                        break;
                    // Opens the socket to the address stored in NetworkInfo.ipAddress on a worker
                    // thread. The error dialog appears only in auto mode.
                    case 29:
                        updateProgress(80, null, false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // ssid is captured when the worker starts; before API 29,
                                // openClientSocket checks the current connection against it.
                                String currentSsid = ssid;
                                CameraState.getNetworkInfo();
                                boolean isConnected = openClientSocket(currentSsid,
                                        CameraState.NetworkInfo.ipAddress);
                                if (!isConnected && autoConnect) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentStep = -1;
                                            dismissProgress();
                                            new MessageDialog(
                                                    WifiConnectingActivity.this,
                                                    getResources().getString(R.string.msg_sensor_error),
                                                    getResources().getString(R.string.error_camera_not_found_reset),
                                                    false
                                            ) {
                                                @Override
                                                public void onClick(View view) {
                                                    switch (view.getId()) {
                                                        case R.id.bt_confirm:
                                                            if (listener != null) {
                                                                listener.onConfirm(null);
                                                            }
                                                            close();
                                                            cancelled = true;
                                                            finish();
                                                            break;
                                                    }
                                                }
                                            }.show();
                                        }
                                    });
                                }
                            }
                        }).start();
                        break;
                    case 65561:
                    case 65562:
                    case 65563:
                    case 65564:
                        verifyCameraNetwork();
                        break;
                    case 23:
                    case 24:
                        CameraState.getNetworkInfo();
                        // While listComplete is false, status E is requested again. Once it is
                        // true, the picker's list is refreshed, so ssidPickerDialog must have been
                        // created by then.
                        if (!CameraState.NetworkInfo.listComplete) {
                            bleController.requestStatusE();
                            break;
                        } else {
                            ssidPickerDialog.refreshNetworks();
                            break;
                        }
                }
            }
        });
    }

    /**
     * Request 100 asks the user to restart the connection: confirm reruns onConnectionReady, and
     * cancel finishes with cancelled set. Request 101 is the Wi-Fi settings screen, and
     * returnStage 0 means it opened normally, so onSettingsReturned runs here. The result code is
     * not checked, so backing out of settings also continues the flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            MessageDialog dlg = new MessageDialog(this, getResources().getString(R.string.action_connect_to_camera), getResources().getString(R.string.msg_alignment_reconnect), true) {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.bt_confirm:
                            if (listener != null) {
                                listener.onConfirm(null);
                            }
                            WifiConnectingActivity.this.onConnectionReady();
                            close();
                            return;
                        case R.id.bt_cancel:
                            if (listener != null) {
                                listener.onCancel();
                            }
                            close();
                            WifiConnectingActivity.this.cancelled = true;
                            WifiConnectingActivity.this.finish();
                            return;
                        default:
                            return;
                    }
                }
            };
            dlg.show();
        } else if (requestCode == 101 && returnStage == 0) {
            onSettingsReturned();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super, which finishes the activity. onPause runs later, so it still sees the
        // flag and releases the service and receiver.
        cancelled = true;
    }
}
