package app.ble;

import P.SurfaceRenderer;

import com.zaldarix.application;
import com.zaldarix.bcc.R;

/**
 * Turns camera setting values into the labels the screens show. Labels read from resources come
 * from SurfaceRenderer's tables.
 */
public class FileUtils {
    /** The camera's Wi-Fi channel (1, 6 or 11). */
    public static String formatWifiMode(int channel) {
        return String.valueOf(channel);
    }

    public static String formatWifiState(int state) {
        return String.valueOf(state);
    }

    /** Resolution 1 and 2 as command 14 sends them. */
    public static String formatResolution(int resolution) {
        switch (resolution) {
            case 1:
                return "1920x1080";
            case 2:
                return "1280x720";
            default:
                // Any other resolution has no label and gives an empty string.
                return "";
        }
    }

    public static String formatRate(int rate) {
        return String.valueOf(rate);
    }

    /** The schedule mode (0 to 2) whose formatRate label this is, or -1. */
    public static int parseMode(String label) {
        // formatRate gives the plain number, so only "0", "1" and "2" match. Any other label, null
        // included, gives -1.
        for (int mode = 0; mode < 3; mode++) {
            if (formatRate(mode).equals(label)) return mode;
        }
        return -1;
    }

    /** Reset progress, 1 to 100. */
    public static String formatCaptureMode(int progress) {
        return progress + "%";
    }

    /** An interval in seconds; labelIndex 1 is the localized label, 2 the short English one. */
    public static String formatValue(int seconds, int labelIndex) {
        return SurfaceRenderer.getIntervalLabel(seconds, labelIndex);
    }

    public static String formatSceneName(String scene) {
        return SurfaceRenderer.getSceneLabel(scene);
    }

    /** The name of Wi-Fi connect mode 0 or 1. */
    public static String getStatusLabel(int mode) {
        return SurfaceRenderer.getStatusLabel(mode);
    }

    /** The white balance names, by value, as the white balance dialog (app.dialog.ChoiceDialog) lists them. */
    private static final int[] WB_NAMES = {R.string.month_option_8h, R.string.month_option_4h, R.string.month_option_2h,
            R.string.month_option_1h, R.string.month_option_30min, R.string.month_option_10min, R.string.month_option_5min};
    /** The exposure mode names, by value, as the exposure mode dialog (TextChoiceDialog) shows them. */
    private static final int[] EXPOSURE_NAMES = {R.string.exposure_mode_auto, R.string.exposure_mode_manual,
            R.string.exposure_mode_priority};

    /** The stored name of a built-in scene from its shown label; "" when it is none. */
    public static String toSceneKey(String label) {
        return SurfaceRenderer.findSceneKey(label);
    }

    /** Seconds of an interval label (labelIndex as in formatValue); -1 when it is none. */
    public static int toIntervalValue(String label, int labelIndex) {
        return SurfaceRenderer.findIntervalValue(label, labelIndex);
    }

    /** An interval of seconds as its label, or as it is when it has none. */
    public static String formatInterval(String seconds) {
        // A label that is not a number throws NumberFormatException here.
        float value = Float.valueOf(seconds);
        // Only whole values get a label. "2.5" comes back as "2.5", while "30.0" is looked up as
        // 30.
        String label = value == (int) value ? formatValue((int) value, 1) : null;
        // A whole value that has no label also comes back exactly as it was given.
        return label == null ? seconds : label;
    }

    public static String formatDuration(String seconds) {
        return formatInterval(seconds);
    }

    /** A whole speed factor such as "4 x". */
    public static String formatSpeed(int speed, int labelIndex) {
        // The result is the number, a space, then the localized upper_x text; 4 gives "4 "
        // followed by that text.
        return speed + " " + application.getContext().getString(R.string.upper_x);
    }

    /** White balance value 0..6 as the name the white balance dialog lists. */
    public static String toWbLabel(String value) {
        // A value that is not a number throws. An index outside the table comes back unchanged, so
        // "9" gives "9".
        int index = Integer.parseInt(value);
        return index >= 0 && index < WB_NAMES.length ? application.getContext().getString(WB_NAMES[index]) : value;
    }

    /** The white balance value of a name the dialog lists; -1 when it is none. */
    public static int toWbValue(String label) {
        // The names are compared in the current locale, so a label saved under another language
        // gives -1.
        for (int i = 0; i < WB_NAMES.length; i++) {
            if (application.getContext().getString(WB_NAMES[i]).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Exposure mode value 0..2 as the name the exposure mode dialog shows. */
    public static String toExposureLabel(String value) {
        // A value that is not a number throws, and an index outside 0..2 comes back as it was.
        int index = Integer.parseInt(value);
        return index >= 0 && index < EXPOSURE_NAMES.length ? application.getContext().getString(EXPOSURE_NAMES[index]) : value;
    }

    /** The exposure mode value of a name the dialog shows; -1 when it is none. */
    public static int toExposureModeValue(String label) {
        for (int i = 0; i < EXPOSURE_NAMES.length; i++) {
            if (application.getContext().getString(EXPOSURE_NAMES[i]).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** An exposure value ("3" or "+3") as the exposure value dialog shows it ("+3"). */
    public static String toExposureValueKey(String value) {
        return SurfaceRenderer.getEvDisplay(value);
    }

    public static String parseEndTime(String value) {
        return toExposureValueKey(value);
    }

    /** A scene name as a file name: characters other than letters, digits, space, '-' and '_' become '_'. */
    public static String toFileName(String name) {
        // The '-' stands last in the class, so it is matched literally. "Day/Night 2" becomes
        // "Day_Night 2".
        return name.replaceAll("[^A-Za-z0-9 _-]", "_");
    }
}
