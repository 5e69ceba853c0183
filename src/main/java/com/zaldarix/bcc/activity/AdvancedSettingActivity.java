/*
 * Drives the camera's advanced settings screen over a Bluetooth LE service. In onResume the
 * activity binds the service. In onServiceConnected it builds a BleCommander, asks for version
 * info and shows a loading dialog. Replies arrive in onCommandResult: the default branch fills the
 * rows from CameraState, and numbered cases run firmware upload, reset polling and Wi-Fi channel
 * changes. Row clicks either send a request or open a dialog that borrows the commander and hands
 * its listener back on close. The flags leaving, bound and wifiSetupPending decide when the
 * service binding is released and when an update prompt follows a Wi-Fi setup.
 */
package com.zaldarix.bcc.activity;

import app.dialog.MessageDialog;
import app.dialog.NameInputDialog;
import app.dialog.PairChoiceDialog;
import app.dialog.BaseDialog;
import app.dialog.ProgressDialog;
import app.dialog.LoadingDialog;
import app.dialog.ScheduleDialog;
import app.dialog.WifiModeDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.ble.BleCommander;
import app.ble.CommandListener;
import app.ble.CameraLink;
import app.ble.FileUtils;

import app.camera.CameraClient;
import callback.DialogCallback;
import bluetooth.BleCallback;
import app.util.StreamUtil;
import app.camera.protocol.CameraState;
import base.BaseActivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;
import com.zaldarix.bcc.view.ButtonItem;
import com.zaldarix.bcc.view.SpinnerItem;
import com.zaldarix.bcc.view.SwitchItem;
import com.zaldarix.bcc.view.TextItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * Acts as the click listener for every row and as the commander's CommandListener, so command
 * replies, raw frames and value replies all land in this class.
 */
public class AdvancedSettingActivity extends BaseActivity
        implements
        View.OnClickListener,
        CommandListener {
    private TextItem deviceNameItem, firmwareItem, appVersionItem, addressItem, wifiModeItem, serialItem;
    private SpinnerItem spinnerItem;
    private ButtonItem updateButton, resetButton;
    private SwitchItem switchItem;
    private TextView titleView, updateHintView;
    /**
     * Set before the screen is left on purpose (toolbar up, back, or opening
     * WifiConnectingActivity); onPause releases the binding only when it is set, and onResume
     * clears it after rebinding.
     */
    boolean leaving = false;
    /**
     * True from the bindService call in onResume until an unbind in onPause or onDestroy, so
     * onDestroy unbinds only a binding still held.
     */
    boolean bound = false;
    /**
     * Null until onServiceConnected builds it; each reconnection replaces it with a new commander.
     */
    private BleCommander deviceController;
    /**
     * Replaced by each showProgressDialog call; setProgress and dismissProgress always act on the
     * latest one.
     */
    private ProgressDialog progressDialog;
    private LoadingDialog loadingDialog;
    /**
     * The last dialog accepted by showDialog; while it is showing, further dialogs passed to
     * showDialog are dropped.
     */
    private BaseDialog pendingDialog;
    private SharedPreferences preferences;
    /**
     * Set when the user is sent to WifiConnectingActivity; the next default reply in
     * onCommandResult reads it once and may offer the firmware update.
     */
    boolean wifiSetupPending = false;
    /** Where the latest firmware version is asked for; the start command and tests point it at loopback. */
    public static String versionUrl = "https://updates.example/api/version.json";

    /**
     * Picks the prompt from CameraState.ready: when not ready it asks the user to connect Wi-Fi,
     * and when ready it asks to start the firmware update, whose confirm shows the progress dialog
     * and sends the file name to the commander.
     */
    private void showWifiDialog() {
        if (!CameraState.ready) {

            MessageDialog dialog = new MessageDialog(
                    this,
                    getResources().getString(R.string.application_name),
                    getResources().getString(R.string.hint_connect_wifi),
                    true) {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.bt_confirm:
                            // The Wi-Fi screen opens only when the process state is 0; in any
                            // other state confirm just closes the dialog.
                            if (CameraState.getProcessState() == 0) {
                                wifiSetupPending = true;
                                // Marks the exit so onPause unbinds; on return onResume rebinds,
                                // onServiceConnected sends version info again, and the reply
                                // checks wifiSetupPending.
                                leaving = true;
                                Intent intent = new Intent();
                                intent.setClass(AdvancedSettingActivity.this, WifiConnectingActivity.class);
                                startActivity(intent);
                            }
                            this.close();
                            break;

                        case R.id.bt_cancel:
                            this.close();
                            break;
                    }
                }
            };
            dialog.hideTitle();
            dialog.show();
        } else {
            MessageDialog dialog = new MessageDialog(
                    this,
                    getResources().getString(R.string.application_name),
                    getResources().getString(R.string.hint_update_firmware),
                    true) {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.bt_confirm:
                            showProgressDialog(getResources().getString(R.string.hint_uploading_firmware), getResources().getString(R.string.string_in_progress));
                            // A hardware revision below 2.5 selects firmwareFile, otherwise
                            // bootFile; for example "2.4" gives firmwareFile and "2.5" gives
                            // bootFile. uploadFirmware applies the same rule, so the file named
                            // here is the file later sent.
                            if (Float.valueOf(CameraState.getHardwareRev()) < Float.valueOf("2.5"))
                                deviceController.sendText41(CameraState.firmwareFile);
                            else
                                deviceController.sendText41(CameraState.bootFile);
                            this.close();
                            break;

                        case R.id.bt_cancel:
                            this.close();
                            break;
                    }
                }
            };
            dialog.hideTitle();
            dialog.show();
        }
    }

    /**
     * Runs after the 65577 reply with errorCode 0. It reads the whole asset chosen by the revision
     * rule, passes its length to the commander, then sends an 8-byte header plus the image through
     * CameraLink in one array. On IOException the trace is printed and nothing is sent.
     */
    private void uploadFirmware() {
        AssetManager am = this.getAssets();
        byte[] data;

        try {
            InputStream bootFile;
            if (Float.valueOf(CameraState.getHardwareRev()) < Float.valueOf("2.5"))
                bootFile = am.open(CameraState.firmwareFile);
            else
                bootFile = am.open(CameraState.bootFile);
            // Read all
            data = StreamUtil.readBytes(bootFile);
            bootFile.close();

            // The commander gets the image length before any image bytes go out over CameraLink.
            deviceController.sendWithLongTimeout(data.length);
            // Little-endian header (command id, image length) followed by the image
            ByteBuffer b = ByteBuffer.allocate(data.length + 8);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.rewind();
            // This value equals the command id that onCommandResult handles as the reply that ends
            // the upload.
            b.putInt(65578);
            b.putInt(data.length);
            b.put(data);
            b.rewind();
            // array() hands over the whole backing array: header first, image after it,
            // data.length + 8 bytes in all.
            CameraLink.sendBytes(b.array());
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView and before initSettings and setListeners, which both
     * dereference these fields.
     */
    private void bindViews() {
        deviceNameItem = (TextItem) findViewById(R.id.itm_device_name);
        updateButton = (ButtonItem) findViewById(R.id.itm_update);
        firmwareItem = (TextItem) findViewById(R.id.itm_firmware_version);
        appVersionItem = (TextItem) findViewById(R.id.itm_version_info);
        addressItem = (TextItem) findViewById(R.id.itm_mac_address);
        resetButton = (ButtonItem) findViewById(R.id.itm_reset);
        titleView = (TextView) findViewById(R.id.txv_title);
        switchItem = (SwitchItem) findViewById(R.id.itm_show_timestamp);
        updateHintView = (TextView) findViewById(R.id.txv_firmware_version_hint);
        wifiModeItem = (TextItem) findViewById(R.id.itm_wifi_mode);
        spinnerItem = (SpinnerItem) findViewById(R.id.itm_spinner);
        serialItem = (TextItem) findViewById(R.id.itm_schedule);
    }

    /**
     * Can be called whether or not the loading dialog was ever created or is still visible.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Same guard as dismissLoading: it does nothing when no progress dialog exists or it is
     * already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Each connection wires a fresh commander to the service and to this activity, then asks for
     * version info. That reply reaches the default branch of onCommandResult, which fills the rows
     * and closes the loading dialog shown here.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService service = ((BluetoothLeService.LocalBinder) iBinder).getService();

            // If the binder yields no service, no commander is built and no loading dialog
            // appears.
            if (service != null) {
                service.setBleCallback(bleListener);
                deviceController = new BleCommander();
                deviceController.attachService(service);
                deviceController.setListener(AdvancedSettingActivity.this);

                deviceController.sendVersionInfo();

                showLoading();
            }
        }

        // Nothing is reset on disconnect; the existing commander stays in place.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Called from onCreate after bindViews. It reads the local_setting preferences, labels the
     * rows and sets up the spinner. When the stored SD card status equals the device name it
     * fetches the latest version over HTTP; otherwise it calls onVersionChecked straight away.
     */
    private void initSettings() {
        preferences = getSharedPreferences("local_setting", Context.MODE_PRIVATE);

        deviceNameItem.setName(R.string.string_device_name);
        updateButton.setName(R.string.string_update);
        updateButton.setBtnName(R.string.string_update_btn);
        firmwareItem.setName(R.string.string_hardware_version);
        firmwareItem.invalidate();
        appVersionItem.setName(R.string.string_firmware_version);
        appVersionItem.invalidate();
        resetButton.setName(R.string.string_reset);
        resetButton.setBtnName(R.string.string_reset_btn);
        switchItem.setName(R.string.string_show_timestamp);
        switchItem.setChecked(CameraState.isRecording());
        // The shown value is "V0" followed by the stored firmware version; for example "2.6"
        // becomes "V02.6".
        appVersionItem.setValue("V0" + CameraState.firmwareVersion);
        addressItem.setName(R.string.string_address);
        wifiModeItem.setName(R.string.string_wifi_mode);
        serialItem.setName(R.string.string_serial_number);
        spinnerItem.setName(R.string.string_configuration);

        // Index 0 means on and index 1 means off, the same mapping used for the auto_connect
        // preference.
        final String[] arrayList = {getResources().getString(R.string.string_configuration_on),
                getResources().getString(R.string.string_configuration_off)};

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, arrayList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                textView.setTextColor(getResources().getColor(R.color.white_n));
                return textView;
            }
        };

        spinnerItem.getSpinner().getBackground().setColorFilter(getResources().getColor(R.color.dark_wine), PorterDuff.Mode.SRC_ATOP);
        spinnerItem.getSpinner().getPopupBackground().setColorFilter(getResources().getColor(R.color.clear_white), PorterDuff.Mode.SRC_ATOP);

        // Runs on every layout pass and repaints the selected spinner text opaque white each time.
        spinnerItem.getSpinner().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TextView textView = (TextView) spinnerItem.getSpinner().getSelectedView();
                textView.setTextColor(0xffffffff);
            }
        });

        spinnerItem.getSpinner().setAdapter(arrayAdapter);
        // When auto_connect is missing it defaults to true, so position 0 (on) is selected;
        // passing false skips the selection animation.
        spinnerItem.getSpinner().setSelection(preferences.getBoolean("auto_connect", true) ? 0 : 1, false);

        if (CameraState.getSdCardStatus().equals(CameraState.deviceName)) {

            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder().url(versionUrl).build();
            Call call = httpClient.newCall(request);
            // enqueue runs the callback on an OkHttp worker thread, which is why onVersionChecked
            // posts its view changes with runOnUiThread.
            call.enqueue(
                    new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // If reading or parsing throws here, the exception is swallowed
                                // and onVersionChecked is not called; a network failure also
                                // leaves the rows as they are.
                                String result = response.body().string();
                                parseVersionJson(result);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                        }
                    }
            );
        } else {
            // No request is made; onVersionChecked compares whatever value the SD card status
            // already holds.
            onVersionChecked();
        }
    }

    /**
     * Builds the toolbar with an empty title and a custom up icon; tapping navigation sets leaving
     * before finish, so onPause releases the service binding.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tlb_setting);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.clear_rd);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaving = true;
                finish();
            }
        });
    }

    /**
     * Builds "V<major>.<minor>" from the reply; {"major":2,"minor":7} becomes "V2.7" and is stored
     * as the SD card status. onVersionChecked runs whether or not parsing succeeds; on failure the
     * stored value is left unchanged.
     */
    private void parseVersionJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            CameraState.setSdCardStatus("V" + object.getInt("major") + "." + object.getInt("minor"));
            onVersionChecked();
        } catch (Exception e) {
            onVersionChecked();
        }
    }

    /**
     * Routes the row clicks to onClick. The switch writes the recording flag into CameraState, and
     * the spinner writes auto_connect.
     */
    private void setListeners() {
        deviceNameItem.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        firmwareItem.setOnClickListener(this);
        appVersionItem.setOnClickListener(this);
        addressItem.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        titleView.setOnClickListener(this);

        // initSettings already set the checked state before this listener exists, so that first
        // value is not written back.
        switchItem.getButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CameraState.setRecording(isChecked);
            }
        });

        updateHintView.setOnClickListener(this);
        wifiModeItem.setOnClickListener(this);
        serialItem.setOnClickListener(this);

        spinnerItem.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // commit writes the preference synchronously; position 0 stores true and any other
                // position stores false.
                preferences.edit().putBoolean("auto_connect", position == 0).commit();

                // The brand is upper-cased before the comparison, so any casing of the name
                // matches; only turning the setting off shows the hint.
                if (position != 0 && Build.BRAND.toUpperCase().equals("SONY")) {
                    MessageDialog messageDialog = new MessageDialog(
                            AdvancedSettingActivity.this,
                            getResources().getString(R.string.application_name),
                            getResources().getString(R.string.hint_turn_off_autoconnect),
                            false) {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.bt_confirm:
                                    this.close();
                                    break;
                            }
                        }
                    };
                    messageDialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Registered on the service in onServiceConnected; each callback only logs or does nothing.
     */
    private final BleCallback bleListener = new BleCallback() {
        @Override
        public void onDeviceFound(String deviceAddress, String deviceName, int rssi, int deviceType, byte[] scanRecord, ParcelUuid[] uuids) {

        }

        @Override
        public void onCharacteristicFound() {
            Log.e("ConnectingActivity", "onDeviceCharacteristicFound");
        }

        @Override
        public void onConnectionStateChanged(String deviceAddress, int state) {
            Log.e("LiveViewActivityTest", "deviceAddress : " + deviceAddress + " , state : " + state);
        }

        @Override
        public void onRssiRead(String deviceAddress, int rssi, int status) {
            Log.e("LiveViewActivityTest", "deviceAddress : " + deviceAddress + " , rssi : " + rssi);
        }
    };

    /**
     * The dialog gets the commander through setPresenter and opens through showDialog, so it is
     * dropped if another dialog is still showing.
     */
    private void showNameDialog(String name) {
        NameInputDialog d = new NameInputDialog(this, name, new DialogCallback() {
            @Override
            public void onClose() {
                // The dialog took over the commander's listener through setPresenter. Control
                // is given back here on close and on result, so command replies reach this
                // activity again.
                deviceController.setListener(AdvancedSettingActivity.this);
            }

            @Override
            public void onResult(final String name) {
                // The row is updated through runOnUiThread, so onResult may be called from any
                // thread.
                AdvancedSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceNameItem.setValue(name);
                    }
                });
                deviceController.setListener(AdvancedSettingActivity.this);
            }
        });
        d.setPresenter(deviceController);
        showDialog(d);
    }


    /**
     * Builds the loading dialog on first use and reuses that one instance afterwards.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }

        loadingDialog.show();
    }

    /**
     * Shows at most one of these dialogs at a time. A call made while pendingDialog is still
     * visible returns without showing the new dialog, and that dialog's callbacks never run.
     */
    private void showDialog(BaseDialog dialog) {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            return;
        }

        pendingDialog = dialog;
        dialog.show();
    }

    /**
     * Same pattern as showNameDialog, but the commander is handed over with attachController and
     * the result fills the address row.
     */
    private void showAddressDialog(String address) {
        PairChoiceDialog d = new PairChoiceDialog(this, address, new DialogCallback() {
            @Override
            public void onClose() {
                deviceController.setListener(AdvancedSettingActivity.this);
            }

            @Override
            public void onResult(final String address) {
                AdvancedSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addressItem.setValue(address);
                    }
                });
                deviceController.setListener(AdvancedSettingActivity.this);
            }
        });
        d.attachController(deviceController);
        showDialog(d);
    }

    /**
     * Only the confirm button is handled: it passes null to the dialog's listener when one is set,
     * then closes the dialog.
     */
    private void showMessage(String message) {

        MessageDialog messageDialog = new MessageDialog(
                this,
                getResources().getString(R.string.application_name),
                message,
                false) {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bt_confirm:
                        if (this.listener != null) this.listener.onResult(null);
                        this.close();
                        break;
                }
            }
        };
        messageDialog.show();
    }

    /**
     * Shows the version the server announced ("V<major>.<minor>") and the update hint when it is newer
     * than the camera's hardware revision.
     */
    private void onVersionChecked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String latest = CameraState.getSdCardStatus();
                // Only a value starting with "V" is compared; for example "V2.7" against revision
                // "2.5" gives 2.7 > 2.5, so the row and the hint appear. Any other value leaves
                // both unchanged.
                if (latest.startsWith("V") && Float.valueOf(latest.substring(1)) > Float.valueOf(CameraState.getHardwareRev())) {
                    appVersionItem.setValue(latest);
                    appVersionItem.setVisibility(View.VISIBLE);
                    updateHintView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Same pattern as showNameDialog, using setController; the result fills the schedule row.
     */
    private void showSerialDialog(String serial) {
        ScheduleDialog d = new ScheduleDialog(this, serial, new DialogCallback() {
            @Override
            public void onClose() {
                deviceController.setListener(AdvancedSettingActivity.this);
            }

            @Override
            public void onResult(final String serialNumber) {
                AdvancedSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serialItem.setValue(serialNumber);
                    }
                });
                deviceController.setListener(AdvancedSettingActivity.this);
            }
        });
        d.setController(deviceController);
        showDialog(d);
    }

    /**
     * This dialog gets no commander, and its callbacks never touch the listener; a result only
     * fills the Wi-Fi mode row.
     */
    private void showWifiModeDialog(String mode) {
        WifiModeDialog d = new WifiModeDialog(this, mode, new DialogCallback() {
            @Override
            public void onClose() {
            }

            @Override
            public void onResult(final String serialNumber) {
                AdvancedSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wifiModeItem.setValue(serialNumber);
                    }
                });
            }
        });
        showDialog(d);
    }

    /**
     * Any value reply is treated as an applied update: a message is shown and the loading and
     * progress dialogs closed.
     */
    @Override
    public void onValueReceived(int val) {
        // The message is shown before the dialogs are closed, and the reply value itself is
        // ignored.
        showMessage(getResources().getString(R.string.string_updated_main));
        dismissLoading();
        dismissProgress();
    }

    @Override
    public void onRawFrame(final int id, final int seq, final int received, final int length, final byte[] data) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only frames with id 4096 report upload progress
                if (id != 4096) {
                    return;
                }
                // Progress is the fraction of bytes received; 51200 of 102400 gives 0.5, which is
                // shown as 50. setProgress needs a progress dialog made by showProgressDialog.
                float p = (float) received / length;
                setProgress((int) (100.0F * p), getResources().getString(R.string.string_in_progress));
                Log.e("rlen =", Float.toString(received));
                Log.e("len =", Float.toString(length));
                Log.e("pg =", Float.toString(p));
            }
        });
    }

    @Override
    public void onCommandResult(final int command, final int errorCode) {
        // Posts all handling to the UI thread. Java matches the listed ids first whatever their
        // position in the switch, so default takes every other id, including the version info
        // reply.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (command) {
                    default:
                        String hardwareVersion = CameraState.getHardwareRev();

                        firmwareItem.setValue("V" + hardwareVersion);

                        // Below revision 2.5 the revision is compared with firmwareVersion; at 2.5
                        // or above it is compared with appVersion, and the schedule row is shown
                        // too. For example, revision 2.6 with appVersion 2.8 shows the hint.
                        if (Float.valueOf(hardwareVersion) < Float.valueOf("2.5")) {
                            if (Float.valueOf(hardwareVersion) < Float.valueOf(CameraState.firmwareVersion)) {
                                updateHintView.setVisibility(View.VISIBLE);
                                appVersionItem.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (Float.valueOf(hardwareVersion) < Float.valueOf(CameraState.appVersion)) {
                                updateHintView.setVisibility(View.VISIBLE);
                                appVersionItem.setVisibility(View.VISIBLE);
                            }

                            serialItem.setVisibility(View.VISIBLE);
                        }

                        String name = CameraState.getPixelLabel();
                        deviceNameItem.setValue(name);
                        String address = CameraState.getBatteryLabel();
                        addressItem.setValue(address);
                        // A missing wifi_connect_mode preference reads as 0 before FileUtils turns
                        // it into a label.
                        String mode = FileUtils.getStatusLabel(preferences.getInt("wifi_connect_mode", 0));
                        wifiModeItem.setValue(mode);
                        serialItem.setValue(CameraState.getSettingsLabel());

                        dismissLoading();

                        // The flag is cleared before ready is checked, so a camera that is not
                        // ready gets no prompt now and none on later replies.
                        if (wifiSetupPending) {
                            wifiSetupPending = false;
                            if (CameraState.ready) {
                                MessageDialog dialog = new MessageDialog(
                                        AdvancedSettingActivity.this,
                                        getResources().getString(R.string.application_name),
                                        getResources().getString(R.string.hint_update_firmware),
                                        true) {
                                    @Override
                                    public void onClick(View view) {
                                        switch (view.getId()) {
                                            case R.id.bt_confirm:
                                                showProgressDialog(getResources().getString(R.string.hint_uploading_firmware), getResources().getString(R.string.string_in_progress));
                                                if (Float.valueOf(CameraState.getHardwareRev()) < Float.valueOf("2.5"))
                                                    deviceController.sendText41(CameraState.firmwareFile);
                                                else
                                                    deviceController.sendText41(CameraState.bootFile);
                                                this.close();
                                                break;

                                            case R.id.bt_cancel:
                                                this.close();
                                                break;
                                        }
                                    }
                                };
                                dialog.hideTitle();
                                dialog.show();
                            }
                        }
                        break;
                    case 65577:
                        // Only a zero error code starts the upload; any other code leaves the
                        // progress dialog open with no further step.
                        if (errorCode == 0) {
                            uploadFirmware();
                        }
                        break;
                    case 65578:
                        Log.e("errorCode =", Integer.toString(errorCode));
                        // After a zero error code the bar is set to 100 and the version is
                        // requested again; that reply refreshes the rows through the default
                        // branch.
                        if (errorCode == 0) {
                            setProgress(100, getResources().getString(R.string.string_in_progress));
                            deviceController.requestVersion();
                        }
                        break;
                    case 65584:
                        // Version info is requested again under a loading dialog; its reply lands
                        // in the default branch.
                        deviceController.sendVersionInfo();
                        showLoading();
                        break;
                    case 260:
                        dismissLoading();
                        // When CameraState reports no connection a notice is shown; otherwise
                        // showWifiDialog picks between the Wi-Fi and update prompts.
                        if (!CameraState.isConnected()) {
                            MessageDialog dialog = new MessageDialog(
                                    AdvancedSettingActivity.this,
                                    getResources().getString(R.string.application_name),
                                    getResources().getString(R.string.hint_wifi_not_connected),
                                    false) {
                                @Override
                                public void onClick(View view) {
                                    switch (view.getId()) {
                                        case R.id.bt_confirm:
                                            this.close();
                                            break;
                                    }
                                }
                            };
                            dialog.show();
                        } else {
                            showWifiDialog();
                        }
                        break;

                    case 259: {
                        // A capture mode from 1 to 100 is used as the progress percentage, and the
                        // status is polled again after two seconds; for example, 40 sets the bar
                        // to 40 and polls. Any other value ends with the reset-failed message.
                        int p = CameraState.getCaptureMode();
                        if (p > 0 && p <= 100) {
                            setProgress(p, getResources().getString(R.string.string_submitting_command));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Placed in finally so the poll is sent even if the sleep
                                        // is interrupted; the call runs on the background thread.
                                        deviceController.requestStatusF();
                                    }
                                }
                            }).start();
                        } else {
                            setProgress(100, getResources().getString(R.string.string_submitting_command));
                            dismissProgress();
                            showMessage(getResources().getString(R.string.hint_reset_failed));
                        }
                    }
                    break;

                    case 65663:
                        // With sdAvailable set, onPause skips the unbind and onDestroy releases
                        // the binding; an onResume would also finish at once.
                        CameraState.sdAvailable = true;
                        dismissProgress();
                        AdvancedSettingActivity.this.finish();
                        break;

                    case 55: {
                        // Cycle the Wi-Fi channel 1 -> 6 -> 11 -> 1
                        switch (CameraState.getWifiMode()) {
                            case 1:
                                deviceController.sendTimeout(6);
                                break;
                            case 6:
                                deviceController.sendTimeout(11);
                                break;
                            case 11:
                                deviceController.sendTimeout(1);
                                break;
                            // Any other current channel, for example 3, is moved to 11.
                            default:
                                deviceController.sendTimeout(11);
                                break;
                        }
                    }
                    break;
                    case 65591: {
                        Log.e("getWifiChannel=", String.valueOf(CameraState.getWifiMode()));

                        // The camera link is dropped before the channel hint is shown, and the
                        // dialog only offers a confirm button.
                        CameraLink.disconnect();
                        dismissLoading();
                        MessageDialog dialog = new MessageDialog(
                                AdvancedSettingActivity.this,
                                getResources().getString(R.string.application_name),
                                getResources().getString(R.string.hint_wifi_channel),
                                false) {
                            @Override
                            public void onClick(View view) {
                                switch (view.getId()) {
                                    case R.id.bt_confirm:
                                        this.close();
                                        break;
                                }
                            }
                        };
                        dialog.show();
                    }
                    break;

                }
            }
        });
    }

    /**
     * Precondition: showProgressDialog must have run at least once, since progressDialog is used
     * without a null check.
     */
    public void setProgress(int p, String s) {
        progressDialog.setProgress(p);
        progressDialog.setMessage(s);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onPause follows after this returns, so it still sees the flag and releases the binding.
        leaving = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itm_device_name:
                showNameDialog("");
                break;

            case R.id.itm_update:
                showLoading();
                // The loading dialog stays up until a reply closes it.
                deviceController.requestStatusC();
                break;

            case R.id.itm_mac_address:
                // Address editing needs revision 2.31 or higher; for example "2.3" shows the
                // cannot-adjust message instead.
                if (Float.valueOf(CameraState.getHardwareRev()) >= 2.31F) {
                    showAddressDialog("");
                } else {
                    MessageDialog messageDialog = new MessageDialog(
                            this,
                            getResources().getString(R.string.application_name),
                            getResources().getString(R.string.cannot_adjust_parameter),
                            false) {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.bt_confirm:
                                    this.close();
                                    break;
                            }
                        }
                    };
                    messageDialog.show();
                }
                break;

            case R.id.itm_reset: {
                MessageDialog dialog = new MessageDialog(
                        this,
                        getResources().getString(R.string.application_name), getResources().getString(R.string.hint_reset_prompt),
                        true) {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.bt_confirm:

                                showProgressDialog(getResources().getString(R.string.string_reset_title), getResources().getString(R.string.string_submitting_command));
                                // The reset is sent and status polling starts at once; the 259
                                // replies then drive the progress bar. The camera client is closed
                                // before the prompt closes.
                                deviceController.sendReset();
                                deviceController.requestStatusF();
                                CameraClient.getInstance().close();
                                this.close();
                                break;

                            case R.id.bt_cancel:
                                this.close();
                                break;
                        }
                    }
                };
                dialog.hideTitle();
                dialog.show();
            }
            break;

            case R.id.txv_firmware_version_hint:
                showLoading();
                deviceController.requestStatusG();
                break;

            case R.id.itm_wifi_mode:
                showWifiModeDialog("");
                break;

            case R.id.itm_schedule:
                // The schedule dialog needs revision 2.41 or higher; "2.4" gets the cannot-adjust
                // message.
                if (Float.valueOf(CameraState.getHardwareRev()) >= 2.41F) {
                    showSerialDialog("");
                } else {
                    MessageDialog messageDialog = new MessageDialog(
                            this,
                            getResources().getString(R.string.application_name),
                            getResources().getString(R.string.cannot_adjust_parameter),
                            false) {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.bt_confirm:
                                    this.close();
                                    break;
                            }
                        }
                    };
                    messageDialog.show();
                }
                break;

            case R.id.txv_title:
                showLoading();
                deviceController.requestStatusD();
                break;

        }
    }

    /**
     * The order matters: the layout must exist before bindViews, and the fields must be bound
     * before initSettings and setListeners use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);

        initToolbar();
        bindViews();
        initSettings();
        setListeners();
    }

    /**
     * On pause the service is released only when leaving is set and the SD card is not available;
     * a binding still held is released in onDestroy. A pause
     * without leaving, for example while a dialog covers the screen, keeps the Bluetooth binding.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!CameraState.sdAvailable && leaving) {
            if (deviceController != null) {
                // The commander is stopped before the service is unbound; bound is then cleared so
                // onDestroy does not unbind a second time.
                deviceController.stop();
            }
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once the SD card is available the screen closes without binding again.
        if (CameraState.sdAvailable) {
            finish();
            return;
        }

        // A resume after a pause that kept the binding, such as one caused by a covering dialog,
        // returns here without binding again; the first resume binds because bound starts false.
        if (bound && !leaving) return;
        bound = true;
        leaving = false;

        Intent i = new Intent(this, BluetoothLeService.class);
        bindService(i, serviceConnection, BIND_AUTO_CREATE);
        // CameraLink is pointed at this activity again on every resume that rebinds.
        CameraLink.setCallback(this);
    }

    /**
     * Builds a new dialog on each call with its cancel button hidden; if cancel is ever triggered,
     * the commander's session is reset.
     */
    public void showProgressDialog(String title, String message) {
        progressDialog = new ProgressDialog(this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                deviceController.resetSession();
            }
        });
        progressDialog.setCancelVisibility(View.GONE);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setHint("%");
        progressDialog.show();
    }
}
