/*
 * Scans for devices and reports them through the registered BleCallback, connects to one by
 * address, and after service discovery switches on replies from the notify characteristic.
 * writeFrame adds frames to the shared CameraLink command queue. writeNext sends the head of the
 * queue only when no frame is pending and no GATT operation is busy, and it arms replyTimeout for
 * frames that expect a reply. onReply or replyTimeout then removes that frame and calls writeNext
 * again, so the queue drains one frame at a time. Scan and GATT callbacks are posted to the
 * main-thread handler before they touch this state.
 */
package com.zaldarix.bcc.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

import app.ble.CameraLink;
import app.camera.protocol.CameraState;
import app.camera.protocol.CommandDispatcher;
import app.camera.protocol.FrameListener;
import app.gatt.GattCallback;
import bluetooth.BleCallback;

/**
 * The camera link over Bluetooth LE. Frames queued in CameraLink.getCommandQueue() are written one
 * at a time to the camera's write characteristic; each waits for its reply on the notify
 * characteristic, or for its timeout. All link work runs on the main thread.
 */
public class BluetoothLeService extends Service {
    /** The camera's GATT service, the characteristic frames are written to, and the one replies come on. */
    public static final UUID SERVICE_UUID = UUID.fromString("5a4c0001-7c3e-4b8e-9a61-3f2d8c0e1b70");
    public static final UUID WRITE_UUID = UUID.fromString("5a4c0002-7c3e-4b8e-9a61-3f2d8c0e1b70");
    public static final UUID NOTIFY_UUID = UUID.fromString("5a4c0003-7c3e-4b8e-9a61-3f2d8c0e1b70");
    /**
     * The standard Client Characteristic Configuration descriptor: writing to it tells the camera
     * to start or stop sending notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    /**
     * Posting every callback and queue step to the main looper runs them one after another, so the
     * busy and pending checks cannot interleave.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private String address;
    private BleCallback bleCallback;
    private GattCallback gattCallback;
    /**
     * Once enableDispatch sets this, writeNext hands frames to CommandDispatcher instead of GATT;
     * nothing in this class clears it again.
     */
    private boolean dispatching;
    /**
     * Set when services are discovered, so that only the first descriptor write afterwards reports
     * onCharacteristicFound and starts the signal-strength read.
     */
    private boolean announcing;
    /** True while a GATT write or signal-strength read waits for its completion callback. */
    private boolean busy;
    /** The frame written last, while it waits for its reply. */
    private CameraLink.Packet pending;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopScanning();
        // Cancels any armed replyTimeout before the link is closed, so it cannot run after the
        // service is gone.
        reset();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        super.onDestroy();
    }

    public void setBleCallback(BleCallback callback) {
        bleCallback = callback;
    }

    public void setGattCallback(GattCallback callback) {
        gattCallback = callback;
    }

    public void startScanning() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScanning() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /** Drops any earlier link, then connects to the camera with this Bluetooth address. */
    public void connect(String address, boolean autoConnect) {
        // Callbacks that still arrive from the closed GATT object are ignored by the g != gatt
        // checks in gattEvents.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        reset();
        this.address = address;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        // A write or read left pending on the old link will never complete, so busy is cleared
        // here or the queue would stay blocked.
        busy = false;
        // getRemoteDevice throws IllegalArgumentException when the address is not a valid
        // Bluetooth address.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // TRANSPORT_LE asks for an LE link even when the device also supports classic Bluetooth.
        gatt = device.connectGatt(this, autoConnect, gattEvents, BluetoothDevice.TRANSPORT_LE);
    }

    /** Switches the camera's replies on or off. */
    public void setNotifications(boolean enabled) {
        // Does nothing until onServicesDiscovered has found the notify characteristic.
        if (gatt == null || notifyCharacteristic == null) {
            return;
        }
        gatt.setCharacteristicNotification(notifyCharacteristic, enabled);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The result of this write arrives in onDescriptorWrite, which then calls writeNext.
            gatt.writeDescriptor(descriptor);
        }
    }

    /** Queues a 20-byte frame; timeoutMs is how long its reply may take, -1 when none is awaited. */
    public void writeFrame(byte[] frame, int timeoutMs) {
        // writeNext is posted rather than called, so the queue is advanced on the main thread even
        // when writeFrame is called from another thread.
        CameraLink.getCommandQueue().add(new CameraLink.Packet(frame, timeoutMs));
        handler.post(this::writeNext);
    }

    /** Forgets the frame that waits for its reply; the queue is the caller's to clear. */
    public void reset() {
        handler.removeCallbacks(replyTimeout);
        pending = null;
    }

    /** Ends scanning and the wait for a reply. */
    public void stop() {
        stopScanning();
        reset();
    }

    /**
     * Drops the queued frames. The GATT link itself stays up, so frames sent right after still go
     * out; it is closed by the next connect() and when the service ends.
     */
    public void disconnect() {
        CameraLink.getCommandQueue().clear();
        reset();
    }

    /** Routes the frames to the app's own virtual camera instead of the radio. */
    public void enableDispatch() {
        dispatching = true;
        CommandDispatcher.startWorker();
        CommandDispatcher.setSender(new FrameListener() {
            @Override
            public void onFrame(byte[] data) {
            }

            @Override
            public void onMetadata(final byte[] reply) {
                handler.post(() -> onReply(reply));
            }
        }, "BLE");
    }

    private void writeNext() {
        CameraLink.Packet packet = (CameraLink.Packet) CameraLink.getCommandQueue().peek();
        // Only one frame is in flight at a time. A frame waiting for its reply (pending) or a GATT
        // operation that has not completed (busy) leaves the queue untouched until onReply,
        // replyTimeout, onCharacteristicWrite or onReadRemoteRssi calls here again.
        if (pending != null || packet == null || busy) {
            return;
        }
        pending = packet;
        if (dispatching) {
            CommandDispatcher.post(packet.bytes);
        } else if (gatt != null && writeCharacteristic != null) {
            writeCharacteristic.setValue(packet.bytes);
            // writeCharacteristic returns false when the write could not be started; busy then
            // stays false, so no completion callback is awaited.
            busy = gatt.writeCharacteristic(writeCharacteristic);
        }
        // The packet's value is its timeout. For example, a frame queued with -1 is dropped from
        // the queue right after it is written, and the next write is posted. A frame queued with
        // 500 stays pending, and replyTimeout runs after 500 ms unless a matching reply cancels
        // it.
        if (packet.value < 0) {
            CameraLink.getCommandQueue().remove(packet);
            pending = null;
            handler.post(this::writeNext);
        } else {
            handler.postDelayed(replyTimeout, packet.value);
        }
    }

    /** A frame that got no reply in time is reported with its command word. */
    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            CameraLink.Packet packet = pending;
            if (packet == null) {
                return;
            }
            // A frame that timed out is dropped, not retried, and writeNext moves on to the next
            // frame.
            CameraLink.getCommandQueue().remove(packet);
            pending = null;
            if (gattCallback != null) {
                gattCallback.onStatus(CameraState.decodeInt(packet.bytes, 0, 4));
            }
            writeNext();
        }
    };

    /** A reply ends the wait of the frame with the same command number (its low 16 bits). */
    private void onReply(byte[] reply) {
        CameraLink.Packet packet = pending;
        // Only the first two bytes are compared. A reply that does not match still goes to
        // gattCallback, but the pending frame keeps waiting.
        if (packet != null && CameraState.decodeInt(reply, 0, 2) == CameraState.decodeInt(packet.bytes, 0, 2)) {
            handler.removeCallbacks(replyTimeout);
            CameraLink.getCommandQueue().remove(packet);
            pending = null;
        }
        if (gattCallback != null) {
            // The flag is true only when no frame is waiting and the queue is empty, which means
            // this reply was the last one awaited.
            gattCallback.onDataReceived(reply, pending == null && CameraLink.getCommandQueue().isEmpty());
        }
        writeNext();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(() -> {
                BluetoothDevice device = result.getDevice();
                ScanRecord record = result.getScanRecord();
                // The scan record and its UUID list can be missing, so each is passed on as null
                // rather than converted.
                List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
                if (bleCallback != null) {
                    bleCallback.onDeviceFound(device.getAddress(), device.getName(), result.getRssi(), device.getType(),
                            record == null ? null : record.getBytes(),
                            uuids == null ? null : uuids.toArray(new ParcelUuid[0]));
                }
            });
        }
    };

    private final BluetoothGattCallback gattEvents = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> {
                // Events from a GATT object that connect() has already replaced are ignored.
                if (g != gatt) {
                    return;
                }
                if (bleCallback != null) {
                    bleCallback.onConnectionStateChanged(address, newState);
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The link becomes usable only after discovery; the next step runs in
                    // onServicesDiscovered.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Clearing pending and busy keeps the next connect from being blocked. The
                    // queued frames themselves are kept.
                    reset();
                    busy = false;
                    if (gattCallback != null) {
                        gattCallback.onStatus(status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(() -> {
                BluetoothGattService service = g.getService(SERVICE_UUID);
                // Discovery results from a replaced link, or from a device without the camera
                // service, leave the characteristics unset.
                if (g != gatt || service == null) {
                    return;
                }
                writeCharacteristic = service.getCharacteristic(WRITE_UUID);
                notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
                announcing = true;
                setNotifications(true);
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (announcing) {
                    announcing = false;
                    if (bleCallback != null) {
                        bleCallback.onCharacteristicFound();
                    }
                    // busy holds back the first frame until onReadRemoteRssi reports the read's
                    // result.
                    busy = g.readRemoteRssi();
                }
                // Called after every descriptor write, including one that switches notifications
                // off, so queued frames continue.
                writeNext();
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                busy = false;
                writeNext();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older Android versions call this two-argument form; it forwards the characteristic's
            // current value to the three-argument one.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The value is copied before it is posted, because the characteristic's buffer can
            // change with a later notification before onReply runs.
            final byte[] reply = value.clone();
            handler.post(() -> onReply(reply));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, final int rssi, final int status) {
            handler.post(() -> {
                if (bleCallback != null) {
                    bleCallback.onRssiRead(address, rssi, status);
                }
                // A reading from a replaced link is still reported, but only the current link's
                // read clears busy and advances the queue.
                if (g == gatt) {
                    busy = false;
                    writeNext();
                }
            });
        }
    };
}
