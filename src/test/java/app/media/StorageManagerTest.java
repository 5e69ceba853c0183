/*
 * Checks how nextProjectName picks an index: a name with a saved .bp file is skipped, while a bare
 * folder without one is deleted and its index reused.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
    @Test
    public void newProjectIdSkipsSavedProjectsAndClearsLeftovers() throws Exception {
        StorageManager storage = StorageManager.getInstance();
        String projects = storage.getProjectsPath();
        new File(projects, "ZaldarixProject1.bp").createNewFile();
        File leftover = new File(projects, "ZaldarixProject0");
        new File(leftover, "audio").mkdirs();

        // Index 1 is taken by its .bp file, so index 0 is chosen and its leftover folder, audio
        // subfolder included, is removed.
        assertEquals("ZaldarixProject0", storage.nextProjectName());
        assertFalse(leftover.exists());

        new File(projects, "ZaldarixProject0.bp").createNewFile();
        new File(projects, "ZaldarixProject1").mkdirs();
        // With .bp files for 0 and 1, index 2 follows, and both saved files are left in place.
        assertEquals("ZaldarixProject2", storage.nextProjectName());
        assertEquals(2, new File(projects).list((d, n) -> n.endsWith(".bp")).length);
    }
}
