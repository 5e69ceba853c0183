/*
 * Turns numeric or string camera setting codes into display text, and turns display text back into
 * codes. The codes cover scene, shoot mode, exposure compensation, focus, exposure, metering,
 * interval, white balance, Wi-Fi mode and photo mode. All tables are static maps shared by every
 * caller, filled by initTables, which runs once when the class loads and can be called again to
 * rebuild them from the current string resources. Each getter is a direct map lookup that yields
 * null for an unmapped code. Each find method is a reverse linear scan that yields -1, or "" for
 * scenes, when nothing matches.
 */
package P;

import android.content.Context;

import com.zaldarix.application;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.zaldarix.R;

public abstract class SurfaceRenderer {

    /**
     * Keyed by the scene name string rather than a number, unlike the other tables.
     */
    private static Map sceneLabels = new HashMap();
    private static Map shootModeLabels = new HashMap();
    private static Map shootModeTitles = new HashMap();
    /**
     * Keyed by exposure steps -3 to 3, with literal strings rather than resource strings.
     */
    private static Map evValues = new HashMap();
    private static Map focusLabels = new HashMap();
    private static Map exposureLabels = new HashMap();
    private static Map meteringLabels = new HashMap();
    /**
     * Maps an interval in seconds to a two-element String array that getIntervalLabel indexes from
     * 1.
     */
    private static Map intervalOptions = new HashMap();
    private static Map whiteBalanceLabels = new HashMap();
    private static Map statusLabels = new HashMap();
    private static Map photoModeLabels = new HashMap();

    /**
     * The resources behind every label come from this context, so it must exist before the class
     * is first touched.
     */
    private static Context getAppContext() {
        return application.getAppContext();
    }

    static {
        // Filling the tables at class load lets any getter be called without an explicit setup
        // step.
        initTables();
    }

    // Each interval has a localized label (index 1) and a short English label (index 2); the index is clamped.
    public static String getIntervalLabel(int seconds, int labelIndex) {
        // An interval with no entry returns null before any array is indexed.
        if (intervalOptions.get(Integer.valueOf(seconds)) == null) {
            return null;
        }
        // Clamping keeps the index inside 1..length; for 60 seconds, index 0 becomes 1 and gives
        // the localized label, while index 5 becomes 2 and gives "1 MIN".
        if (labelIndex < 1) {
            labelIndex = 1;
        } else if (labelIndex > ((String[]) intervalOptions.get(Integer.valueOf(seconds))).length) {
            labelIndex = ((String[]) intervalOptions.get(Integer.valueOf(seconds))).length;
        }
        return ((String[]) intervalOptions.get(Integer.valueOf(seconds)))[labelIndex - 1];
    }

    /**
     * Reverse of getIntervalLabel: for example, ("3 MIN", 2) returns 180. The clamp inside the
     * loop changes labelIndex only on the first pass, because every array has two entries.
     */
    public static int findIntervalValue(String label, int labelIndex) {
        for (Integer seconds : (Set<Integer>) intervalOptions.keySet()) {
            if (labelIndex < 1) {
                labelIndex = 1;
            } else if (labelIndex > ((String[]) intervalOptions.get(seconds)).length) {
                labelIndex = ((String[]) intervalOptions.get(seconds)).length;
            }
            if (((String[]) intervalOptions.get(seconds))[labelIndex - 1].equals(label)) {
                return seconds.intValue();
            }
        }
        // No interval had the label at that index.
        return -1;
    }

    /**
     * The key must be a decimal integer string; anything else makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static String getShootModeTitle(String key) {
        return (String) shootModeTitles.get(Integer.valueOf(Integer.parseInt(key)));
    }

    /**
     * Compares with equals against every title, so it matches exact, case-sensitive text only.
     */
    public static int findShootModeTitleKey(String title) {
        for (Integer key : (Set<Integer>) shootModeTitles.keySet()) {
            if (((String) shootModeTitles.get(key)).equals(title)) {
                return key.intValue();
            }
        }
        return -1;
    }

    public static String getEvDisplay(String key) {
        return (String) evValues.get(Integer.valueOf(Integer.parseInt(key)));
    }

    /**
     * Hands back the live table itself, so the caller sees it cleared and refilled whenever
     * initTables runs.
     */
    public static Map getEvDisplayMap() {
        return evValues;
    }

    public static String getWhiteBalanceLabel(int key) {
        return (String) whiteBalanceLabels.get(Integer.valueOf(key));
    }

    public static String getMeteringLabel(int key) {
        return (String) meteringLabels.get(Integer.valueOf(key));
    }

    public static String getFocusLabel(int key) {
        return (String) focusLabels.get(Integer.valueOf(key));
    }

    /**
     * Only codes 1 and 2 are loaded, so 0 or any other code yields null.
     */
    public static String getExposureLabel(int key) {
        return (String) exposureLabels.get(Integer.valueOf(key));
    }


    // Falls back to the scene name itself when it has no label.
    public static String getSceneLabel(String scene) {
        return sceneLabels.containsKey(scene) ? (String) sceneLabels.get(scene) : scene;
    }

    /**
     * When two scenes share a label, as "" and "Unknown" do, the key returned is whichever the
     * HashMap iterates first.
     */
    public static String findSceneKey(String label) {
        for (String scene : (Set<String>) sceneLabels.keySet()) {
            if (((String) sceneLabels.get(scene)).equals(label)) {
                return scene;
            }
        }
        // An empty string, not null, signals that no scene has this label.
        return "";
    }

    public static String getPhotoModeLabel(int key) {
        return (String) photoModeLabels.get(Integer.valueOf(key));
    }

    /**
     * Returns -1 when no photo mode label equals the text.
     */
    public static int findPhotoModeValue(String label) {
        for (Integer key : (Set<Integer>) photoModeLabels.keySet()) {
            if (((String) photoModeLabels.get(key)).equals(label)) {
                return key.intValue();
            }
        }
        return -1;
    }

    /**
     * Reads through the application context on each call, so labels follow whatever resource
     * configuration is current when initTables runs.
     */
    private static String getResourceString(int resId) {
        return getAppContext().getResources().getString(resId);
    }

    /**
     * Same parsing rule as getShootModeTitle; an unmapped code yields null.
     */
    public static String getShootModeLabel(String key) {
        return (String) shootModeLabels.get(Integer.valueOf(Integer.parseInt(key)));
    }

    public static int findShootModeLabelKey(String label) {
        for (Integer key : (Set<Integer>) shootModeLabels.keySet()) {
            if (((String) shootModeLabels.get(key)).equals(label)) {
                return key.intValue();
            }
        }
        return -1;
    }

    /**
     * Codes 0 and 1 map to the two Wi-Fi mode strings.
     */
    public static String getStatusLabel(int key) {
        return (String) statusLabels.get(Integer.valueOf(key));
    }

    /**
     * Clearing first makes a repeat call replace entries rather than keep labels from an earlier
     * run.
     */
    public static void initTables() {
        sceneLabels.clear();
        shootModeLabels.clear();
        shootModeTitles.clear();
        evValues.clear();
        focusLabels.clear();
        exposureLabels.clear();
        meteringLabels.clear();
        intervalOptions.clear();
        whiteBalanceLabels.clear();
        statusLabels.clear();
        photoModeLabels.clear();

        // An empty scene name is labelled the same as "Unknown".
        sceneLabels.put("", getResourceString(R.string.scene_unknown));
        sceneLabels.put("Unknown", getResourceString(R.string.scene_unknown));
        sceneLabels.put("Scenery", getResourceString(R.string.scene_scenery));
        sceneLabels.put("Travel", getResourceString(R.string.scene_travel));
        sceneLabels.put("Driving", getResourceString(R.string.scene_driving));
        sceneLabels.put("Party", getResourceString(R.string.scene_party));
        sceneLabels.put("Sunrise", getResourceString(R.string.scene_sunrise));
        sceneLabels.put("Flower", getResourceString(R.string.scene_flower));
        sceneLabels.put("Night shooting", getResourceString(R.string.scene_night_shooting));
        sceneLabels.put("Custom", getResourceString(R.string.scene_custom));
        sceneLabels.put("Normal", getResourceString(R.string.scene_normal));
        shootModeLabels.put(0, getResourceString(R.string.shoot_mode_0));
        shootModeLabels.put(1, getResourceString(R.string.shoot_mode_1));
        shootModeLabels.put(2, getResourceString(R.string.shoot_mode_2));
        shootModeLabels.put(3, getResourceString(R.string.shoot_mode_3));
        shootModeLabels.put(4, getResourceString(R.string.shoot_mode_4));
        shootModeLabels.put(5, getResourceString(R.string.shoot_mode_5));
        shootModeLabels.put(6, getResourceString(R.string.shoot_mode_6));
        // Code 100 is the unknown shoot mode in both shoot tables, with the same resource string
        // in each.
        shootModeLabels.put(100, getResourceString(R.string.shoot_mode_unknown));
        shootModeTitles.put(0, getResourceString(R.string.shoot_mode_title_0));
        shootModeTitles.put(1, getResourceString(R.string.shoot_mode_title_1));
        shootModeTitles.put(2, getResourceString(R.string.shoot_mode_title_2));
        shootModeTitles.put(3, getResourceString(R.string.shoot_mode_title_3));

        shootModeTitles.put(4, getResourceString(R.string.shoot_mode_title_4));
        shootModeTitles.put(5, getResourceString(R.string.shoot_mode_title_5));
        shootModeTitles.put(6, getResourceString(R.string.shoot_mode_title_6));
        shootModeTitles.put(100, getResourceString(R.string.shoot_mode_unknown));
        evValues.put(-3, "-3");
        evValues.put(-2, "-2");
        evValues.put(-1, "-1");
        evValues.put(0, "0");
        // Positive steps carry an explicit plus sign, while zero and negative values print as
        // plain numbers.
        evValues.put(1, "+1");
        evValues.put(2, "+2");
        evValues.put(3, "+3");
        focusLabels.put(0, getResourceString(R.string.focus_mode_0));
        focusLabels.put(1, getResourceString(R.string.focus_mode_1));
        focusLabels.put(2, getResourceString(R.string.focus_mode_2));
        exposureLabels.put(1, getResourceString(R.string.exposure_mode_1));
        exposureLabels.put(2, getResourceString(R.string.exposure_mode_2));
        meteringLabels.put(0, getResourceString(R.string.metering_mode_0));
        meteringLabels.put(1, getResourceString(R.string.metering_mode_1));
        meteringLabels.put(2, getResourceString(R.string.metering_mode_2));
        // Index 1 is a localized number plus unit, index 2 a fixed English short form; 0 seconds
        // uses a dedicated resource string instead of a number.
        intervalOptions.put(0, new String[]{getResourceString(R.string.interval_asap), "ASAP"});
        intervalOptions.put(1, new String[]{"1 " + getResourceString(R.string.unit_second), "1 SEC"});
        intervalOptions.put(2, new String[]{"2 " + getResourceString(R.string.unit_second), "2 SEC"});
        intervalOptions.put(3, new String[]{"3 " + getResourceString(R.string.unit_second), "3 SEC"});
        intervalOptions.put(5, new String[]{"5 " + getResourceString(R.string.unit_second), "5 SEC"});
        intervalOptions.put(10, new String[]{"10 " + getResourceString(R.string.unit_second), "10 SEC"});
        intervalOptions.put(20, new String[]{"20 " + getResourceString(R.string.unit_second), "20 SEC"});
        intervalOptions.put(30, new String[]{"30 " + getResourceString(R.string.unit_second), "30 SEC"});
        // From here on, keys stay in seconds while labels switch units, so 60 reads as one minute
        // and 3600 as one hour.
        intervalOptions.put(60, new String[]{"1 " + getResourceString(R.string.unit_minute), "1 MIN"});
        intervalOptions.put(180, new String[]{"3 " + getResourceString(R.string.unit_minute), "3 MIN"});
        intervalOptions.put(300, new String[]{"5 " + getResourceString(R.string.unit_minute), "5 MIN"});
        intervalOptions.put(600, new String[]{"10 " + getResourceString(R.string.unit_minute), "10 MIN"});
        intervalOptions.put(3600, new String[]{"1 " + getResourceString(R.string.unit_hour), "1 HR"});
        intervalOptions.put(14400, new String[]{"4 " + getResourceString(R.string.unit_hour), "4 HR"});
        intervalOptions.put(86400, new String[]{"24 " + getResourceString(R.string.unit_hour), "24 HR"});
        whiteBalanceLabels.put(0, getResourceString(R.string.white_balance_0));
        whiteBalanceLabels.put(1, getResourceString(R.string.white_balance_1));
        statusLabels.put(0, getResourceString(R.string.wifi_mode_camera_network));
        statusLabels.put(1, getResourceString(R.string.wifi_mode_phone_network));
        photoModeLabels.put(0, getResourceString(R.string.photo_mode_0));
        photoModeLabels.put(1, getResourceString(R.string.photo_mode_1));
        photoModeLabels.put(2, getResourceString(R.string.photo_mode_2));
    }
}
