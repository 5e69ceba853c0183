/*
 * Checks ZipUtils.zipCrc on small one-entry archives built by the zip helper: two files with the
 * same entry name and text give equal values, a changed text gives a different one, and a file of
 * zero bytes that is not an archive makes it throw ZipException.
 */
package zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String name, String entry, String text) throws Exception {
        File f = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            ZipEntry e = new ZipEntry(entry);
            // Fixing the entry time at zero makes same-content archives match whenever each was
            // written.
            e.setTime(0);
            out.putNextEntry(e);
            out.write(text.getBytes("UTF-8"));
            out.closeEntry();
        }
        return f;
    }

    @Test
    public void directoryCrcFollowsTheEntries() throws Exception {
        File a = zip("a.zip", "scene.json", "{\"iso\":100}");
        try (ZipFile z = new ZipFile(a)) {
            // Reading the entry back confirms the helper wrote a readable archive.
            assertEquals("{\"iso\":100}", new String(z.getInputStream(z.getEntry("scene.json")).readAllBytes(), "UTF-8"));
        }
        assertEquals(ZipUtils.zipCrc(a), ZipUtils.zipCrc(zip("b.zip", "scene.json", "{\"iso\":100}")));
        assertNotEquals(ZipUtils.zipCrc(a), ZipUtils.zipCrc(zip("c.zip", "scene.json", "{\"iso\":200}")));
        File notZip = tmp.newFile("x.zip");
        Files.write(notZip.toPath(), new byte[100]);
        assertThrows(ZipException.class, () -> ZipUtils.zipCrc(notZip));
    }
}
