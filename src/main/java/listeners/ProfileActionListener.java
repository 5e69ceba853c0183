package listeners;

import app.camera.DeviceProfile;

/** Taps on the scene list: a scene picked, or a group's settings opened or closed. */
public interface ProfileActionListener {
    void onProfileSelected(DeviceProfile profile);

    /**
     * groupPosition is the group's index in the list, not a profile.
     */
    void onSettingsClick(int groupPosition);
}
