package app.camera;

/**
 * A named camera setting: a key, the label shown for it and its value. Scenes (DeviceProfile) and
 * their settings (ChildSetting) are both built on it.
 */
public class CommandFrame {
    /**
     * name holds the key, description the label and iconName the value. The getters read them in
     * that way.
     */
    protected String name;
    protected String description;
    protected String iconName;

    public String getKey() {
        return this.name;
    }

    public String getLabel() {
        return this.description;
    }

    public String getValue() {
        return this.iconName;
    }

    public void setValue(String value) {
        this.iconName = value;
    }
}
