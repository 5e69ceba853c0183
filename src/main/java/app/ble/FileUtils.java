package app.ble;

import P.SurfaceRenderer;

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
                return "";
        }
    }

    public static String formatRate(int rate) {
        return String.valueOf(rate);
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
}
