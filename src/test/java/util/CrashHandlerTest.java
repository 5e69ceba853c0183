package util;

import static org.junit.Assert.assertNotNull;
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
        // The exception is not caught on its thread, so it reaches the default uncaught-exception
        // handler, and that handler must write the report.
        new Thread(() -> {
            throw new IllegalStateException("test crash");
        }).start();
        // The report file exists before its text is written, and a thread an earlier test left may
        // crash too: wait until a report holds this crash.
        long end = System.currentTimeMillis() + 30000;
        String report;
        while ((report = report(dir)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(report);
        // The version code and Build's numbers are written as text, beside the String fields.
        assertTrue(report, report.contains("app VersionCode : 0\n"));
        assertTrue(report, report.contains("\nTIME : "));
    }

    /** The report that holds this crash, or null. */
    private static String report(File dir) throws Exception {
        File[] reports = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(".cr"));
        // listFiles gives null if the folder does not exist yet or cannot be listed; that counts
        // as no report so far.
        for (File report : reports == null ? new File[0] : reports) {
            String text = new String(Files.readAllBytes(report.toPath()));
            if (text.contains("IllegalStateException: test crash")) {
                return text;
            }
        }
        return null;
    }
}
