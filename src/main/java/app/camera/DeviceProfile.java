/*
 * Describes a scene through flags and a list stored beside the name, description and iconName
 * fields inherited from CommandFrame. Many accessors share storage: the id is the duration field,
 * name and status both return iconName, and the default, current-scene and unknown queries read
 * the favorite, locked and visible flags, so writing through one name changes the other. Settings,
 * children and tags all return the same list.
 */
package app.camera;

import app.camera.protocol.SceneResources;

import java.util.List;

public class DeviceProfile extends CommandFrame {
    private boolean uploaded;
    private boolean locked;
    private boolean favorite;
    private boolean visible;
    private long duration;
    private List tags;
    /** Highlighted in the scene list; starts as the current scene. */
    private boolean selected;
    /** Ticked in the export list. */
    private boolean checked;

    public DeviceProfile(long duration, String name, String description, String iconName, boolean favorite, boolean locked, boolean visible, List tags) {
        this.uploaded = false;
        this.duration = duration;
        this.name = name;
        this.description = description;
        this.iconName = iconName;
        this.favorite = favorite;
        this.locked = locked;
        this.visible = visible;
        this.tags = tags;
        this.selected = locked;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getId() {
        return this.duration;
    }

    public void setId(long id) {
        this.duration = id;
    }

    /** The scene's name, e.g. "Scenery". */
    public String getName() {
        return this.iconName;
    }

    public String getStatus() {
        return this.iconName;
    }

    public boolean isDefault() {
        return this.favorite;
    }

    public boolean isCurrentScene() {
        return this.locked;
    }

    public boolean isUnknown() {
        return this.visible;
    }

    public List getSettings() {
        return this.tags;
    }

    /**
     * The raw tags list is returned unchecked as List<ChildSetting>, so an element of another type
     * fails with ClassCastException only when it is read as a ChildSetting.
     */
    public List<ChildSetting> getChildren() {
        return this.tags;
    }

    public List getTags() {
        return this.tags;
    }

    public int getTextLength() {
        // Returns the SceneResources icon id looked up by iconName, not the length of any text.
        return SceneResources.getIconId(this.iconName);
    }

    public long getDuration() {
        return this.duration;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isUploaded() {
        return this.uploaded;
    }

    /**
     * Also changes isCurrentScene but leaves selected alone; only the constructor copies locked
     * into selected.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setTags(List tags) {
        this.tags = tags;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Leaves duration at 0, tags null, and selected, checked, favorite and visible false, and sets
     * none of the inherited fields.
     */
    public DeviceProfile() {
        this.locked = false;
        this.uploaded = false;
    }
}
