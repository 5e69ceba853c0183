/*
 * Reports a checked state change together with the DeviceProfile concerned.
 */
package listeners;

import app.camera.DeviceProfile;

public interface ChildCheckListener {
    void onCheckChanged(boolean checked, DeviceProfile profile);
}
