/*
 * Exercises the three stores on a new database per test: device names keyed by address, Wi-Fi
 * passwords keyed by the original network name, and scenes kept as a profile with its child
 * settings.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.camera.ChildSetting;
import app.camera.DeviceProfile;
import app.db.DatabaseHelper;

/** The camera's SQLite stores: saved names, Wi-Fi passwords and scenes read back. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    @Before
    public void newDatabase() {
        // The app keeps one open database for the process; an earlier test may have filled it.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    @Test
    public void deviceNameIsSavedAndRenamed() {
        DeviceNameStore store = new DeviceNameStore();
        // An address with no row reads back as an empty string, not null.
        assertEquals("", store.getCustomNameByAddress("0C:AE:7D:12:43:01"));
        store.insertDeviceName("0C:AE:7D:12:43:01", "Garden cam");
        // Updating an existing row returns true; an address with no row returns false, as checked
        // below.
        assertTrue(store.updateCustomName("0C:AE:7D:12:43:01", "Bob's cam"));
        assertEquals("Bob's cam", store.getCustomNameByAddress("0C:AE:7D:12:43:01"));
        assertTrue(store.existsByCustomName("Bob's cam"));
        assertFalse(store.updateCustomName("00:00:00:00:00:00", "none"));
    }

    @Test
    public void wifiPasswordIsSavedAndUpdated() {
        WifiDeviceStore store = new WifiDeviceStore();
        // Argument order is password, display name, original name; lookups and updates go by the
        // original name.
        store.saveWifiDevice("secret1", "Home", "HomeNetwork");
        assertEquals("secret1", store.getPasswordByOriginalName("HomeNetwork"));
        assertTrue(store.updatePassword("secret2", "HomeNetwork"));
        assertEquals("secret2", store.getPasswordByOriginalName("HomeNetwork"));
        assertFalse(store.existsByOriginalName("Office"));
    }

    @Test
    public void scenesStartWithTheDefaultsAndKeepANewOne() {
        SceneStore store = new SceneStore();
        // A new database starts seeded with seven scenes, and the current one is named Scenery.
        assertEquals("Scenery", store.getCurrentScene().getName());
        assertEquals(7, store.getAllScenes().size());
        // Id 0 and five settings given by key and value, all with empty labels.
        DeviceProfile scene = new DeviceProfile(0, "scene_name", "Scene", "Beach", false, false, false, Arrays.asList(
                new ChildSetting("capture_interval", "", "3"), new ChildSetting("playback_rate", "", "24"),
                new ChildSetting("wb", "", "1"), new ChildSetting("exposure_mode", "", "2"),
                new ChildSetting("exposure_value", "", "+2")));
        assertFalse(store.existsScene(scene));
        store.insertScene(scene);
        assertTrue(store.existsScene(scene));
        DeviceProfile saved = store.getSceneByName("Beach");
        // The profile read back by name carries the same id as the inserted one.
        assertEquals(scene.getId(), saved.getId());
        assertEquals("24", ((ChildSetting) saved.getSettings().get(1)).getValue());
        // The wb setting went in with an empty label and comes back labelled White balance, so
        // labels are filled in on reading rather than taken from the input.
        assertEquals("White balance", ((ChildSetting) saved.getSettings().get(2)).getLabel());
    }
}
