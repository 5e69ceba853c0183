package bluetooth;

import android.os.ParcelUuid;

/**
 * What BluetoothLeService reports to the screen that registered with setBleCallback.
 */
public interface BleCallback {
    void onDeviceFound(String address, String name, int rssi, int type, byte[] scanRecord, ParcelUuid[] uuids);

    /** The camera's service is found and its replies are switched on; frames can be written. */
    void onCharacteristicFound();

    /** state is a BluetoothProfile state: 0 disconnected, 2 connected. */
    void onConnectionStateChanged(String address, int state);

    void onRssiRead(String address, int rssi, int status);
}
