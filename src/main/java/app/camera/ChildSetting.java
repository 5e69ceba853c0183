package app.camera;

/**
 * One setting of a scene, such as "capture_interval" with its label and value.
 */
public class ChildSetting extends CommandFrame {
    /**
     * The value is kept in iconName, the field that getValue and setValue use.
     */
    public ChildSetting(String key, String label, String value) {
        this.name = key;
        this.description = label;
        this.iconName = value;
    }

    public String getId() {
        return getKey();
    }

    public String getTitle() {
        return getLabel();
    }
}
