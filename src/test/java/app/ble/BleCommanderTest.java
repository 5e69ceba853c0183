/*
 * Drives BleCommander against a BluetoothLeService built by Robolectric and connected to the
 * CameraStandIn camera, and checks what each command changes in CameraState, on the camera and in
 * the listeners. Setup binds the service, hooks up a BleCallback and a CommandListener that record
 * into events and results, then scans and connects before any test runs. Each test sends commands
 * and runs the main looper so the answers are delivered. CameraState and CameraLink are static and
 * carry over between tests, so teardown disconnects CameraLink and closes the camera after every
 * test.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.ParcelUuid;

import com.zaldarix.bcc.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.camera.protocol.CameraState;
import bluetooth.BleCallback;
import camera.CameraDevice;
import camera.CameraStandIn;

/** The camera link as the camera screens use it: BleCommander over BluetoothLeService, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleCommanderTest {
    /**
     * The camera's side of the link; tests read its settings, process state and firmware to see
     * what a command did on the camera itself.
     */
    private CameraDevice camera;
    private BluetoothLeService service;
    private BleCommander controller;
    /**
     * Text of each BleCallback and CommandListener event in arrival order; setup clears it after
     * checking the connection events, so each test sees only its own.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Command numbers passed to onCommandResult, in the order they arrive; tests compare them as
     * plain numbers.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        camera = CameraStandIn.start();
        // Robolectric builds and creates the service, and the LocalBinder returned by onBind gives
        // the instance the commander is attached to.
        service = ((BluetoothLeService.LocalBinder) Robolectric.buildService(BluetoothLeService.class).create().get()
                .onBind(new Intent())).getService();
        service.setBleCallback(new BleCallback() {
            @Override
            public void onDeviceFound(String address, String name, int rssi, int type, byte[] record, ParcelUuid[] uuids) {
                events.add("found " + address + " " + name + " " + rssi);
            }

            @Override
            public void onCharacteristicFound() {
                events.add("ready");
            }

            @Override
            public void onConnectionStateChanged(String address, int state) {
                events.add("state " + state);
            }

            @Override
            public void onRssiRead(String address, int rssi, int status) {
                events.add("rssi " + rssi);
            }
        });
        controller = new BleCommander();
        controller.attachService(service);
        controller.setListener(new CommandListener() {
            @Override
            public void onValueReceived(int status) {
                // A lost link or an unanswered command arrives here as "lost" with its status, as
                // lostLinkReachesTheListener and unansweredFrameTimesOut expect.
                events.add("lost " + status);
            }

            @Override
            public void onRawFrame(int command, int index, int offset, int length, byte[] data) {
                events.add("raw " + command + " " + offset + "/" + length);
            }

            @Override
            public void onCommandResult(int command, int value) {
                results.add(command);
            }
        });
        service.startScanning();
        service.connect(CameraStandIn.ADDRESS, false);
        idle();
        // After one idle() the events must be exactly found, state 2, ready and rssi -52, in that
        // order.
        assertEquals(Arrays.asList("found " + CameraStandIn.ADDRESS + " " + CameraStandIn.NAME + " -52", "state 2",
                "ready", "rssi -52"), events);
        events.clear();
    }

    @After
    public void close() throws Exception {
        // CameraLink is static, so disconnecting here keeps a TCP link opened by one test out of
        // the next.
        CameraLink.disconnect();
        camera.close();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock, so answers the
        // camera has posted are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 30 s of wall time, sleeping 20 ms and running the looper between checks,
        // because the TCP side answers from other threads; the final assert makes a timeout fail
        // the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void statusQueryFillsCameraState() {
        // Each request is followed by idle() so its answer is taken before the next one is sent,
        // and results then holds the two command numbers in send order.
        controller.sendStatusQuery();
        idle();
        controller.requestStatusG();
        idle();
        assertEquals(Arrays.asList(17, 260), results);
        assertEquals(80, CameraState.getBatteryLevel());
        assertEquals(12000000, CameraState.getStartUs());
        assertEquals(64.0, CameraState.getDurationSeconds(), 0.001);
        assertEquals(52.0, CameraState.getRemainingSeconds(), 0.001);
        assertEquals(0, CameraState.getProcessState());
    }

    @Test
    public void setCommandChangesTheCameraAndReadsBack() {
        controller.requestModeThree();
        idle();
        assertEquals(3, camera.getProcessState());
        assertEquals(Arrays.asList(65554), results);

        // The interval and a contrast different from the current one are set locally; syncConfig
        // must write both to the camera and clear the capture dirty flag, with the interval 5
        // expected at setting 1 as 50.
        CameraState.setCaptureInterval(5f);
        // Picks whichever of 3 or 4 is not the current contrast, so the write shows on the camera
        // whatever value an earlier test left behind.
        int contrast = CameraState.getContrast() == 4 ? 3 : 4;
        CameraState.setContrast(contrast);
        controller.syncConfig();
        idle();
        assertEquals(50, camera.getSetting(1));
        assertEquals(contrast, camera.getSetting(2));
        assertFalse(CameraState.isDirtyCapture());

        // Overwriting the local interval with 1 makes the read-back of 5 prove that the value came
        // from the camera and not from CameraState's own copy.
        CameraState.setCaptureInterval(1f);
        controller.requestStatusC();
        controller.requestStatusG();
        idle();
        assertEquals(5f, CameraState.getCaptureInterval(), 0.001);
        assertEquals(3, CameraState.getProcessState());
    }

    @Test
    public void allSettingsPickTheMatchingScene() {
        // One request fills both the hardware revision and the scene text, and reports command 0
        // to the listener.
        controller.sendAllSettings();
        idle();
        assertEquals("02.50", CameraState.getHardwareRev());
        assertEquals("Scenery", CameraState.getStatusText());
        assertEquals(Arrays.asList(0), results);
    }

    @Test
    public void liveFrameArrivesOverTcp() throws Exception {
        // The TCP link is opened and awaited first, and the response queue is emptied so the only
        // item polled is the frame answering sendFrameNumber(7).
        CameraLink.connect(CameraLink.cameraHost);
        await(() -> CameraState.ready);
        CameraLink.getResponseQueue().clear();
        controller.sendFrameNumber(7);
        idle();
        assertEquals(Arrays.asList(65569), results);
        await(() -> !CameraLink.getResponseQueue().isEmpty());
        Bitmap frame = (Bitmap) CameraLink.getResponseQueue().poll();
        assertNotNull(frame);
        assertEquals(320, frame.getWidth());

        // the camera drops the link: it is no longer ready
        camera.close();
        await(() -> !CameraState.ready);
    }

    @Test
    public void firmwareUploadIsAnswered() throws Exception {
        // This listener is given to CameraLink for the TCP side, so its raw frames go into events,
        // while command results still reach results through the commander's listener.
        CameraLink.setCallback(new CommandListener() {
            @Override
            public void onValueReceived(int status) {
            }

            @Override
            public void onRawFrame(int command, int index, int offset, int length, byte[] data) {
                events.add("raw " + command + " " + offset + "/" + length);
            }

            @Override
            public void onCommandResult(int command, int value) {
            }
        });
        CameraLink.connect(CameraLink.cameraHost);
        await(() -> CameraState.ready);
        byte[] image = new byte[2000];
        Arrays.fill(image, (byte) 7);
        // The upload is an 8-byte header followed by the 2000 image bytes; bytes 4 and 5 hold 0xD0
        // and 0x07, which is 2000 with the low byte first, and the expected raw event reports
        // offset and length 2008, the header plus the image.
        byte[] upload = new byte[8 + image.length];
        upload[0] = 42;
        upload[2] = 1;
        upload[4] = (byte) 0xD0;
        upload[5] = 0x07;
        System.arraycopy(image, 0, upload, 8, image.length);
        // The commander announces the image length over BLE before the bytes go over TCP; the test
        // then waits for result 65578 and checks that the camera stored exactly the image.
        controller.sendWithLongTimeout(image.length);
        idle();
        CameraLink.sendBytes(upload);
        await(() -> results.contains(65578));
        assertTrue(events.contains("raw 4096 2008/2008"));
        assertTrue(Arrays.equals(image, camera.getFirmware()));
    }

    @Test
    public void wifiNetworksArriveInChunks() {
        // The network list is static, so it is reset before the chunks are gathered.
        CameraState.getNetworkInfo().reset();
        controller.sendBoolConfig(true);
        controller.requestStatusG();
        idle();
        // Turning the flag on and reading status G must show connection status 15 before the flag
        // is turned off again.
        assertEquals(15, CameraState.StatusReport.wifiConnectionStatus);
        controller.sendBoolConfig(false);
        idle();
        // chunks starts at 1 and the loop stops at 10, so an unfinished list cannot loop forever;
        // ending at 4 means three requestStatusE calls completed the four names.
        int chunks = 1;
        while (!CameraState.NetworkInfo.listComplete && chunks < 10) {
            controller.requestStatusE();
            idle();
            chunks++;
        }
        assertEquals(Arrays.asList("HomeNetwork", "Office-5G", "Cafe Guest WiFi", "Neighbour"),
                CameraState.NetworkInfo.names);
        assertEquals(4, chunks);
    }

    @Test
    public void lostLinkReachesTheListener() {
        // Dropping the link must reach the BleCallback as state 0 first and then the
        // CommandListener as lost with status 0.
        CameraStandIn.dropLink();
        idle();
        assertEquals(Arrays.asList("state 0", "lost 0"), events);
    }

    @Test
    public void unansweredFrameTimesOut() {
        // The long-timeout command is never answered, so neither it nor the status request sent
        // after it yields a result.
        controller.sendWithLongTimeout(1000);
        controller.requestStatusG();
        idle();
        assertTrue(results.isEmpty());
        // Advances the looper clock by 3,000,000 ms, which is 50 minutes, past the timeout; the
        // command must then report lost with its own number and leave the command queue empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000000));
        assertEquals(Arrays.asList("lost 65578"), events);
        assertTrue(CameraLink.getCommandQueue().isEmpty());
    }

    @Test
    public void resetProgressAndIntervalSettingsReadBack() {
        // A reset followed by status F must leave capture mode at 50.
        controller.sendReset();
        controller.requestStatusF();
        idle();
        assertEquals(50, CameraState.getCaptureMode());
        // The true second member marks each pair as awaiting sync; after syncDisplayConfig the
        // camera holds 5 at setting 58 and 60 at setting 59, and both flags are back to false
        // while the values stay.
        CameraState.setModeFlagPair(5, true);
        CameraState.setSizePair(60, true);
        controller.syncDisplayConfig();
        idle();
        assertEquals(5, camera.getSetting(58));
        assertEquals(60, camera.getSetting(59));
        assertEquals(Integer.valueOf(5), CameraState.getModeFlagPair().first);
        assertFalse(CameraState.getModeFlagPair().second);
        assertFalse(CameraState.getSizePair().second);
    }
}
