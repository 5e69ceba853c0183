/*
 * Maps scene names to drawable ids and to integer label values, both filled once in the static
 * block and read by the two getters. The maps are raw types, so each lookup casts its value to
 * Integer.
 */
package app.camera.protocol;

import java.util.HashMap;
import java.util.Map;
import com.zaldarix.R;

/**
 *  场景模式
 */
public abstract class SceneResources {
    private static Map iconIds = new HashMap();
    private static Map labelIds;

    static {
        iconIds.put("Scenery", R.drawable.scene_scenery);
        iconIds.put("Travel", R.drawable.scene_travel);
        iconIds.put("Driving", R.drawable.scene_driving);
        iconIds.put("Party", R.drawable.scene_party);
        iconIds.put("Sunrise", R.drawable.scene_sunrise);
        iconIds.put("Flower", R.drawable.scene_flower);
        iconIds.put("Night shooting", R.drawable.scene_night);
        iconIds.put("Custom", R.drawable.scene_custom);

        labelIds = new HashMap();
        labelIds.put("Scenery", 2131230985);
        labelIds.put("Travel", 2131230991);
        labelIds.put("Driving", 2131230973);
        labelIds.put("Party", 2131230982);
        labelIds.put("Sunrise", 2131230988);
        labelIds.put("Flower", 2131230976);
        labelIds.put("Custom", 2131230994);
    }

    /**
     * Returns the mapped value for a known name and the fixed fallback otherwise; "Night shooting"
     * has an icon but no label entry, so it gets the fallback.
     */
    public static int getLabelId(String label) {
        if (labelIds.containsKey(label)) {
            return ((Integer) labelIds.get(label)).intValue();
        }
        return 2131230970;
    }

    /**
     * Matching is exact and case-sensitive, and unknown names, including null, get scene_default.
     */
    public static int getIconId(String label) {
        if (iconIds.containsKey(label)) {
            return ((Integer) iconIds.get(label)).intValue();
        }
        return R.drawable.scene_default;
    }
}
