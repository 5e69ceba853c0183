/*
 * Keeps the connected camera's state in process-wide static fields and decodes its binary
 * responses, where integers are packed little-endian and flags as bit ranges read by decodeBits
 * and decodeInt, with every parser here reading from byte 4 onward. StatusReport.parse turns a
 * 20-byte status packet into bit fields, then pushes derived values into the outer state through
 * setProcessState, setStartUs, setBatteryLevel, setExternalPower and setSensorMode. applyParams
 * copies a DeviceProfile's settings through setters that raise a dirty flag only on a real change,
 * and each flag stays raised until its clear method runs. NetworkInfo gathers strings split over
 * several packets until reset. Nothing is synchronized, so every caller shares the same unguarded
 * fields.
 */
package app.camera.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import app.ble.CameraLink;
import app.ble.FileUtils;
import app.camera.ChildSetting;
import app.camera.DeviceProfile;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  相机状态、设置项与网络信息的解析和保存
 */
public abstract class CameraState {

    /**
     * Log tag used when a decoded live frame comes out null.
     */
    private static final String TAG = "a";

    public static boolean ready = false;

    /**
     * Starting value for int and float fields not yet set; it is copied into them during class
     * initialization, so assigning it later does not change those fields.
     */
    public static int defaultValue = -100;

    // 各设置项的变更标记
    private static boolean dirtyCapture;
    /**
     * Unlike the flags around it, delayMode is a plain value set by setDelayMode and not tracked
     * for changes.
     */
    private static int delayMode = defaultValue;
    private static boolean dirtyExposure;
    private static boolean dirtyMode;
    private static boolean dirtyContrast;
    private static boolean dirtySaturation;

    public static long timestamp = -100;

    public static String deviceName = "";
    public static String deviceLabel;
    public static String deviceId = "";
    public static String model = "";
    public static String serialNumber = "";

    public static String firmwareVersion = "2.31";
    public static String firmwareFile = "UB1207C.RCF";
    public static String appVersion = "2.5";
    public static String bootFile = "UB0629C.RCF";


    private static int pixelWidth = defaultValue;
    private static int pixelHeight = defaultValue;
    /**
     * StatusReport.parse writes its own batteryPercent and then batteryLevel, never this field,
     * which changes only through setBatteryPercent.
     */
    private static int batteryPercent = defaultValue;
    private static int batteryLevel = defaultValue;
    public static boolean sdAvailable;
    private static String sdCardStatus = "";

    private static int wifiMode = defaultValue;
    private static int wifiState = defaultValue;
    private static int busyFlag = defaultValue;

    private static int usbState = defaultValue;
    public static boolean externalPower;

    private static float captureInterval = defaultValue;

    /**
     * The three holders are built during class initialization; StatusReport and SettingsInfo keep
     * their data in static fields, so these objects carry no state of their own.
     */
    private static NetworkInfo networkInfo = new NetworkInfo();
    private static StatusReport statusReport = new StatusReport();
    private static SettingsInfo settingsInfo = new SettingsInfo();

    private static String statusText = "";

    private static int exposureMode = defaultValue;
	private static int brightness = defaultValue;
	private static int contrast = defaultValue;
	private static int saturation = defaultValue;
	/**
	 * Both in microseconds; durationUs changes only through setDurationUs, while
	 * StatusReport.parse overwrites startUs from every 20-byte packet.
	 */
	private static int durationUs = defaultValue;
	private static int startUs = defaultValue;

    /**
     * Returns the bits from indexStart up to but not including indexEnd, bit 0 being the least
     * significant, shifted down so bit indexStart becomes the ones place. For example source 0xB4
     * (bits 7 to 0 are 1011 0100) with range 2 to 5 reads bits 2, 3 and 4 as 1, 0 and 1 and
     * returns 1 + 0*2 + 1*4 = 5. Indexes from 8 up are ignored and an empty range returns 0.
     */
    public static int decodeBits(byte source, int indexStart, int indexEnd) {
        int result = 0, bitValue = 1;
        for(int index = indexStart; index < indexEnd && index < 8; index++) {
            switch(index) {
                case 0:
                    result += (((source & (byte)1) == 0)? 0 : 1) * bitValue;
                    break;
                case 1:
                    result += (((source & (byte)2) == 0)? 0 : 1) * bitValue;
                    break;
                case 2:
                    result += (((source & (byte)4) == 0)? 0 : 1) * bitValue;
                    break;
                case 3:
                    result += (((source & (byte)8) == 0)? 0 : 1) * bitValue;
                    break;
                case 4:
                    result += (((source & (byte)16) == 0)? 0 : 1) * bitValue;
                    break;
                case 5:
                    result += (((source & (byte)32) == 0)? 0 : 1) * bitValue;
                    break;
                case 6:
                    result += (((source & (byte)64) == 0)? 0 : 1) * bitValue;
                    break;
                case 7:
                    // (byte)128 is -128; both operands widen to int with the sign extended, so the
                    // test is still nonzero exactly when bit 7 is set.
                    result += (((source & (byte)128) == 0)? 0 : 1) * bitValue;
                    break;
            }
            bitValue *= 2;
        }
        return result;
    }

    /**
     * Reads up to four bytes from indexStart as an unsigned little-endian integer, stopping before
     * indexEnd: bytes 0x34 then 0x12 give 0x1234 = 4660. With four bytes and the last at 0x80 or
     * more the sum wraps to a negative int, and an index past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int decodeInt(byte[] sourceArray, int indexStart, int indexEnd) {
        int result = 0, shiftLeftOffset = 0;
        for(int index = indexStart; index < indexEnd && index < indexStart + 4; index++) {
            // The & 0xFF stops sign extension, so byte 0xFF adds 255 rather than -1.
            result += ((int)(sourceArray[index] & 0xFF)) << (8 * shiftLeftOffset);
            shiftLeftOffset++;
        }
        return result;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        CameraState.deviceId = deviceId;
    }

    public static void setSerialNumber(String serialNumber) {
        CameraState.serialNumber = serialNumber;
    }

    public static int getPixelWidth() {
        return pixelWidth;
    }

    public static void setPixelWidth(int pixelWidth) {
        CameraState.pixelWidth = pixelWidth;
    }

    public static int getPixelHeight() {
        return pixelHeight;
    }

    public static void setPixelHeight(int pixelHeight) {
        CameraState.pixelHeight = pixelHeight;
    }

    public static int getBatteryPercent() {
        return batteryPercent;
    }

    public static void setBatteryPercent(int batteryPercent) {
        CameraState.batteryPercent = batteryPercent;
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    public static String getSdCardStatus() {
        return sdCardStatus;
    }

    public static void setSdCardStatus(String sdCardStatus) {
        CameraState.sdCardStatus = sdCardStatus;
    }

    public static int getWifiMode() {
        return wifiMode;
    }

    public static void setWifiMode(int wifiMode) {
        CameraState.wifiMode = wifiMode;
    }

    public static String getWifiModeLabel() {
        return FileUtils.formatWifiMode(getWifiMode());
    }

    public static int getWifiState() {
        return wifiState;
    }

    public static void setWifiState(int wifiState) {
        CameraState.wifiState = wifiState;
    }

    public static String getWifiStateLabel() {
        return FileUtils.formatWifiState(getWifiState());
    }

    public static int getBusyFlag() {
        return busyFlag;
    }

    public static void setBusyFlag(int busyFlag) {
        CameraState.busyFlag = busyFlag;
    }

    public static int getUsbState() {
        return usbState;
    }

    public static void setUsbState(int usbState) {
        CameraState.usbState = usbState;
    }

    public static float getCaptureInterval() {
        return captureInterval;
    }

    /**
     * Raises dirtyCapture only when the value differs, so setting an equal value leaves the flag
     * alone, and the first value other than -100 always counts as a change. NaN never equals
     * itself, so setting NaN marks the flag every time.
     */
    public static void setCaptureInterval(float captureInterval) {
        if(captureInterval != CameraState.captureInterval) {
            dirtyCapture = true;
            CameraState.captureInterval = captureInterval;
        }
    }

    public static NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public static StatusReport getStatusReport() {
        return statusReport;
    }

    public static SettingsInfo getSettingsInfo() {
        return settingsInfo;
    }

    public static String getStatusText() {
        return statusText;
    }

    public static void setStatusText(String statusText) {
        CameraState.statusText = statusText;
    }

    public static int getExposureMode() {
        return exposureMode;
    }

    public static void setExposureMode(int exposureMode) {
        if(exposureMode != CameraState.exposureMode) {
            dirtyExposure = true;
            CameraState.exposureMode = exposureMode;
        }
    }

    public static int getBrightness() {
        return brightness;
    }

    /**
     * A brightness change raises dirtyMode, the flag isDirtyMode reports, rather than a flag of
     * its own.
     */
    public static void setBrightness(int brightness) {
        if(brightness != CameraState.brightness) {
            dirtyMode = true;
            CameraState.brightness = brightness;
        }
    }

    public static int getContrast() {
        return contrast;
    }

    public static void setContrast(int contrast) {
        if(contrast != CameraState.contrast) {
            dirtyContrast = true;
            CameraState.contrast = contrast;
        }
    }

    public static int getSaturation() {
        return saturation;
    }

    public static void setSaturation(int saturation) {
        if(saturation != CameraState.saturation) {
            dirtySaturation = true;
            CameraState.saturation = saturation;
        }
    }

    public static void setDurationUs(int durationUs) {
        CameraState.durationUs = durationUs;
    }

    public static void setStartUs(int startUs) {
        CameraState.startUs = startUs;
    }

    public static int getStartUs() {
        return startUs;
    }

    /**
     * Converts to seconds and cuts to two decimals with floor: 1,234,567 becomes 123.4567
     * hundredths, floored to 123, giving 1.23. Floor rounds negatives down, so with durationUs
     * still at -100 getDurationSeconds returns -0.01.
     */
    private static double microsToSeconds(int us) {
        return (double)((int)Math.floor(us / 1000.0 / 1000.0 * 100)) / 100;
    }

    public static double getDurationSeconds() {
        return microsToSeconds(durationUs);
    }

    /**
     * Goes negative once startUs passes durationUs; with both still at -100 the difference is 0
     * and the result 0.0.
     */
    public static double getRemainingSeconds() {
        return microsToSeconds(durationUs - startUs);
    }

    /**
     * Fields are static, so every reference, including the getStatusReport object, sees the last
     * packet parsed. Inside this class batteryPercent and externalPower name its own int fields,
     * which hide CameraState's fields of the same names.
     */
    public static class StatusReport {
        public static int cameraOn;
        public static int batteryPercent;
        public static int externalPower;
        public static int fullyCharged;
        public static int batteryProblem;
        public static int batteryStatus;
        public static int processState;
        public static int usbHostConnected;
        public static int busy;
        public static int wifiStarted;
        public static int wifiConnectionType;
        public static int wifiConnectionStatus;
        public static int rrvError;
        public static int rrvShutDown;
        public static int rrvLowDeadBattery;
        public static int sdError;
        public static int rrvInProcess;
        public static int sensorOn;
        public static int wifiError;
        public static int bootLoaderActive;
        public static int sdStatus;
        public static String reportText = "";

        /**
         * Any length other than 20 leaves every field as it was and only resets reportText to its
         * header line. Bytes 0 to 3, 6 and 7 are not read.
         */
        public static void parse(byte[] responseData) {
            reportText = "BLE ReSend Command :" + "\n";
            if(responseData.length == 20) {
                // Byte index 4
                cameraOn = decodeBits(responseData[4], 0, 1);
                // Bits 1 to 7 of byte 4 give a value from 0 to 127, after bit 0 holds cameraOn.
                batteryPercent = decodeBits(responseData[4], 1, 8);
                // Byte index 5
                externalPower = decodeBits(responseData[5], 0, 1);
                fullyCharged = decodeBits(responseData[5], 1, 2);
                // Two bits, 0 to 3; bits 4 to 7 of byte 5 are not read.
                batteryProblem = decodeBits(responseData[5], 2, 4);
                // Byte index 8 - 12
                batteryStatus = decodeInt(responseData, 8, 12);
                // Byte index 12
                processState = decodeBits(responseData[12], 0, 3);
                // Byte 12 holds processState in bits 0 to 2, giving 0 to 7, then one-bit flags,
                // with wifiConnectionType in bits 6 and 7 giving 0 to 3.
                usbHostConnected = decodeBits(responseData[12], 3, 4);
                busy = decodeBits(responseData[12], 4, 5);
                wifiStarted = decodeBits(responseData[12], 5, 6);
                wifiConnectionType = decodeBits(responseData[12], 6, 8);
                // Byte index 13
                wifiConnectionStatus = decodeBits(responseData[13], 0, 4);
                // Byte 13 splits into two nibbles of 0 to 15 each; the low one is what isConnected
                // tests.
                rrvError = decodeBits(responseData[13], 4, 8);
                // Byte index 14
                rrvShutDown = decodeBits(responseData[14], 0, 4);
                rrvLowDeadBattery = decodeBits(responseData[14], 4, 5);
                sdError = decodeBits(responseData[14], 5, 6);
                rrvInProcess = decodeBits(responseData[14], 6, 7);
                sensorOn = decodeBits(responseData[14], 7, 8);
                // Byte index 15
                wifiError = decodeBits(responseData[15], 0, 4);
                // Bits 5 to 7 of byte 15 are not read; bytes 16 to 19 then hold sdStatus as a
                // four-byte little-endian value that goes to setStartUs.
                bootLoaderActive = decodeBits(responseData[15], 4, 5);
                // Byte index 16 - 20
                sdStatus = decodeInt(responseData, 16, 20);


                // process state
                setProcessState(processState);
                // us
                setStartUs(sdStatus);

                // A zero percent keeps the previous battery level, just as setProcessState keeps
                // the old state for values it rejects, while setStartUs always takes sdStatus.
                if (batteryPercent > 0) {
                    setBatteryLevel(batteryPercent);
                }

                // The single externalPower bit maps straight onto the outer boolean, 1 to true and
                // 0 to false.
                if(externalPower == 1) {
                    setExternalPower(true);
                } else {
                    setExternalPower(false);
                }

                // Sensor mode follows the connection type only while wifiStarted is 1 and the type
                // is 0 or 1; type 2 or 3, or wifiStarted at 0, keeps the previous sensor mode.
                if(wifiStarted == 1) {
                    if(wifiConnectionType == 0) {
                        setSensorMode(0);
                    }else if(wifiConnectionType == 1) {
                        setSensorMode(1);
                    }
                }


                // Builds a comma-separated name=value summary of every decoded field after the
                // header line.
                reportText += "camera =" + String.valueOf(cameraOn) + "";
                reportText += ",bat_percent =" + String.valueOf(batteryPercent) + "";
                reportText += ",external_power =" + String.valueOf(externalPower) + "";
                reportText += ",fully_charged =" + String.valueOf(fullyCharged) + "";
                reportText += ",battery_problem =" + String.valueOf(batteryProblem) + "";
                reportText += ",battery_status =" + String.valueOf(batteryStatus) + "";
                reportText += ",process_state =" + String.valueOf(processState) + "";
                reportText += ",USB_hostconnected =" + String.valueOf(usbHostConnected) + "";
                reportText += ",busy =" + String.valueOf(busy) + "";
                reportText += ",WiFistarted =" + String.valueOf(wifiStarted) + "";
                reportText += ",WiFiconnectiontype =" + String.valueOf(wifiConnectionType) + "";
                reportText += ",WiFiconnectionStatus =" + String.valueOf(wifiConnectionStatus) + "";
                reportText += ",RRV_error =" + String.valueOf(rrvError) + "";
                reportText += ",RRV_shut_down =" + String.valueOf(rrvShutDown) + "";
                reportText += ",RRV_low_dead_battery =" + String.valueOf(rrvLowDeadBattery) + "";
                reportText += ",SD_error =" + String.valueOf(sdError) + "";
                reportText += ",RRV_in_process =" + String.valueOf(rrvInProcess) + "";
                reportText += ",sensor_on =" + String.valueOf(sensorOn) + "";
                reportText += ",wifi_error =" + String.valueOf(wifiError) + "";
                reportText += ",boot_loader_active =" + String.valueOf(bootLoaderActive) + "";
                reportText += ",SD_Status =" + String.valueOf(sdStatus) + "";

                // The summary is stored through setSerialNumber, replacing whatever serialNumber
                // held.
                setSerialNumber(reportText);
            }
        }
    }

	/**
	 * Reads the profile's status and child settings by id, then calls the setters in a fixed
	 * order, status text first. The code maps capture_interval to the capture interval,
	 * playback_rate to exposure mode, wb to brightness, exposure_mode to contrast and
	 * exposure_value to saturation. An id missing from the list leaves its local at 0, so that
	 * setter still runs with 0 and raises its dirty flag if the stored value differs. A repeated
	 * id keeps its last value and unknown ids are skipped.
	 */
	public static void applyParams(DeviceProfile dp) {
        String status = dp.getStatus();
        List<? extends ChildSetting> children = dp.getChildren();
        float interMms = 0f;
        int mode = 0;
        int exposure = 0;
        int brightnessValue = 0;
        int contrastValue = 0;
        for (int i=0; i<children.size(); i++) {
            ChildSetting item = children.get(i);
            String id = item.getId();
            // Switching on a null id throws NullPointerException, and a non-numeric value makes
            // Integer.valueOf or Float.valueOf throw NumberFormatException; either happens before
            // any setter runs, so no state changes.
            switch (id) {
                case "capture_interval":
                    interMms = Float.valueOf(item.getValue());
                    break;
                case "playback_rate":
                    mode = Integer.valueOf(item.getValue());
                    break;
                case "wb":
                    brightnessValue = Integer.valueOf(item.getValue());
                    break;
                case "exposure_mode":
                    contrastValue = Integer.valueOf(item.getValue());
                    break;
                case "exposure_value":
                    exposure = Integer.valueOf(item.getValue());
                    break;
            }
        }
        CameraState.setStatusText(status);
        CameraState.setCaptureInterval(interMms);
        CameraState.setExposureMode(mode);
        CameraState.setBrightness(brightnessValue);
        CameraState.setContrast(contrastValue);
        CameraState.setSaturation(exposure);
    }

    /**
     * Each isDirty method reports whether its setter saw a new value since the matching clear
     * call; setters only ever raise flags, so a caller acting on one must clear it or it stays
     * raised.
     */
    public static boolean isDirtyCapture() {
        return dirtyCapture;
    }

    public static void clearDirtyCapture() {
        dirtyCapture = false;
    }

    public static boolean isDirtyExposure() {
        return dirtyExposure;
    }

    public static void clearDirtyExposure() {
        dirtyExposure = false;
    }

    public static boolean isDirtyMode() {
        return dirtyMode;
    }

    public static void clearDirtyMode() {
        dirtyMode = false;
    }

    public static boolean isDirtyContrast() {
        return dirtyContrast;
    }

    public static void clearDirtyContrast() {
        dirtyContrast = false;
    }

    public static boolean isDirtySaturation() {
        return dirtySaturation;
    }

    public static void clearDirtySaturation() {
        dirtySaturation = false;
    }
    /**
     * Holds decoded settings in static fields; parse needs at least 10 bytes.
     */
    public static class SettingsInfo {
        public static int width;
        public static int height;
        public static String[] flags;
        public static Boolean enabled;
        public static int rate;

        /**
         * Resets every static field, including values parse has stored, so building another
         * instance wipes them; flags starts as seven "false" strings and rate is not touched.
         */
        SettingsInfo() {
            width = 0;
            height = 0;
            flags = new String[7];
            enabled = false;
            Arrays.fill(flags, "false");
        }

        /**
         * Width comes from bytes 4 and 5 and height from 6 and 7, both little-endian, and a height
         * of 1440 is stored as 0. flags must already exist, which holds because the first
         * decodeInt call initializes CameraState, whose settingsInfo field runs the constructor.
         */
        public static void parse(final byte[] responseData) {
            width = decodeInt(responseData, 4, 6);
            height = decodeInt(responseData, 6, 8);
            if (height == 1440) height = 0;
            enabled = decodeBits(responseData[8], 0, 1) == 1;

            // Bits 1 to 7 of byte 8 fill flags[0] to flags[6] as "true" or "false", bit 0 having
            // gone to enabled.
            for(int index = 1; index < 8; index++) {
                flags[index - 1] = decodeBits(responseData[8], index, index + 1) == 1? "true" : "false";
            }
            // rate is the single byte 9, from 0 to 255, and stays 0 until the first parse.
            rate = decodeInt(responseData, 9, 10);
        }
    }

    /**
     * All fields are static and shared by every instance, so the instance methods below update the
     * same data; strings and names build up across packets and are emptied only by reset.
     */
    public static class NetworkInfo {
        private static String pendingList = "";

        public static String ipAddress = "";
        public static String subnetMask = "";
        public static int port = 0;
        public static int width = 0;
        public static int channel = 0;
        public static int quality = 0;
        public static int bitrate = 0;
        public static String name = "";
        public static String serial = "";
        public static ArrayList names = new ArrayList();
        public static boolean listComplete = false;

        // 解码单帧图像并加入队列
        public static void addFrame(byte[] imageData) {
            // A null bitmap from undecodable bytes is logged and still handed to the response
            // queue. Any exception, including one from a null imageData or from the queue's add,
            // is printed and dropped, so callers get no failure signal.
            try {
                Bitmap i = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (i == null) Log.e(TAG, "live frame => null");
                CameraLink.getResponseQueue().add(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Collects names sent over several packets, skipping the first 4 bytes of each. A payload
         * that is not blank after trim is appended to pendingList; a blank one marks the list
         * complete, splits the collected text on NUL characters and adds each non-blank part to
         * names. trim also strips NUL padding, so a payload of only NULs ends the list. Call reset
         * before a new list, since pendingList and names are cleared only there.
         */
        public void readNameList(ByteBuffer responseData) {
            // array() returns the whole backing array whatever the buffer's position, so offsets
            // count from its start, and a buffer without an accessible array throws.
            byte[] nameBytes = Arrays.copyOfRange(responseData.array(), 4, responseData.array().length);
            String response = new String(nameBytes, StandardCharsets.UTF_8);
            if(!response.trim().equals("")) {
                pendingList += response;
            } else {
                listComplete = true;
                // Example: chunks "cam1\0ca" and "m2\0" build "cam1\0cam2\0", which trim and split
                // turn into cam1 and cam2.
                String[] list = pendingList.trim().split(new Character((char)0).toString());
                for(int index = 0; index < list.length; index++) {
                    if(!list[index].trim().equals("")) {
                        names.add(list[index]);
                    }
                }
            }
        }

        /**
         * Empties every field, including the pending name text and the completion flag, so the
         * next list or string starts fresh.
         */
        public void reset() {
            ipAddress = "";
            subnetMask = "";
            port = 0;
            width = 0;
            channel = 0;
            quality = 0;
            bitrate = 0;
            name = "";
            serial = "";
            pendingList = "";
            names.clear();
            listComplete = false;
        }

        /**
         * Appends the trimmed payload after byte 4, so a serial split over packets builds up until
         * reset.
         */
        public void appendSerial(ByteBuffer responseData) {
            byte[] serialBytes = Arrays.copyOfRange(responseData.array(), 4, responseData.array().length);
            serial += new String(serialBytes, StandardCharsets.UTF_8).trim();
        }

        public void appendName(ByteBuffer responseData) {
            byte[] nameBytes = Arrays.copyOfRange(responseData.array(), 4, responseData.array().length);
            name += new String(nameBytes, StandardCharsets.UTF_8).trim();
        }

        /**
         * Needs at least 19 bytes. Bytes 4 to 7 and 8 to 11 become dotted strings with each byte 0
         * to 255, so C0 A8 01 0A gives 192.168.1.10. port and width are two little-endian bytes
         * each, so 90 1F gives port 8080; channel is byte 16, quality byte 17 and bitrate bytes 17
         * and 18.
         */
        public void parseAddresses(ByteBuffer responseData) {
            int[] octets = new int[4];
            octets[0] = decodeInt(responseData.array(), 4, 5);
            octets[1] = decodeInt(responseData.array(), 5, 6);
            octets[2] = decodeInt(responseData.array(), 6, 7);
            octets[3] = decodeInt(responseData.array(), 7, 8);
            ipAddress = String.valueOf(octets[0]) + "." + String.valueOf(octets[1]) + "." + String.valueOf(octets[2]) + "." + String.valueOf(octets[3]);
            octets[0] = decodeInt(responseData.array(), 8, 9);
            octets[1] = decodeInt(responseData.array(), 9, 10);
            octets[2] = decodeInt(responseData.array(), 10, 11);
            octets[3] = decodeInt(responseData.array(), 11, 12);
            subnetMask = String.valueOf(octets[0]) + "." + String.valueOf(octets[1]) + "." + String.valueOf(octets[2]) + "." + String.valueOf(octets[3]);
            port = CameraState.decodeInt(responseData.array(), 12, 14);
            width = CameraState.decodeInt(responseData.array(), 14, 16);
            channel = CameraState.decodeInt(responseData.array(), 16, 17);
            quality = CameraState.decodeInt(responseData.array(), 17, 18);
            bitrate = CameraState.decodeInt(responseData.array(), 17, 19);
        }
    }

	private static int processState;

    /**
     * Writes value little-endian into byteCount bytes, the inverse of decodeInt up to four bytes:
     * 8080 with 2 gives 0x90 then 0x1F, and bytes of value beyond byteCount are dropped. Java uses
     * only the low five bits of a shift distance, so from byte 4 on the bytes repeat from byte 0.
     */
    public static byte[] encodeInt(int value, int byteCount) {
        byte[] result = new byte[byteCount];
        for(int index = 0; index < byteCount; index++) {
            result[index] = (byte)(value >> (8 * index));
        }
        return result;
    }

    public static int getProcessState() {
        return processState;
    }

    /**
     * Starts at 1 and keeps its last value when parseResolution sees a size it does not match.
     */
    private static int resolution = 1;

    public static int getResolution() {
        return resolution;
    }

    // 根据宽高乘积确定分辨率档位
    public static void parseResolution(ByteBuffer responseData) {
        int width = decodeInt(responseData.array(), 4, 6);
        int height = decodeInt(responseData.array(), 6, 8);
        // Picks the level from the pixel count: width 1920 and height 1080 make 2073600 and set 1,
        // 1280 by 720 makes 921600 and sets 2, and any other product leaves resolution unchanged.
        switch(width * height) {
            case 2073600:
                resolution = 1;
                break;
            case 921600:
                resolution = 2;
                break;
        }
    }

    public static int getDelayMode() {
        return delayMode;
    }

    public static String getDelayLabel() {
        return String.valueOf(delayMode);
    }

    /**
     * Uses the height alone as a plain number, -100 until setPixelHeight runs.
     */
    public static String getPixelLabel() {
        return String.valueOf(getPixelHeight());
    }

    /**
     * Shows the outer batteryPercent, which only setBatteryPercent changes; status packets update
     * batteryLevel instead.
     */
    public static String getBatteryLabel() {
        return String.valueOf(getBatteryPercent());
    }

    public static String getResolutionLabel() {
        return FileUtils.formatResolution(getResolution());
    }

    // 换算为秒，保留两位小数
    public static double millisToSeconds(int timeInMillis) {
        // Same floor to two decimals as microsToSeconds: 1999 ms gives 199.9 hundredths, floored
        // to 199, so 1.99.
        return (double)((int)Math.floor(timeInMillis / 1000.0 * 100)) / 100;
    }


    /** Whether the camera reports its Wi-Fi link as up. */
    public static boolean isConnected() {
        // Reads the low nibble of byte 13 from the last 20-byte status packet; it stays 0, so this
        // returns false, until one arrives.
        return StatusReport.wifiConnectionStatus != 0;
    }

    public static String getSettingsLabel() {
        // Formats the rate byte from the last SettingsInfo.parse, or 0 before any.
        return FileUtils.formatRate(getSettingsInfo().rate);
    }

    /**
     * StatusReport.parse calls this with 0 or 1 from the connection type; the field, declared
     * below, starts at -100.
     */
    public static void setSensorMode(int value) {
        CameraState.sensorMode = value;
    }

    private static int sensorMode = defaultValue;

    public static int getSensorMode() {
        return sensorMode;
    }

    private static int lockValue = defaultValue;

    public static int getLockValue() {
        return lockValue;
    }

    public static void setLockValue(int value) {
        lockValue = value;
    }

    private static String hardwareRev = "0";

    public static String getHardwareRev() {
        return hardwareRev;
    }

    /**
     * Whether the camera reports a full card in place of the battery icon. No camera this app
     * knows says so, so the battery icon always shows the level.
     */
    public static boolean isStorageStatusSupported() {
        return false;
    }

    public static void setHardwareRev(String value) {
        hardwareRev = value;
    }

    private static int captureMode = defaultValue;
    private static int fps = 33;

    public static int getFps() {
        return fps;
    }

    public static void setFps(int value) {
        fps = value;
    }

    private static boolean previewEnabled = true;

    public static void setPreviewEnabled(boolean value) {
        previewEnabled = value;
    }

    private static boolean recording = false;
    /**
     * The value and whether it was changed here and still has to be sent.
     */
    private static Pair<Integer, Boolean> modeFlagPair = new Pair<>(3, false);

    public static void setFrameCount(int value) {
        frameCount = value;
    }

    private static int frameCount = 0;

    public static int getFrameCount() {
        return frameCount;
    }

    /** The camera's BLE name, which is also the name of its own Wi-Fi network. */
    private static String version = "";

    public static String getVersion() {
        return version;
    }

    public static void setVersion(String value) {
        version = value;
    }

    public static void setModelCode(String modelStr) {
        model = modelStr;
    }

    public static void setRecording(boolean value) {
        recording = value;
    }

    public static void setDelayMode(int value) {
        delayMode = value;
    }

    public static boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public static boolean isExternalPower() {
        return externalPower;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static Pair<Integer, Boolean> getModeFlagPair() {
        return modeFlagPair;
    }

    private static Pair<Integer, Boolean> sizePair = new Pair<>(180, false);

    public static Pair<Integer, Boolean> getSizePair() {
        return sizePair;
    }

    public static void setCaptureMode(int value) {
        captureMode = value;
    }

    public static int getCaptureMode() {
        return captureMode;
    }

    public static String getCaptureModeLabel() {
        return FileUtils.formatCaptureMode(getCaptureMode());
    }

    // 仅接受已知的处理状态值
	public static void setProcessState(int newState) {
        // processState comes from three bits, 0 to 7; only 0, 1, 3, 5 and 6 are stored, and 2, 4
        // or 7 keep the previous state, which starts at 0.
        if(newState == 0
                || newState == 1
                || newState == 5
                || newState == 3
                || newState == 6) {
            processState = newState;
        }
    }

    /**
     * No range check; StatusReport.parse passes only values from 1 to 127.
     */
    public static void setBatteryLevel(int value) {
        batteryLevel = value;
    }

    public static void setExternalPower(boolean value) {
        externalPower = value;
    }

    /**
     * android.util.Pair has final fields, so a change swaps in a new pair and a caller still
     * holding the old one keeps its old values.
     */
    public static void setModeFlagPair(int val, boolean val1) {
        modeFlagPair = new Pair<>(val, val1);
    }

    public static void setSizePair(int val, boolean val1) {
        // Same Integer and Boolean shape as modeFlagPair, starting at 180 and false; replaced
        // whole like that pair.
        sizePair = new Pair<>(val, val1);
    }
}
