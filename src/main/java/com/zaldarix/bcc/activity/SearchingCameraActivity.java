/*
 * Lists nearby cameras and hands the chosen one's address to ConnectingActivity. onCreate binds
 * BluetoothLeService, and once the binding arrives the connection registers bleCallback and starts
 * a scan. Each onDeviceFound is handed to addDevice on the UI thread. addDevice grows
 * deviceAddresses and deviceAdapter together, so a list position is also an index into
 * deviceAddresses. onResume shows a text chosen by the static reconnect flag and then clears it,
 * and it re-registers the callback and scans again when the service is already bound.
 */
package com.zaldarix.bcc.activity;

import base.BaseActivity;

import bluetooth.BleCallback;

import app.files.DeviceNameStore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;

import java.util.ArrayList;

/**
 * 搜尋相機 Activity: the camera part's first screen. It scans for cameras, lists each one under
 * its custom name (DeviceNameStore) or else its Bluetooth name, and a pick opens
 * ConnectingActivity with the camera's address.
 */
public class SearchingCameraActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Set before this screen is shown again after the camera link was lost or closed.
     */
    private static boolean reconnect = false;

    private BluetoothLeService bluetoothService;
    /**
     * Addresses in list order: entry i is the camera shown in row i of deviceAdapter, which is how
     * onItemClick turns a tapped row into an address.
     */
    private final ArrayList<String> deviceAddresses = new ArrayList<String>();
    private ArrayAdapter<String> deviceAdapter;
    private TextView statusText;

    public static void setReconnect(boolean value) {
        reconnect = value;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder only exists inside this process, so the cast to LocalBinder gives direct
            // access to the running service object.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (bluetoothService != null) {
                // The callback is set before the scan starts so that the first results already
                // reach addDevice.
                bluetoothService.setBleCallback(bleCallback);
                bluetoothService.startScanning();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };

    private final BleCallback bleCallback = new BleCallback() {
        @Override
        public void onDeviceFound(final String deviceAddress, final String deviceName, int rssi, int type,
                byte[] scanRecord, ParcelUuid[] serviceUuids) {
            // Adapter changes must be made on the UI thread; runOnUiThread runs the add at once
            // when the call already comes from that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(deviceAddress, deviceName);
                }
            });
        }

        @Override
        public void onCharacteristicFound() {
        }

        @Override
        public void onConnectionStateChanged(String deviceAddress, int state) {
        }

        @Override
        public void onRssiRead(String deviceAddress, int rssi, int status) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching_camera);
        statusText = (TextView) findViewById(R.id.searching_camera_status);
        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = (ListView) findViewById(R.id.searching_camera_list);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reconnect text is shown for one visit only, because the flag is cleared right after
        // it is read; a later resume shows the empty-list text.
        statusText.setText(reconnect ? R.string.searching_camera_reconnect : R.string.searching_camera_empty);
        reconnect = false;
        // The first scan starts once the service is bound; coming back to this screen scans again.
        if (bluetoothService != null) {
            bluetoothService.setBleCallback(bleCallback);
            bluetoothService.startScanning();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate; the service's scan callback stays
        // registered until the service itself is torn down.
        unbindService(serviceConnection);
    }

    /**
     * Each address is listed once, under its custom name when one was saved for it.
     */
    private void addDevice(String deviceAddress, String deviceName) {
        // A scan reports the same camera many times, so a repeated address returns here and the
        // list keeps one row per camera.
        if (deviceAddresses.contains(deviceAddress)) {
            return;
        }
        // An empty string means that no custom name was saved for this address.
        String customName = new DeviceNameStore().getCustomNameByAddress(deviceAddress);
        deviceAddresses.add(deviceAddress);
        // Falls back from the custom name to the Bluetooth name, then to the address. For example,
        // a camera with no saved name and no advertised name is listed as its address.
        deviceAdapter.add(customName.equals("") ? (deviceName == null ? deviceAddress : deviceName) : customName);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scanning stops before the connect screen opens; returning here runs onResume, which
        // starts a new scan.
        bluetoothService.stopScanning();
        Intent intent = new Intent(this, ConnectingActivity.class);
        intent.putExtra("device_address", deviceAddresses.get(position));
        startActivity(intent);
    }
}
