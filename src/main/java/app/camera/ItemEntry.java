/*
 * Holds one listed item: its texts, timestamp, index, thumbnail bytes and a selection flag. The
 * constructor may replace the given texts when demo mode is on.
 */
package app.camera;

import com.zaldarix.application;

public class ItemEntry {
    private String name;
    private String label;
    private String timestamp;
    private int index;
    private byte[] thumbnail;
    private boolean selected;

    public ItemEntry(String name, String label, String timestamp, int index, byte[] thumbnail) {
        this.index = index;
        this.thumbnail = thumbnail;
        // In demo mode the given name, label and timestamp are dropped: name and timestamp get
        // fixed text, and label stays null until setLabel is called.
        if (!application.demoMode) {
            this.name = name;
            this.label = label;
            this.timestamp = timestamp;
        } else {
            this.name = "Camera A";
            this.timestamp = "00:00:00:00";
        }
    }

    public int getId() {
        return index;
    }

    /**
     * Gives the same value as getName, so in demo mode it is the fixed name.
     */
    public String getDefaultLabel() {
        return getName();
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
