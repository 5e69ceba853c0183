/*
 * Holds a device name, address and password fixed at construction, with getters for the name and
 * password only and a public saved flag that starts false.
 */
package app.camera;

public class DeviceInfo {
    private String name;
    private String address;
    private String password;
    public boolean saved;

    public DeviceInfo(String name, String address, String password) {
        this.name = name;
        this.address = address;
        this.password = password;
        this.saved = false;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
