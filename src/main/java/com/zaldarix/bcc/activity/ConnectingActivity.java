/*
 * Shows a waiting screen while the app connects to one camera over Bluetooth LE, then sends the
 * user on to the live view or back to the camera search. onCreate binds BluetoothLeService; once
 * it is bound, the activity registers bleCallback, builds a BleCommander that reports back to this
 * activity, and connects to the address passed in the intent extra "device_address". Command
 * results, received values and characteristic discovery each arrive through callbacks and are
 * posted to the UI thread. The static CameraState flags, chiefly sdAvailable and the status report
 * fields, decide whether the screen opens the live view, shows an SD notice, retries the
 * connection or returns to searching.
 */
package com.zaldarix.bcc.activity;

import base.BaseActivity;

import app.ble.BleCommander;
import app.ble.CommandListener;

import bluetooth.BleCallback;

import app.camera.protocol.CameraState;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;

import java.util.List;

/**
 * 連線中 Activity
 */
public class ConnectingActivity extends BaseActivity implements View.OnClickListener, CommandListener {

    /**
     * 藍芽
     */
    private BluetoothManager bluetoothManager;

    /**
     * 藍芽Service
     */
    private BluetoothLeService bluetoothService;

    /**
     * 連接Dialog
     */
    private ProgressDialog connectingDialog;

    /**
     * 連接控制 Command
     */
    private BleCommander connectionController;

    /**
     * 當下連接裝置 Service
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs once the bind from onCreate completes. connectionController stays null until this
        // point, so the commander-driven paths below can only run after it.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (bluetoothService != null) {

                // 設定處理事件
                bluetoothService.setBleCallback(bleCallback);

                // The commander needs both the service to send through and this activity as its
                // listener before any command result can arrive.
                connectionController = new BleCommander();
                connectionController.attachService(bluetoothService);
                connectionController.setListener(ConnectingActivity.this);

                // 取得裝置紀錄的 MAC 位址
                deviceAddress = getIntent().getStringExtra("device_address");
                // Without the extra, no connection is started and the screen simply waits.
                if (deviceAddress != null) {

                    // 執行連接
                    bluetoothService.connect(deviceAddress, false);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };

    /**
     * 裝置 MAC 位址
     */
    private String deviceAddress;

    /**
     * Back is swallowed; the cancel button and the automatic transitions are the only ways off
     * this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the live view straight away, whatever state the connection is in.
            case R.id.connecting_switch_camera_id:
                openLiveView();
                break;
            case R.id.connecting_connect_cancel_id:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connecting_activity);

        setupToolbar();
        bindClickListeners();
        // Runs before the service is bound, so the dialog can already be on screen while
        // connectionController is still null.
        showConnectingDialogIfNeeded();

        final Intent intent = new Intent(ConnectingActivity.this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the matching unbind is in
        // onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

    /**
     * May be called off the UI thread, so all handling is posted with runOnUiThread. Results other
     * than 0 and 260 are ignored.
     */
    @Override
    public void onCommandResult(final int result, int args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case 0:
                        // Result 0 only acts while sdAvailable is set. The flag is cleared first
                        // so the notice appears once, and the message is formatted with the
                        // hardware revision prefixed by "V".
                        if (CameraState.sdAvailable) {
                            CameraState.sdAvailable = false;
                            dismissDialog();
                            Context context = ConnectingActivity.this;
                            String title = getResources().getString(R.string.sd_notification_abnormal);
                            String message = String
                                .format(getResources().getString(R.string.sd_notification_abnormal_message),
                                        "V" + CameraState.getHardwareRev());
                            new MessageDialog(context, title, message, false) {
                                @Override
                                public void onClick(View view) {
                                    switch (view.getId()) {
                                        case R.id.bt_confirm:
                                            openLiveView();
                                            close();
                                            break;
                                    }
                                }
                            }.show();
                        }
                        break;
                    // Asks for status A only when bootLoaderActive, rrvShutDown and rrvInProcess
                    // are all 0. For example, a report with rrvInProcess 1 skips the request and
                    // schedules a retry instead.
                    case 260:
                        CameraState.getStatusReport();
                        if (CameraState.StatusReport.bootLoaderActive == 0) {
                            CameraState.getStatusReport();
                            if (CameraState.StatusReport.rrvShutDown == 0) {
                                CameraState.getStatusReport();
                                if (CameraState.StatusReport.rrvInProcess == 0) {
                                    connectionController.requestStatusA();
                                    // Returning here leaves run() before the retry thread is
                                    // created.
                                    return;
                                }
                            }
                        }
                        // The 5-second wait runs on its own thread so the UI thread is not
                        // blocked, and the finally block still retries if the sleep is
                        // interrupted.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    connectionController.retryConnection();
                                }
                            }
                        };
                        new Thread(runnable).start();
                        break;
                }
            }
        });

    }

    @Override
    public void onRawFrame(int command, int status, int offset, int length, byte[] data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    /**
     * Any value received ends this attempt: the dialog closes and the user goes back to the search
     * screen in reconnect mode.
     */
    @Override
    public void onValueReceived(int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                openSearchingCamera();
            }
        });
    }

    /**
     * Only onCharacteristicFound changes the flow; the other events are logged.
     */
    BleCallback bleCallback = new BleCallback() {
        @Override
        public void onDeviceFound(String deviceAddress, String deviceName, int rssi, int manufacturerId,
                byte[] manufacturerSpecificData, ParcelUuid[] serviceUuids) {
        }

        @Override
        public void onConnectionStateChanged(final String deviceAddress, final int state) {
            Log.e("ConnectingActivity", "deviceAddress : " + deviceAddress + " , state : " + state);
        }

        @Override
        public void onRssiRead(final String deviceAddress, final int rssi, final int status) {
            Log.e("ConnectingActivity", "deviceAddress : " + deviceAddress + " , rssi : " + rssi);
        }

        @Override
        public void onCharacteristicFound() {
            Log.e("ConnectingActivity", "onDeviceCharacteristicFound");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When sdAvailable is clear, discovery is enough to open the live view; while
                    // it is set, the connection is retried instead.
                    if (!CameraState.sdAvailable) {
                        openLiveView();
                    } else {

                        // 重新執行連接
                        connectionController.retryConnection();
                    }
                }
            });
        }
    };

    /**
     * 關閉狀態 Dialog
     */
    private void dismissDialog() {
        // The dialog only exists when sdAvailable was set in onCreate, hence the null check;
        // isShowing avoids dismissing it twice.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    /**
     * 依相機狀態旗標顯示連線中 Dialog
     */
    private void showConnectingDialogIfNeeded() {
        if (CameraState.sdAvailable) {
            showDialog(getResources().getString(R.string.connecting_dialog_title),
                getResources().getString(R.string.connect_camera_message));
        }
    }

    /**
     * 初始化 Toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_id);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * 開啟 直播
     */
    private void openLiveView() {
        // Both values start empty so that, with no GATT-connected devices, the version and model
        // code are left unchanged.
        String deviceName = "";
        String address = "";

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // 取得藍芽裝置列表
        List<BluetoothDevice> rList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

        // Stops at the device whose address matches. With no match, the loop runs to the end and
        // the last listed device's name and address are used: for connected devices A and B and a
        // target C, B's values are kept.
        for (int i = 0; i < rList.size(); i++) {
            deviceName = rList.get(i).getName();
            address = rList.get(i).getAddress();

            // 依據設備位址, 來判斷是否為目的地設備
            if (address.equals(deviceAddress)) {
                break;
            }
        }

        // 設置當前版本
        Log.e("DeviceName ", CameraState.getVersion() + ":" + deviceName);
        // getName can return null, so both null and empty skip the update.
        if (deviceName != null && !deviceName.equals("")) {
            CameraState.setVersion(deviceName);
            CameraState.setModelCode(address);
        }

        // Liveview Activity
        Intent intent = new Intent();
        intent.setClass(ConnectingActivity.this, LiveViewActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from the live view does not
        // return here.
        finish();
    }

    /**
     * 開啟搜尋相機活動
     */
    private void openSearchingCamera() {
        // Reached only through onValueReceived, after the service has been bound.
        bluetoothService.stopScanning();

        // The static flag is set before the activity starts so the new screen sees it when it is
        // created.
        SearchingCameraActivity.setReconnect(true);

        // 開啟 SearchingCamera Activity
        Intent intent = new Intent();
        intent.setClass(ConnectingActivity.this, SearchingCameraActivity.class);

        startActivity(intent);
        finish();
    }

    /**
     * 繫結事件
     */
    private void bindClickListeners() {
        findViewById(R.id.connecting_connect_cancel_id).setOnClickListener(this);
        findViewById(R.id.connecting_switch_camera_id).setOnClickListener(this);
    }

    /**
     * 顯示Dialog
     */
    public void showDialog(String title, String message) {
        // Cancelling the dialog resets the commander's session.
        connectingDialog = new ProgressDialog(ConnectingActivity.this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                connectionController.resetSession();
            }
        });

        // Cancel button, progress label and footer are hidden, so the dialog shows only the title,
        // the message and the "%" hint.
        connectingDialog.setCancelVisibility(View.GONE);
        connectingDialog.setProgressLabelVisibility(View.GONE);
        connectingDialog.setFooterVisibility(View.GONE);
        connectingDialog.setTitle(title);
        connectingDialog.setMessage(message);
        connectingDialog.setHint("%");
        connectingDialog.show();
    }
}
