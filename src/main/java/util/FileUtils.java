/*
 * Static helpers for recursive deletion and size measurement of files and directories,
 * human-readable sizes, the app version name, the SDK level, resolving a content Uri to a file
 * path, and hiding the soft keyboard.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public abstract class FileUtils {

    public static void deleteRecursively(File file) {
        // Children are removed depth-first before the parent is deleted. A directory whose listing
        // is null is deleted directly, and the results of delete are ignored.
        if (file.isDirectory() && (file.listFiles()) != null) {
            File[] files = (file.listFiles());

            for (File curFile : files) {
                FileUtils.deleteRecursively(curFile);
            }
        }


        file.delete();
    }

    public static String getAppVersionName(final Context context) {
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null when the package lookup fails.
        return versionName;
    }

    public static String formatSize(File file) {

        long sizeBytes = FileUtils.getSizeBytes(file);
        // Integer division truncates at every step. For example, 3,500,000 bytes is 3417 Kb, which
        // is shown as "3 Mb", and anything under 1024 bytes shows "0 Kb".
        long sizeKB = sizeBytes / 1024;

        if (sizeKB >= (1024 * 1024)) return sizeKB / (1024 * 1024) + " Gb";

        if (sizeKB >= 1024) return sizeKB / (1024) + " Mb";

        return sizeKB + " Kb";
    }

    public static long getSizeBytes(File file) {
        if (file.isDirectory()) {
            long size = 0;
            // listFiles can return null for an unreadable directory, which then counts as empty.
            File[] files = file.listFiles();
            if (files == null) return size;
            for (File curFile : files) {
                size += FileUtils.getSizeBytes(curFile);
            }
            return size;
        } else return file.length();
    }


    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Reads the DATA column of the first row the content resolver returns. The result is null when
     * the cursor is null or empty, or when any exception is thrown. The finally block closes the
     * cursor even on the early return.
     */
    public static String getFilePathFromUri(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        String path = null;
        try {
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
                return path;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    public static void hideKeyboard(Activity activity) {
        // Only acts when a view has focus, and uses that view's window token to dismiss the input
        // method.
        if (activity.getCurrentFocus() != null) {
            activity.getBaseContext();
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }


}
