package P;

import android.content.Context;

import com.zaldarix.application;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static lookup tables that turn device setting codes into display strings. Nearly every label is
 * read from app resources, so the tables hold whatever strings the resources gave when they were
 * last built.
 */
public abstract class SurfaceRenderer {

    private static Map sceneLabels = new HashMap();
    private static Map shootModeLabels = new HashMap();
    private static Map shootModeTitles = new HashMap();
    private static Map evValues = new HashMap();
    private static Map focusLabels = new HashMap();
    private static Map exposureLabels = new HashMap();
    private static Map meteringLabels = new HashMap();
    private static Map intervalOptions = new HashMap();
    private static Map whiteBalanceLabels = new HashMap();
    private static Map statusLabels = new HashMap();
    private static Map photoModeLabels = new HashMap();

    private static Context getAppContext() {
        return application.getAppContext();
    }

    static {
        // Runs when the class is first loaded. The application context must already be available
        // then, because every resource lookup goes through it.
        initTables();
    }

    // Each interval has a localized label (index 1) and a short English label (index 2); the index is clamped.
    public static String getIntervalLabel(int seconds, int labelIndex) {
        if (intervalOptions.get(Integer.valueOf(seconds)) == null) {
            return null;
        }
        if (labelIndex < 1) {
            labelIndex = 1;
        } else if (labelIndex > ((String[]) intervalOptions.get(Integer.valueOf(seconds))).length) {
            labelIndex = ((String[]) intervalOptions.get(Integer.valueOf(seconds))).length;
        }
        return ((String[]) intervalOptions.get(Integer.valueOf(seconds)))[labelIndex - 1];
    }

    /**
     * Reverse of getIntervalLabel, with the same clamping. Returns -1 when nothing matches,
     * because 0 is a real key (ASAP). HashMap order is unspecified, so if two entries share a
     * label, either key may be returned.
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
        return -1;
    }

    public static String getShootModeTitle(String key) {
        // The key must be a decimal number, or Integer.parseInt throws NumberFormatException. A
        // code not in the table returns null.
        return (String) shootModeTitles.get(Integer.valueOf(Integer.parseInt(key)));
    }

    /**
     * Reverse lookup. Returns -1 on no match, because 0 is a valid mode.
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
     * Returns the live table, not a copy. Changes made by callers affect later lookups, and
     * initTables empties it.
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

    public static String getExposureLabel(int key) {
        return (String) exposureLabels.get(Integer.valueOf(key));
    }


    // Falls back to the scene name itself when it has no label.
    public static String getSceneLabel(String scene) {
        return sceneLabels.containsKey(scene) ? (String) sceneLabels.get(scene) : scene;
    }

    /**
     * "" and "Unknown" share one label, so a reverse lookup of that label may return either key.
     * The result also returns "" when nothing matches, which is the same as the stored empty scene
     * key.
     */
    public static String findSceneKey(String label) {
        for (String scene : (Set<String>) sceneLabels.keySet()) {
            if (((String) sceneLabels.get(scene)).equals(label)) {
                return scene;
            }
        }
        return "";
    }

    public static String getPhotoModeLabel(int key) {
        return (String) photoModeLabels.get(Integer.valueOf(key));
    }

    /**
     * Returns -1 on no match, because 0 is a valid mode.
     */
    public static int findPhotoModeValue(String label) {
        for (Integer key : (Set<Integer>) photoModeLabels.keySet()) {
            if (((String) photoModeLabels.get(key)).equals(label)) {
                return key.intValue();
            }
        }
        return -1;
    }

    private static String getResourceString(int resId) {
        return getAppContext().getResources().getString(resId);
    }

    public static String getShootModeLabel(String key) {
        return (String) shootModeLabels.get(Integer.valueOf(Integer.parseInt(key)));
    }

    /**
     * Returns -1 on no match, because 0 is a valid mode.
     */
    public static int findShootModeLabelKey(String label) {
        for (Integer key : (Set<Integer>) shootModeLabels.keySet()) {
            if (((String) shootModeLabels.get(key)).equals(label)) {
                return key.intValue();
            }
        }
        return -1;
    }

    public static String getStatusLabel(int key) {
        return (String) statusLabels.get(Integer.valueOf(key));
    }

    /**
     * Every table is cleared first, so calling this again rebuilds the entries instead of piling
     * onto the old ones.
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

        sceneLabels.put("", getResourceString(2131558759));
        sceneLabels.put("Unknown", getResourceString(2131558759));
        sceneLabels.put("Scenery", getResourceString(2131558710));
        sceneLabels.put("Travel", getResourceString(2131558754));
        sceneLabels.put("Driving", getResourceString(2131558518));
        sceneLabels.put("Party", getResourceString(2131558681));
        sceneLabels.put("Sunrise", getResourceString(2131558741));
        sceneLabels.put("Flower", getResourceString(2131558550));
        sceneLabels.put("Night shooting", getResourceString(2131558670));
        sceneLabels.put("Custom", getResourceString(2131558509));
        sceneLabels.put("Normal", getResourceString(2131558672));
        shootModeLabels.put(0, getResourceString(2131558811));
        shootModeLabels.put(1, getResourceString(2131558815));
        shootModeLabels.put(2, getResourceString(2131558819));
        shootModeLabels.put(3, getResourceString(2131558813));
        shootModeLabels.put(4, getResourceString(2131558816));
        shootModeLabels.put(5, getResourceString(2131558818));
        shootModeLabels.put(6, getResourceString(2131558817));
        // Code 100 uses the same resource string in both shootModeLabels and shootModeTitles.
        shootModeLabels.put(100, getResourceString(2131558577));
        shootModeTitles.put(0, getResourceString(2131558532));
        shootModeTitles.put(1, getResourceString(2131558538));
        shootModeTitles.put(2, getResourceString(2131558536));
        shootModeTitles.put(3, getResourceString(2131558535));

        shootModeTitles.put(4, getResourceString(2131558537));
        shootModeTitles.put(5, getResourceString(2131558534));
        shootModeTitles.put(6, getResourceString(2131558533));
        shootModeTitles.put(100, getResourceString(2131558577));
        // These are fixed strings and are not localized. Positive steps carry an explicit "+".
        evValues.put(-3, "-3");
        evValues.put(-2, "-2");
        evValues.put(-1, "-1");
        evValues.put(0, "0");
        evValues.put(1, "+1");
        evValues.put(2, "+2");
        evValues.put(3, "+3");
        focusLabels.put(0, getResourceString(2131558449));
        focusLabels.put(1, getResourceString(2131558450));
        focusLabels.put(2, getResourceString(2131558560));
        // Exposure codes start at 1, so getExposureLabel(0) returns null.
        exposureLabels.put(1, getResourceString(2131558556));
        exposureLabels.put(2, getResourceString(2131558561));
        meteringLabels.put(0, getResourceString(2131558671));
        meteringLabels.put(1, getResourceString(2131558563));
        meteringLabels.put(2, getResourceString(2131558564));
        // Each entry holds two labels. The first is a number followed by a localized unit. The
        // second is fixed English text. For example, 3600 seconds gives "1 <hour>" and "1 HR".
        intervalOptions.put(0, new String[]{getResourceString(2131558444), "ASAP"});
        intervalOptions.put(1, new String[]{"1 " + getResourceString(2131558717), "1 SEC"});
        intervalOptions.put(2, new String[]{"2 " + getResourceString(2131558717), "2 SEC"});
        intervalOptions.put(3, new String[]{"3 " + getResourceString(2131558717), "3 SEC"});
        intervalOptions.put(5, new String[]{"5 " + getResourceString(2131558717), "5 SEC"});
        intervalOptions.put(10, new String[]{"10 " + getResourceString(2131558717), "10 SEC"});
        intervalOptions.put(20, new String[]{"20 " + getResourceString(2131558717), "20 SEC"});
        intervalOptions.put(30, new String[]{"30 " + getResourceString(2131558717), "30 SEC"});
        intervalOptions.put(60, new String[]{"1 " + getResourceString(2131558659), "1 MIN"});
        intervalOptions.put(180, new String[]{"3 " + getResourceString(2131558659), "3 MIN"});
        intervalOptions.put(300, new String[]{"5 " + getResourceString(2131558659), "5 MIN"});
        intervalOptions.put(600, new String[]{"10 " + getResourceString(2131558659), "10 MIN"});
        intervalOptions.put(3600, new String[]{"1 " + getResourceString(2131558562), "1 HR"});
        intervalOptions.put(14400, new String[]{"4 " + getResourceString(2131558562), "4 HR"});
        intervalOptions.put(86400, new String[]{"24 " + getResourceString(2131558562), "24 HR"});
        whiteBalanceLabels.put(0, getResourceString(2131558752));
        whiteBalanceLabels.put(1, getResourceString(2131558400));
        statusLabels.put(0, getResourceString(2131558823));
        statusLabels.put(1, getResourceString(2131558832));
        photoModeLabels.put(0, getResourceString(2131558674));
        photoModeLabels.put(1, getResourceString(2131558505));
        photoModeLabels.put(2, getResourceString(2131558511));
    }
}
