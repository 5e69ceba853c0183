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
        File[] reports = {};
        for (int i = 0; i < 100 && reports.length == 0; i++) {
            Thread.sleep(50);
            reports = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(".cr"));
        }
        assertTrue(reports.length > 0);
        Thread.sleep(50);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("IllegalStateException: test crash"));
    }
}
