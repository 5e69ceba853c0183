package util;

import static org.junit.Assert.assertTrue;

import app.media.StorageManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionLeavesReportInCrashFolder() throws Exception {
        File dir = new File(StorageManager.getInstance().getCrashLogsPath());
        new Thread(() -> {
            throw new IllegalStateException("test crash");
        }).start();
        // The report file exists before its text is written, and a thread an earlier test left may
        // crash too: wait until a report holds this crash.
        long end = System.currentTimeMillis() + 30000;
        while (!reported(dir) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(reported(dir));
    }

    private static boolean reported(File dir) throws Exception {
        File[] reports = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(".cr"));
        for (File report : reports == null ? new File[0] : reports) {
            if (new String(Files.readAllBytes(report.toPath())).contains("IllegalStateException: test crash")) {
                return true;
            }
        }
        return false;
    }
}
