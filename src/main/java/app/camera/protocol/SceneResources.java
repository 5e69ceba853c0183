package app.camera.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 *  场景模式
 */
public abstract class SceneResources {
    private static Map iconIds = new HashMap();
    private static Map labelIds;

    static {
        iconIds.put("Scenery", 2131231088);
        iconIds.put("Travel", 2131231090);
        iconIds.put("Driving", 2131231084);
        iconIds.put("Party", 2131231087);
        iconIds.put("Sunrise", 2131231089);
        iconIds.put("Flower", 2131231085);
        // Has an icon but no label entry, so getLabelId returns the fallback for it.
        iconIds.put("Night shooting", 2131231086);
        iconIds.put("Custom", 2131231091);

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
     * Names are case-sensitive; unknown or null names get the fallback id.
     */
    public static int getLabelId(String label) {
        if (labelIds.containsKey(label)) {
            return ((Integer) labelIds.get(label)).intValue();
        }
        return 2131230970;
    }

    public static int getIconId(String label) {
        if (iconIds.containsKey(label)) {
            return ((Integer) iconIds.get(label)).intValue();
        }
        return 2131231083;
    }
}
