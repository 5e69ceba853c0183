package com.zaldarix.bve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import testing.Ffmpeg;

/** Test helpers for the editor's screens: media files, waiting on workers, taps in lists and dialogs. */
public final class Screens {
    private Screens() {
    }

    /**
     * Writes a one-frame 64x48 image with ffmpeg, then sets its modification time so a test
     * controls the file's date.
     */
    public static File jpeg(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        // The folder has to exist before ffmpeg can write the output file into it.
        dir.mkdirs();
        Ffmpeg.run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1", f.getAbsolutePath());
        f.setLastModified(modified);
        return f;
    }

    public static File mp4(File dir, String name, long modified) throws Exception {
        File f = Ffmpeg.video(dir, name, 1);
        f.setLastModified(modified);
        return f;
    }

    /** Runs the main looper until the condition holds (workers post their results to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s without failing, so the caller's own assertions report what state
        // was reached. With a condition that already holds, this just runs the main looper once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs anything posted while the last check passed, so callers see that work finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown views below the root that carry a tag of the given type, in layout order. */
    public static List<View> tagged(View root, Class<?> tagType) {
        List<View> out = new ArrayList<>();
        collect(root, tagType, out);
        return out;
    }

    /** The texts of the shown views with the given id, in layout order. */
    public static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collectTexts(root, id, out);
        return out;
    }

    private static void collectTexts(View v, int id, List<String> out) {
        if (v.getId() == id && v.isShown()) {
            // Any shown view with this id must be a TextView, or the cast throws.
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    private static void collect(View v, Class<?> tagType, List<View> out) {
        if (tagType.isInstance(v.getTag()) && v.isShown()) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), tagType, out);
            }
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the newest dialog through its confirm view. */
    public static void confirm(int confirmId) {
        // A dialog must already have been shown; this acts on whichever one came last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(confirmId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
