package com.zaldarix.bcc.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zaldarix.bcc.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.ble.CameraLink;
import app.camera.protocol.CameraState;
import camera.CameraDevice;
import camera.CameraStandIn;

/** What the camera screens' tests share: the camera stand-in, the service they bind, and waiting. */
class CameraScreens {
    static CameraDevice camera;
    static BluetoothLeService service;
    /**
     * Callbacks already told a network is available; each is told once per run, and start empties
     * the set.
     */
    private static final Set<ConnectivityManager.NetworkCallback> joined = new HashSet<>();

    /** The camera is on and in reach, and the app's Bluetooth service is there to bind. */
    static CameraDevice start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Disconnects before clearing the queue, so nothing is queued again for the old link.
        CameraLink.disconnect();
        // Frames an earlier run left queued would keep the new link waiting for their replies.
        CameraLink.getCommandQueue().clear();
        // Static state left by an earlier test would let waits pass at once.
        CameraState.ready = false;
        CameraState.sdAvailable = false;
        joined.clear();
        camera = CameraStandIn.start();
        service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(null));
        return camera;
    }

    /** The Bluetooth link is up, as ConnectingActivity leaves it, for screens entered from live view. */
    static void connect() {
        service.connect(CameraStandIn.ADDRESS, false);
        // CameraState holds the camera's name as its version after connecting;
        // LiveViewActivityTest checks that value.
        CameraState.setVersion(CameraStandIn.NAME);
        idle(500);
    }

    static void stop() throws Exception {
        CameraLink.disconnect();
        camera.close();
    }

    /** Runs the main looper, with its clock, for about ms milliseconds. */
    static void idle(long ms) {
        // The condition never holds, so this runs the full time and returns without failing.
        waitUntil(() -> false, ms, false);
    }

    static void waitUntil(BooleanSupplier done) {
        // Up to 60 s, failing the test on timeout.
        waitUntil(done, 60000, true);
    }

    /**
     * Runs the main looper until done holds; the phone joins each Wi-Fi network the app asks for,
     * as the system does once the person accepts it.
     */
    private static void waitUntil(BooleanSupplier done, long ms, boolean failLate) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // Checked before each round, so a condition that already holds returns without running
            // the looper.
            if (System.currentTimeMillis() > end) {
                if (failLate) {
                    fail("waited " + ms + " ms");
                }
                return;
            }
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                if (joined.add(callback)) {
                    // Every requested network is reported as the same network, id 1.
                    callback.onAvailable(ShadowNetwork.newInstance(1));
                }
            }
            // Each round moves the looper clock on 10 ms and sleeps 10 ms, so the main thread and
            // the camera's background threads both progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
