package app.gatt;

/**
 * What BluetoothLeService hands to BleCommander: camera replies and link trouble.
 */
public interface GattCallback {
    /** The link dropped (the GATT status), or a frame got no reply in time (its command word). */
    void onStatus(int gattStatus);

    /** One 20-byte reply; complete is true when no written frame waits for a reply any more. */
    void onDataReceived(byte[] reply, boolean complete);

    void onFrameReceived(int command, int length, byte[] data);
}
