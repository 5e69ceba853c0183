/*
 * Registers a CameraDevice model with Robolectric's Bluetooth shadows so the app can scan for it
 * and connect over GATT. start() builds the device and registers it; each GATT connection the app
 * opens is routed to link(), which installs the service and a callback wrapper that feeds writes
 * to the device and posts its replies back as notifications. dropLink() needs such a connection
 * first, since it acts on the stored link.
 */
package camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.zaldarix.bcc.service.BluetoothLeService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.util.function.Consumer;

import app.ble.CameraLink;
import app.db.DatabaseHelper;

/**
 * Brings the camera stand-in (stubs/camera/CameraDevice) up for a run under Robolectric: the
 * Bluetooth adapter lists and scans it, a GATT connection to it reaches the device model through
 * Robolectric's Bluetooth shadows, and the app's Wi-Fi side is pointed at its loopback listener.
 */
public class CameraStandIn {
    public static final String ADDRESS = "0C:AE:7D:12:43:01";
    /** The camera's BLE name, which is also the name of its own Wi-Fi network. */
    public static final String NAME = "CAM-1243";

    /**
     * Set by start and captured by each link, so a later start does not redirect links already
     * made.
     */
    private static CameraDevice device;
    /**
     * The most recent connection, the one dropLink acts on.
     */
    private static BluetoothGatt gatt;

    public static CameraDevice start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The app keeps one open database for the process: a run starts on a new one, not on the
        // names and passwords an earlier test saved.
        DatabaseHelper.getInstance(app).close();
        // Granted up front so Bluetooth and location permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        device = new CameraDevice("HomeNetwork", "Office-5G", "Cafe Guest WiFi", "Neighbour");
        // Must follow the device's creation, since the port comes from it.
        CameraLink.cameraHost = "127.0.0.1";
        CameraLink.cameraPort = device.getPort();

        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice camera = adapter.getRemoteDevice(ADDRESS);
        shadowOf(camera).setName(NAME);
        // Every GATT connect to this device is handed to link.
        shadowOf(camera).setGattConnectionInterceptor(CameraStandIn::link);
        // Listed as connected for GATT and offered as a scan result with RSSI -52, the same value
        // link reports.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, camera);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(camera, null, -52, 0));
        return device;
    }

    /** The camera goes out of range: the app's GATT link reports a disconnection. */
    public static void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /**
     * Builds a primary service with a write and a notify characteristic, the latter carrying the
     * client-config descriptor, makes them discoverable and notifiable, then swaps the app's
     * callback for a forwarding wrapper.
     */
    private static void link(final BluetoothGatt connection) {
        gatt = connection;
        final ShadowBluetoothGatt shadow = shadowOf(connection);
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(-52);

        final BluetoothGattCallback app = shadow.getGattCallback();
        final Handler main = new Handler(Looper.getMainLooper());
        final CameraDevice camera = device;
        // Replies are posted to the main looper, so each arrives only once that looper runs, after
        // the write callback that caused it has returned; the notify value is set first so a read
        // matches the notification.
        final Consumer<byte[]> deliver = reply -> main.post(() -> {
            notify.setValue(reply);
            app.onCharacteristicChanged(connection, notify, reply);
        });
        camera.setNotifier(deliver);
        // Only the callbacks below reach the app through the wrapper; others fall to
        // BluetoothGattCallback's empty defaults, while notifications go to the app's callback
        // directly.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                // Only writes to the write characteristic go to the device; each answer it returns
                // becomes one notification, in order.
                if (characteristic == write) {
                    for (byte[] reply : camera.answer(characteristic.getValue())) {
                        deliver.accept(reply);
                    }
                }
            }
        });
        // Posted, so the app hears of the connection only when the main looper next runs, after
        // link has returned.
        main.post(() -> shadow.notifyConnection(ADDRESS));
    }
}
