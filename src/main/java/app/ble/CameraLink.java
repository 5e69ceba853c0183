/*
 * Runs one TCP link to a camera. connect starts a reader thread that opens the socket and parses
 * the incoming stream, and the static builders pack commands into 20-byte little-endian packets
 * that sendBytes writes on short-lived writer threads. Each incoming message starts with a type
 * byte: live frames go to CameraState.NetworkInfo.addFrame with a broadcast, and other typed
 * payloads go to the registered CommandListener through onRawFrame. handleResponse decodes a
 * 20-byte reply header and files its argument or buffer into CameraState or CameraClient, keyed by
 * the command word with or without the 0x10000 flag. All state is static, so there is one link per
 * process: setCallback must come before connect and sendBytes, and disconnect stops the reader by
 * setting stopped and closing the streams it blocks on.
 */
package app.ble;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zaldarix.application;

import app.camera.CameraClient;
import app.camera.protocol.CameraState;
import app.camera.protocol.CommandDispatcher;
import app.camera.HexUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class CameraLink {

    /**
     * Set true only by handleResponse when a reply to command 33 arrives, in its plain or flagged
     * form; nothing in this class sets it back to false, so it stays true across disconnects.
     */
    public static boolean started = false;
    /**
     * Where the camera's Wi-Fi side is reached when the phone joins the camera's own network.
     * Runs on this machine set them to the camera stand-in on the loopback address.
     */
    public static String cameraHost = "192.168.1.243";
    /**
     * Read by SocketReader only when CommandDispatcher.enabled is false; a new value takes effect
     * at the next connect, not on a socket that is already open.
     */
    public static int cameraPort = 6001;
    /**
     * Created while the class initializes, so it binds to the Looper of whichever thread first
     * touches CameraLink; the no-argument Handler constructor throws if that thread has none, and
     * fpsLogger runs on that thread.
     */
    private static Handler handler = new Handler();
    /**
     * The four queues are ConcurrentLinkedQueue instances shared through the static getters, so
     * producers and consumers may sit on different threads.
     */
    private static Queue commandQueue = new ConcurrentLinkedQueue();
    private static Queue responseQueue = new ConcurrentLinkedQueue();
    private static Queue frameQueue = new ConcurrentLinkedQueue();
    private static Queue eventQueue = new ConcurrentLinkedQueue();
    /**
     * Gets every onRawFrame call, both from the reader thread and from each writer thread; it is
     * used without a null check, so setCallback must run before connect or sendBytes.
     */
    private static CommandListener callback;
    /**
     * socket, input and output are set by the reader thread once the connection opens, and are
     * read by disconnect and SocketWriter from other threads; sendBytes takes a non-null socket as
     * its sign that a connection exists.
     */
    private static Socket socket = null;
    /**
     * Names the current reader thread; disconnect sets it to null, which tells that reader's
     * exception handler not to call disconnect a second time.
     */
    private static Thread connectThread = null;
    /**
     * Starts true so no reader loop runs before connect; the reader checks it on every pass and
     * inside the page loops for types 40 and 41.
     */
    private static boolean stopped = true;
    private static DataInputStream input = null;
    private static DataOutputStream output = null;
    /**
     * Holds the command word of the packet built last, 0x10000 flag included when one was set,
     * whichever builder ran.
     */
    private static int lastCommand;
    private static CameraClient cameraClient;
    private static ConnectivityManager connectivityManager;
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Logs the current frameCount, then calls scheduleFpsLog, which zeroes the count and posts
     * this runnable again; once started, it logs every second the count reached since the previous
     * reset.
     */
    private static Runnable fpsLogger = new Runnable() {
        @Override
        public void run() {
            Log.e("fps =", Integer.toString(frameCount));

            scheduleFpsLog(1000);
        }
    };

    /**
     * Set to zero by scheduleFpsLog at the start of each one-second window.
     */
    public static int frameCount;

    static {
        // Both look-ups happen once, when the class loads; the connectivity manager comes from the
        // application context.
        cameraClient = CameraClient.getInstance();
        connectivityManager = (ConnectivityManager) application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static void unbindNetwork() {
        // bindProcessToNetwork(null) removes any network the process was bound to; before Android
        // 10 (Q) the whole block is skipped, so the callback stays registered too.
        if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectivityManager.bindProcessToNetwork(null);
            if (networkCallback != null) {
                // The field is cleared after unregistering, so a second call does not unregister
                // the same callback again.
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        }
    }

    /**
     * Only stores the callback so that unbindNetwork can unregister it later; registering it with
     * the ConnectivityManager is up to the caller.
     */
    public static void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback2) {
        networkCallback = networkCallback2;
    }

    public static ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public static Queue getCommandQueue() {
        return commandQueue;
    }

    public static Queue getEventQueue() {
        return eventQueue;
    }

    public static Queue getFrameQueue() {
        return frameQueue;
    }

    public static Queue getResponseQueue() {
        return responseQueue;
    }

    /**
     * The delay is in milliseconds; fpsLogger calls back here with 1000 to keep the cycle going.
     */
    public static void scheduleFpsLog(int delayMs) {
        frameCount = 0;
        handler.postDelayed(fpsLogger, delayMs);
    }

    public static void setCallback(CommandListener callBack) {
        callback = callBack;
    }

    /**
     * Drops the old references without closing them and starts a new SocketReader thread. The
     * socket opens on that thread, so it is not connected when this returns, and sendBytes does
     * nothing until the reader has set socket.
     */
    public static void connect(String address) {
        socket = null;
        connectThread = null;
        input = null;
        output = null;
        // Cleared before the thread starts, so the reader's loop condition holds on its first
        // pass.
        stopped = false;
        connectThread = new Thread(new SocketReader(address));
        connectThread.start();
    }


    /**
     * Setting stopped first makes the reader leave its loops. Closing the streams and socket then
     * makes a reader that is blocked in a read throw, and because connectThread is set to null
     * here, that reader's catch does not call disconnect again.
     */
    public static void disconnect() {
        try {
            stopped = true;
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
            if (connectThread != null) {
                // An interrupt alone does not end a blocking socket read; the closes above are
                // what unblock the reader.
                connectThread.interrupt();
                connectThread = null;
            }
            // With ready false, the next reader loop begins again with the connected broadcast.
            CameraState.ready = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call writes on its own new thread. SocketWriter locks on CameraLink.class, so payloads
     * from separate calls go out one after another, though in no guaranteed order.
     */
    public static void sendBytes(byte[] chunkData) {
        if (socket != null) {
            new Thread(new SocketWriter(chunkData)).start();
        }
    }

    /**
     * Always sets the 0x10000 flag. The UTF-8 bytes of text follow the command word at offset 4
     * and the unused tail stays zero, so up to 16 bytes fit; longer text makes put throw
     * BufferOverflowException. For example, command 25 with "ab" gives the word 65561, then 61 62
     * and fourteen zero bytes.
     */
    public static ByteBuffer buildStringPacket(int command, String text) {
        Charset charset = StandardCharsets.UTF_8;
        byte[] b = text.getBytes(charset);
        ByteBuffer buffer = ByteBuffer.allocate(20);
        // Little-endian order applies to every int written below, so the low byte of the command
        // word comes first.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        lastCommand = (command | 0x10000);
        buffer.putInt(lastCommand);
        buffer.put(b);
        // Rewinding lets the caller read all 20 bytes from position 0; the limit stays at 20, so
        // the zero padding is part of the packet.
        buffer.rewind();
        return buffer;
    }

    /**
     * Always flagged, with i1 as the first argument word and the other three zero.
     */
    public static ByteBuffer buildIntPacket(int command, int i1) {
        return buildPacket(command, true, new int[]{i1, 0, 0, 0});
    }

    /**
     * When ret is false, buildPacket zeroes every argument word, so i1 is dropped and only the
     * unflagged command goes out.
     */
    public static ByteBuffer buildFlaggedPacket(int command, int i1, boolean ret) {
        return buildPacket(command, ret, new int[]{i1, 0, 0, 0});
    }

    /**
     * Splits the long across the first two argument words, low 32 bits first and then high 32
     * bits; 0x100000002 gives 2 and then 1.
     */
    private static ByteBuffer buildLongPacket(int command, long i1) {
        return buildPacket(command, true, new int[]{(int) i1, (int) (i1 >> 32), 0, 0});
    }

    /**
     * Same layout as buildStringPacket, with ret choosing whether the command word gets the
     * 0x10000 flag; the 16-byte limit on text applies either way.
     */
    private static ByteBuffer buildFlaggedStringPacket(int command, boolean ret, String text) {
        Charset charset = StandardCharsets.UTF_8;
        byte[] b = text.getBytes(charset);
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        if (ret) {
            int i = (command | 0x10000);
            lastCommand = i;
            buffer.putInt(i);
            buffer.put(b);
        } else {
            lastCommand = command;
            buffer.putInt(command);
            buffer.put(b);
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * Each of these buildRawCommand wrappers produces an unflagged packet: the command number
     * alone, then four zero words.
     */
    public static ByteBuffer buildRawCommand0() {
        return buildRawCommand(0);
    }

    public static ByteBuffer buildRawCommand1() {
        return buildRawCommand(1);
    }

    public static ByteBuffer buildRawCommand2() {
        return buildRawCommand(2);
    }

    public static ByteBuffer buildRawCommand5() {
        return buildRawCommand(5);
    }

    public static ByteBuffer buildRawCommand9() {
        return buildRawCommand(9);
    }

    public static ByteBuffer buildRawCommand10() {
        return buildRawCommand(10);
    }

    public static ByteBuffer buildRawCommand11() {
        return buildRawCommand(11);
    }

    public static ByteBuffer buildRawCommand12() {
        return buildRawCommand(12);
    }

    public static ByteBuffer buildRawCommand13() {
        return buildRawCommand(13);
    }

    public static ByteBuffer buildRawCommand14() {
        return buildRawCommand(14);
    }

    public static ByteBuffer buildRawCommand17() {
        return buildRawCommand(17);
    }

    public static ByteBuffer buildRawCommand20() {
        return buildRawCommand(20);
    }

    public static ByteBuffer buildRawCommand21() {
        return buildRawCommand(21);
    }

    public static ByteBuffer buildRawCommand24() {
        return buildRawCommand(24);
    }

    public static ByteBuffer buildRawCommand29() {
        return buildRawCommand(29);
    }

    public static ByteBuffer buildRawCommand44() {
        return buildRawCommand(44);
    }

    public static ByteBuffer buildRawCommand55() {
        return buildRawCommand(55);
    }

    public static ByteBuffer buildRawCommand57() {
        return buildRawCommand(57);
    }

    public static ByteBuffer buildRawCommand58() {
        return buildRawCommand(58);
    }

    public static ByteBuffer buildRawCommand59() {
        return buildRawCommand(59);
    }

    public static ByteBuffer buildRawCommand62() {
        return buildRawCommand(62);
    }

    public static ByteBuffer buildRawCommand63() {
        return buildRawCommand(63);
    }

    public static ByteBuffer buildRawCommand259() {
        return buildRawCommand(259);
    }

    public static ByteBuffer buildRawCommand260() {
        return buildRawCommand(260);
    }

    /**
     * Copies the bytes into a 20-byte little-endian buffer and reads the first word as the command
     * and the second as its argument. A shorter array leaves the rest zero, a longer one makes put
     * throw BufferOverflowException, and null returns null.
     */
    public static HexUtils parseHeader(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);//字节数组到Buffer缓存的转换
        buffer.rewind();
        buffer.put(bytes);
        buffer.rewind();
        int command = buffer.getInt();
        int argument = buffer.getInt();
        // the remaining three argument words are read but not used
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        // The buffer is handed over with its position at 20, after all five words; buffer.array()
        // still exposes all 20 bytes from offset 0.
        return new HexUtils(command, argument, buffer);
    }

    /**
     * Builds the 20-byte packet: five little-endian ints, the command word followed by four
     * arguments. With ret true the word gets the 0x10000 flag and p3 must hold at least four
     * values; with ret false p3 is never read. For example, command 9 with ret true and p3
     * {1,0,0,0} gives the word 65545 (bytes 09 00 01 00), then 01 00 00 00 and twelve zero bytes.
     */
    public static ByteBuffer buildPacket(int command, boolean ret, int[] p3) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        if (ret) {
            // Setting bit 16 gives the flagged form; handleResponse matches both forms, for
            // example 5 and 65541.
            int i = command | 0x10000;
            lastCommand = i;
            buffer.putInt(i);
            buffer.putInt(p3[0]);
            buffer.putInt(p3[1]);
            buffer.putInt(p3[2]);
            buffer.putInt(p3[3]);
        } else {
            lastCommand = command;
            buffer.putInt(command);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * argIds and argSizes are parallel lists. Entry n writes the bytes that CameraState.encodeInt
     * returns for value argIds[n] with size argSizes[n], packed back to back after the command
     * word. Together they must fit in the 16 bytes after the command word, or put throws; any
     * space left over stays zero. The two branches differ only in the 0x10000 flag.
     */
    public static ByteBuffer buildMultiPacket(int command, boolean ret, ArrayList argIds, ArrayList argSizes) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        if (ret) {
            int i = command | 0x10000;
            lastCommand = i;
            buffer.putInt(i);
            for (int i2 = 0; i2 < argIds.size(); i2++) {
                buffer.put(CameraState.encodeInt(((Integer) argIds.get(i2)).intValue(), ((Integer) argSizes.get(i2)).intValue()));
            }
        } else {
            lastCommand = command;
            buffer.putInt(command);
            for (int i2 = 0; i2 < argIds.size(); i2++) {
                buffer.put(CameraState.encodeInt(((Integer) argIds.get(i2)).intValue(), ((Integer) argSizes.get(i2)).intValue()));
            }
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * Passing null works here only because buildPacket reads p3 just when ret is true.
     */
    public static ByteBuffer buildRawCommand(int command) {
        return buildPacket(command, false, null);
    }

    /**
     * Parses a reply header and files its argument or payload into CameraState or CameraClient,
     * chosen by the command word. The flagged form of each command is that value plus 65536
     * (0x10000), so case 1 and case 65537 are the same reply. Returns the command word as
     * received, flag included; for words not listed, no state changes apart from deviceId.
     */
    public static int handleResponse(byte[] values) {
        HexUtils dataHelper = parseHeader(values);
        // Every reply overwrites deviceId with the whole 20-byte buffer as hex inside angle
        // brackets, whatever the command.
        CameraState.deviceId = "<" + HexUtils.toHex(dataHelper.getBuffer().array()) + ">";
        int command = dataHelper.getIndex();
        int argument = dataHelper.getSize();
        ByteBuffer buffer = dataHelper.getBuffer();
        switch (command) {
            case 0:
            case 65536:
                // Formats bytes 5 and 4 of the second word as two hex digits each, high byte
                // first. An argument of 0x0102 is stored as 02 01 at offsets 4 and 5 and gives
                // "01.02".
                CameraState.setHardwareRev(String.format("%02X", new Object[]{Byte.valueOf(buffer.array()[5])}) + "." + String.format("%02X", new Object[]{Byte.valueOf(buffer.array()[4])}));
                break;
            case 1:
            case 65537:
                Log.e("kay", "handle CAPTURE_INTERVAL");
                // Divides by 10, the inverse of buildScaledCommand1: an argument of 25 becomes
                // 2.5.
                CameraState.setCaptureInterval(((float) argument) / 10f);
                CameraState.clearDirtyCapture();
                break;
            case 2:
            case 65538:
                Log.e("kay", "handle EXPOSURE_MODE");
                CameraState.setContrast(argument);
                CameraState.clearDirtyContrast();
                break;
            case 5:
            case 65541:
                Log.e("kay", "handle WHITE_BALANCE_MODE");
                CameraState.setBrightness(argument);
                CameraState.clearDirtyMode();
                break;
            case 9:
            case 65545:
                CameraState.setWifiState(argument);
                break;
            case 10:
            case 65546:
                CameraState.setBusyFlag(argument);
                break;
            case 11:
            case 65547:
                CameraState.setUsbState(argument);
                break;
            case 12:
            case 65548:
                CameraState.setDelayMode(argument);
                break;
            case 13:
            case 65549:
                Log.e("kay", "handle FRAMES_PER_SEC");
                CameraState.setExposureMode(argument);
                CameraState.clearDirtyExposure();

                break;
            case 14:
            case 65550:
                // Gets the whole buffer rather than the argument word, matching
                // buildResolutionCommand14, which packs width and height as two 2-byte entries.
                CameraState.parseResolution(buffer);
                break;
            case 16:
            case 65552:
                CameraState.setStartUs(argument);
                break;
            case 17:
            case 65553:
                CameraState.setDurationUs(argument);
                break;
            case 18:
            case 65554:
                CameraState.setProcessState(argument);
                break;
            case 20:
            case 65556:
                CameraState.setPixelHeight(argument);
                break;
            case 21:
            case 65557:
                CameraState.setPixelWidth(argument);
                break;
            case 23:
            case 24:
                CameraState.getNetworkInfo().readNameList(buffer);
                break;
            case 25:
            case 26:
            case 65561:
            case 65562:
                CameraState.getNetworkInfo().appendName(buffer);
                break;
            case 27:
            case 28:
            case 65563:
            case 65564:
                CameraState.getNetworkInfo().appendSerial(buffer);
                break;
            case 29:
            case 65565:
                CameraState.getNetworkInfo().parseAddresses(buffer);
                break;
            case 31:
            case 65567:
                CameraState.setLockValue(argument);
                break;
            case 33:
            case 65569:
                // This flag is the only public sign that a reply to command 33 arrived, the
                // command that buildModeCommand sends.
                started = true;
                break;
            case 34:
            case 65570:
                // Replies 34 and 35 both pass the buffer to the same CameraClient method.
                cameraClient.handleMediaInfo(buffer);
                break;
            case 35:
            case 65571:
                cameraClient.handleMediaInfo(buffer);
                break;
            case 36:
            case 65572:
                cameraClient.handleRawInfo(buffer);
                break;
            case 44:
            case 65580:
                CameraState.setFrameCount(argument);
                break;
            case 46:
            case 65582:
                cameraClient.handleDeviceInfo(buffer);
                break;
            case 51:
            case 65587:
                cameraClient.handleStatusInfo(buffer);
                break;
            case 55:
            case 65591:
                CameraState.setWifiMode(argument);
                break;
            case 57:
            case 65593:

                CameraState.setSaturation(argument);
                CameraState.clearDirtySaturation();

                break;
            case 58:
            case 65594:
                CameraState.setModeFlagPair(argument, false);
                break;
            case 59:
            case 65595:
                CameraState.setSizePair(argument, false);
                break;
            case 62:
            case 65598:
                CameraState.setBatteryPercent(argument);
                break;
            case 63:
            case 65599:
                // SettingsInfo and StatusReport parse the backing array, which holds all 20 bytes
                // from offset 0 whatever the buffer's position.
                CameraState.SettingsInfo.parse(buffer.array());
                break;
            case 259:
            case 65795:
                CameraState.setCaptureMode(argument);
                break;
            case 260:
            case 65796:
                CameraState.StatusReport.parse(buffer.array());
                break;
        }
        return command;
    }

    /**
     * Converts seconds to tenths and truncates toward zero: 2.5 s sends 25 and 0.06 s sends 0.
     */
    public static ByteBuffer buildScaledCommand1(float seconds) {
        return buildIntPacket(1, (int) (10.0f * seconds));
    }

    /**
     * Each buildCommandN below sets the flag and puts its one value in the first argument word,
     * the same layout that buildIntPacket makes.
     */
    public static ByteBuffer buildCommand2(int mode) {
        return buildPacket(2, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand5(int mode) {
        return buildPacket(5, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand9(int mode) {
        return buildPacket(9, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand10(int mode) {
        return buildPacket(10, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand11(int mode) {
        return buildPacket(11, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand12(int mode) {
        return buildPacket(12, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand13(int mode) {
        return buildPacket(13, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand18(int mode) {
        return buildPacket(18, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand20(int mode) {
        return buildPacket(20, true, new int[]{mode, 0, 0, 0});
    }

    public static ByteBuffer buildCommand21(int mode) {
        return buildPacket(21, true, new int[]{mode, 0, 0, 0});
    }

    /**
     * isValid chooses between the flagged form with a zero argument (word 65559) and the unflagged
     * raw form (word 23).
     */
    public static ByteBuffer buildCommand23(boolean isValid) {
        if (isValid) {
            return buildIntPacket(23, 0);
        } else {
            return buildRawCommand(23);
        }
    }

    /**
     * Text commands 25 to 28 all go out flagged, with the string limited to 16 UTF-8 bytes.
     */
    public static ByteBuffer buildCommand25(String text) {
        return buildFlaggedStringPacket(25, true, text);
    }

    public static ByteBuffer buildCommand26(String text) {
        return buildFlaggedStringPacket(26, true, text);
    }

    public static ByteBuffer buildCommand27(String name) {
        return buildFlaggedStringPacket(27, true, name);
    }

    public static ByteBuffer buildCommand28(String serial) {
        return buildFlaggedStringPacket(28, true, serial);
    }

    public static ByteBuffer buildCommand31(int value) {
        return buildFlaggedPacket(31, value, true);
    }

    public static ByteBuffer buildCommand32() {
        return buildIntPacket(32, 0);
    }

    public static ByteBuffer buildCommand35() {
        return buildIntPacket(35, 0);
    }

    /**
     * Sends mode as a single entry of size 4 through buildMultiPacket, flagged.
     */
    public static ByteBuffer buildCommand42(int mode) {
        ArrayList argIds = new ArrayList();
        ArrayList argSizes = new ArrayList();
        argIds.add(Integer.valueOf(mode));
        argSizes.add(4);

        return buildMultiPacket(42, true, argIds, argSizes);
    }

    public static ByteBuffer buildCommand44(int value) {
        return buildIntPacket(44, value);
    }

    public static ByteBuffer buildCommand48() {
        return buildIntPacket(48, 0);
    }

    public static ByteBuffer buildCommand55(int mode) {
        return buildIntPacket(55, mode);
    }

    public static ByteBuffer buildCommand57(int point) {
        return buildIntPacket(57, point);
    }

    public static ByteBuffer buildCommand58(int point) {
        return buildIntPacket(58, point);
    }

    public static ByteBuffer buildCommand59(int point) {
        return buildIntPacket(59, point);
    }

    public static ByteBuffer buildCommand62(int point) {
        return buildIntPacket(62, point);
    }

    public static ByteBuffer buildCommand127() {
        return buildIntPacket(127, 0);
    }

    /**
     * Both halves of p1 are sent, low word first.
     */
    public static ByteBuffer buildLongCommand258(long p1) {
        return buildLongPacket(258, p1);
    }

    /**
     * Four entries of size 1 follow the flagged command word 22, in the order given.
     */
    public static ByteBuffer buildInitCommand22() {
        ArrayList argIds = new ArrayList();
        ArrayList argSizes = new ArrayList();
        argIds.add(Integer.valueOf(77));
        argSizes.add(1);
        argIds.add(65);
        argSizes.add(1);
        argIds.add(Integer.valueOf(77));
        argSizes.add(1);
        argIds.add(Integer.valueOf(66));
        argSizes.add(1);

        return buildMultiPacket(22, true, argIds, argSizes);
    }

    /**
     * Maps 1 to 1920x1080 and 2 to 1280x720; any other value sends a width and height of 0. Width
     * goes first, and each is a 2-byte entry.
     */
    public static ByteBuffer buildResolutionCommand14(int resolution) {
        int i;
        int i2;
        switch (resolution) {
            case 1:
                i2 = 1080;
                i = 1920;
                break;
            case 2:
                i2 = 720;
                i = 1280;
                break;
            default:
                i2 = 0;
                i = 0;
                break;
        }
        ArrayList argIds = new ArrayList();
        ArrayList argSizes = new ArrayList();
        argIds.add(Integer.valueOf(i));
        argSizes.add(2);
        argIds.add(Integer.valueOf(i2));
        argSizes.add(2);

        return buildMultiPacket(14, true, argIds, argSizes);
    }

    /**
     * Four 4-byte entries, 16 bytes in all, fill every argument byte of the packet.
     */
    public static ByteBuffer buildInitCommand34() {
        ArrayList argIds = new ArrayList();
        ArrayList argSizes = new ArrayList();
        argIds.add(42);
        argSizes.add(4);
        argIds.add(0);
        argSizes.add(4);
        argIds.add(0);
        argSizes.add(4);
        argIds.add(Integer.valueOf(0));
        argSizes.add(4);

        return buildMultiPacket(34, true, argIds, argSizes);
    }

    /**
     * Entries of sizes 2, 2, 2, 1 and 1 use 8 of the 16 argument bytes; only the last entry,
     * format, depends on the caller.
     */
    public static ByteBuffer buildFormatCommand53(int format) {
        ArrayList argIds = new ArrayList();
        ArrayList argSizes = new ArrayList();
        argIds.add(1);
        argSizes.add(2);
        argIds.add(1);
        argSizes.add(2);
        argIds.add(4129);
        argSizes.add(2);
        argIds.add(0);
        argSizes.add(1);
        argIds.add(format);
        argSizes.add(1);

        return buildMultiPacket(53, true, argIds, argSizes);
    }

    /**
     * Same five entries as buildFormatCommand53 but sent as command 33; only the command word and
     * the last entry differ.
     */
    public static ByteBuffer buildModeCommand(int mode) {
        ArrayList argIds = new ArrayList();
        ArrayList argSizes = new ArrayList();

        argIds.add(1);
        argSizes.add(2);
        argIds.add(1);
        argSizes.add(2);
        argIds.add(4129);
        argSizes.add(2);
        argIds.add(0);
        argSizes.add(1);
        argIds.add(mode);
        argSizes.add(1);

        return buildMultiPacket(33, true, argIds, argSizes);
    }

    /**
     * Runs on the thread that connect starts: it opens the socket, then reads messages that begin
     * with a type byte until stopped is set or a read throws.
     */
    static class SocketReader implements Runnable {
        String address;

        SocketReader(String address) {
            this.address = address;
        }


        @Override
        public void run() {
            try {
                if (CommandDispatcher.enabled) {
                    CameraState.getNetworkInfo();
                    CameraLink.socket = new Socket(address, CameraState.NetworkInfo.port);
                } else {
                    // cameraPort (6001 on the camera) is used when CommandDispatcher is disabled; otherwise the port
                    // comes from NetworkInfo.
                    CameraLink.socket = new Socket(address, cameraPort);
                    Log.e("WifiConnecting =>", "Socket");
                }
                InputStream in_stream = CameraLink.socket.getInputStream();
                CameraLink.input = new DataInputStream(in_stream);
                OutputStream out_stream = CameraLink.socket.getOutputStream();
                CameraLink.output = new DataOutputStream(out_stream);
                // One 1 MiB buffer (0x100000 bytes) is reused for every live frame, which is why a
                // live-frame length must be below 0x100000.
                byte[] frame = new byte[1048576];
                while (CameraLink.socket.isConnected() && !stopped) {
                    // The first pass after a connect reads nothing: it marks the camera ready and
                    // broadcasts Connect_Camera_Success, and reading starts on the next pass.
                    if (!CameraState.ready) {
                        CameraState.ready = true;
                        Intent intent2 = new Intent("Connect_Camera_Success");
                        application.getContext().sendBroadcast(intent2);
                    } else {
                        byte[] tmp_dx_bytes = new byte[4];
                        byte[] length_bytes = new byte[4];
                        byte[] page_length_bytes = new byte[4];
                        byte[] dx_jpeg_size_bytes = new byte[4];
                        byte[] dx_chunk_size_bytes = new byte[4];
                        // Only the type byte is masked to the range 0 to 255; the header bytes
                        // read below with readByte stay signed, so values of 128 and up arrive
                        // negative.
                        tmp_dx_bytes[0] = input.readByte();
                        int dx = (tmp_dx_bytes[0] & 255);
                        // Type 33 is a live frame: after the type byte come one more header byte,
                        // a skipped byte and a frame number, then a 4-byte length and that many
                        // frame bytes.
                        if (dx == 33) {
                            Log.e("DX =>", Integer.toString(dx));
                            tmp_dx_bytes[1] = input.readByte();
                            input.readByte();
                            int dx_frame_number = input.readByte();
                            // decodeInt sees the type byte and the second header byte, with the
                            // last two slots of tmp_dx_bytes still zero.
                            int dx_SQN = CameraState.decodeInt(tmp_dx_bytes, 0, 4);
                            if (dx_SQN == 4129) {
                                input.readFully(length_bytes, 0, 4);
                                int length = CameraState.decodeInt(length_bytes, 0, 4);
                                Log.e("/***/dx_SQN =>", String.format("#%06X", dx_SQN & 0xFFFFFF));
                                Log.e("/***/dx_frame_number =>", String.format("#%06X", dx_frame_number & 0xFFFFFF));
                                // The upper bound keeps length inside the 1 MiB frame buffer; a
                                // length out of range is logged and its bytes are not read.
                                if (0 < length && length < 0x100000) {
                                    Log.e("/***/dx_available =>", String.valueOf(input.available()) + "/" + String.format("#%06X", input.available() & 0xFFFFFF));
                                    input.readFully(frame, 0, length);
                                    Log.e("/***/DX =>", "readFully");
                                    // addFrame receives the shared buffer, which the next live
                                    // frame overwrites.
                                    CameraState.NetworkInfo.addFrame(frame);
                                    Intent intent = new Intent("Get_Live_Frame_Success");
                                    application.getContext().sendBroadcast(intent);
                                }else{
                                    Log.e("Ooops =>", String.valueOf(length));
                                }
                            }else{
                                Log.e("Oops =>", "!SQN_TYPE_LIVE_FRAME|SQN_WRITE");
                            }
                        }else if (dx == 34 ||
                                dx == 35 ||
                                dx == 42 ||
                                dx == 44 ||
                                dx == 43 ||
                                dx == 36 ||
                                dx == 37 ||
                                dx == 38 ||
                                dx == 39) {
                            // Types 34 to 39 and 42 to 44 share one layout: after the type byte
                            // come a second header byte, a quantity byte and a frame number, then
                            // a 4-byte length and the payload, which goes to onRawFrame with -1 as
                            // its second argument.
                            tmp_dx_bytes[1] = input.readByte();
                            int dx_quantity = input.readByte();
                            int dx_frame_number = input.readByte();
                            int dx_SQN = CameraState.decodeInt(tmp_dx_bytes, 0, 4);
                            if (dx_SQN == 4130 ||
                                    dx_SQN == 4131 ||
                                    dx_SQN == 4138 ||
                                    dx_SQN == 4140 ||
                                    dx_SQN == 4139 ||
                                    dx_SQN == 4132 ||
                                    dx_SQN == 4133 ||
                                    dx_SQN == 4134 ||
                                    dx_SQN == 4135) {
                                input.readFully(length_bytes, 0, 4);
                                int length = CameraState.decodeInt(length_bytes, 0, 4);
                                // A payload length outside 1 to 0xFFFFF, or a dx_SQN not listed
                                // above, means no payload bytes are read.
                                if (0 < length && length < 0x100000) {
                                    byte[] response = new byte[length];
                                    // 首先读取
                                    input.readFully(response, 0, length);
                                    callback.onRawFrame(dx, -1, dx_quantity, dx_frame_number, response);
                                }
                            }
                        } else if (dx == 40) {
                            // Type 40 carries a page of entries, and each entry holds two
                            // payloads.
                            Log.e("DX =>", Integer.toString(dx));
                            tmp_dx_bytes[1] = input.readByte();
                            int dx_quantity = input.readByte();
                            int dx_frame_number = input.readByte();
                            int dx_SQN = CameraState.decodeInt(tmp_dx_bytes, 0, 4);
                            byte[] offset_bytes = new byte[4];
                            if (dx_SQN == 4136) {
                                Log.e("/***/DX =>", String.format("#%06X", dx_SQN & 0xFFFFFF));
                                // each entry: tag, value, tag, jpeg size, jpeg data, tag, chunk size, chunk data
                                input.readFully(page_length_bytes, 0, 4);
                                // frame_length is the page's byte count. The loop ends only when
                                // the bytes counted in frames equal it exactly, or when stopped is
                                // set. For example, a page of 1024 with one entry whose payloads
                                // are 500 and 500 bytes counts 16 + 500 + 8 + 500 = 1024 and stops
                                // after that entry.
                                int frame_length = CameraState.decodeInt(page_length_bytes, 0, 4);
                                int frames = 0;//解析出来所有帧的长度
                                // Entry numbers start at the header's frame number and go up by
                                // one per entry.
                                int i = dx_frame_number;
                                while (frame_length != frames) {
                                    if (stopped) {
                                        break;
                                    }
                                    Log.e("/***/DX =>", "frame_number =" + String.valueOf(i));

                                    input.readFully(offset_bytes, 0, 4);
                                    String offset = new String(offset_bytes);

                                    input.readFully(length_bytes, 0, 4);
                                    CameraState.decodeInt(length_bytes, 0, 4);

                                    input.readFully(offset_bytes, 0, 4);
                                    offset = new String(offset_bytes);
                                    input.readFully(dx_jpeg_size_bytes, 0, 4);
                                    int jpeg_size = CameraState.decodeInt(dx_jpeg_size_bytes, 0, 4);
                                    // 16 counts the two tag words, the value word and the size
                                    // word read above.
                                    frames = frames + 16;

                                    Log.e("/***/DX =>", "jpeg_size =" + String.valueOf(jpeg_size));
                                    // A size outside 1 to 0xFFFFF reads no payload and adds
                                    // nothing to frames, so the next read starts right after the
                                    // size word.
                                    if (0 < jpeg_size && jpeg_size < 0x100000) {
                                        byte[] readJPEGBytes = new byte[jpeg_size];
                                        input.readFully(readJPEGBytes, 0, jpeg_size);
                                        Log.e("/***/DX =>", "jpeg_readFully");
                                        frames = frames + jpeg_size;
                                        // A second argument of 0 marks the first payload of an
                                        // entry, and 1 marks the second.
                                        callback.onRawFrame(dx, 0, dx_quantity, i, readJPEGBytes);
                                    } else {
                                        Log.e("ifjpeg_size =>", Integer.toString(jpeg_size));
                                    }

                                    input.readFully(offset_bytes, 0, 4);
                                    offset = new String(offset_bytes);
                                    input.readFully(dx_chunk_size_bytes, 0, 4);
                                    int chunk_size = CameraState.decodeInt(dx_chunk_size_bytes, 0, 4);
                                    // 8 counts the tag word and size word of the second payload.
                                    frames = frames + 8;

                                    Log.e("/***/DX =>", "chunk_size =" + String.valueOf(chunk_size));
                                    if (0 < chunk_size && chunk_size < 0x100000) {
                                        byte[] dx_chunk_bytes = new byte[chunk_size];
                                        input.readFully(dx_chunk_bytes, 0, chunk_size);
                                        Log.e("/***/DX =>", "chunk_readFully");
                                        frames = frames + chunk_size;
                                        callback.onRawFrame(dx, 1, dx_quantity, i, dx_chunk_bytes);
                                    } else {
                                        Log.e("ifchunk_size =>", Integer.toString(chunk_size));
                                    }
                                    i++;
                                }
                                Log.e("frame_number =>", Integer.toString(i));
                            }
                        } else if (dx == 41) {
                            // Type 41 pages use the same entry header as type 40, but each entry
                            // has one payload, counted as 16 header bytes plus its size and passed
                            // to onRawFrame with 0 as the second argument.
                            Log.e("DX =>", Integer.toString(dx));
                            tmp_dx_bytes[1] = input.readByte();
                            int dx_quantity = input.readByte();
                            int dx_frame_number = input.readByte();
                            int dx_SQN = CameraState.decodeInt(tmp_dx_bytes, 0, 4);
                            byte[] tmpFour = new byte[4];
                            if (dx_SQN == 4137) {
                                Log.e("DX =>", Integer.toString(dx_SQN));
                                input.readFully(page_length_bytes, 0, 4);
                                int length = CameraState.decodeInt(page_length_bytes, 0, 4);
                                int frames = 0;
                                int i = dx_frame_number;
                                while (length != frames) {
                                    if (stopped) {
                                        break;
                                    }
                                    input.readFully(tmpFour, 0, 4);
                                    String str2 = new String(tmpFour);
                                    input.readFully(length_bytes, 0, 4);
                                    CameraState.decodeInt(length_bytes, 0, 4);
                                    input.readFully(tmpFour, 0, 4);
                                    String str3 = new String(tmpFour);
                                    input.readFully(dx_jpeg_size_bytes, 0, 4);
                                    int length2 = CameraState.decodeInt(dx_jpeg_size_bytes, 0, 4);
                                    frames = frames + 16;
                                    if (0 < length2 && length2 < 0x100000) {
                                        byte[] bArr_6 = new byte[length2];
                                        input.readFully(bArr_6, 0, length2);
                                        frames = frames + length2;
                                        callback.onRawFrame(dx, 0, dx_quantity, i, bArr_6);
                                    }
                                    i++;
                                }
                            }
                        } else {
                            // Any other type byte is logged and nothing more is read, so the next
                            // pass treats the following byte as a type.
                            Log.e("eDX =>", Integer.toString(dx));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The camera dropped the link or a read failed, where no disconnect asked for it:
                // the link is closed and no longer ready.
                if (connectThread == Thread.currentThread()) {
                    disconnect();
                }
            }
        }
    }

    /**
     * Writes one payload: the first 8 bytes in one write and flush, then the rest in steps of 1024
     * bytes. Each step is flushed and reported to onRawFrame as (4096, -1, bytes written so far,
     * total length, null). data must hold at least 8 bytes.
     */
    static class SocketWriter implements Runnable {
        private byte[] data;

        public SocketWriter(byte[] chunkData) {
            data = chunkData;
        }

        @Override
        public void run() {
            // Holding the class lock for the whole payload keeps two writer threads from mixing
            // their bytes on the shared output stream.
            synchronized (CameraLink.class) {
            try {
                int length = data.length;
                output.write(data, 0, 8);
                output.flush();

                int offset = 8;
                int writeSize = 1024;
                // For 2056 bytes: the header takes 8, the first step writes 1024 and reports 1032,
                // and since 1032 + 1024 is not below 2056 the second step writes the last 1024 and
                // reports 2056. An 8-byte payload runs no step and reports nothing.
                while (offset < length) {
                    int end = offset + writeSize;
                    // A step that would reach or pass the end takes the else branch, so the final
                    // step writes from 1 to 1024 bytes.
                    if (end < length) {
                        for (int i = 0; i < writeSize; i++) {
                            output.write(data[offset + i]);
                        }
                    } else {
                        Log.e("end =", Integer.toString(offset));
                        int rest = length - offset;
                        for (int i = 0; i < rest; i++) {
                            output.write(data[offset + i]);
                        }
                        end = length;
                    }
                    Log.e("swlen =", Integer.toString(end));
                    output.flush();
                    callback.onRawFrame(4096, -1, end, length, null);
                    offset = end;
                }
            } catch (IOException e) {
                // An IOException ends this payload with the rest unsent, and it is only printed;
                // the reader thread is not told.
                e.printStackTrace();
            }
            }
        }
    }

    /**
     * Keeps the given array reference and int as they are, with no copy.
     */
    public static class Packet {
        public byte[] bytes;
        public int value;

        public Packet(byte[] b, int v) {
            bytes = b;
            value = v;
        }
    }
}
