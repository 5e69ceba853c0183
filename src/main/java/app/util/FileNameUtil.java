/*
 * Static helpers that split path strings into directory, base name and extension, treating both
 * '/' and '\\' as separators on any platform.
 */
package app.util;

import java.io.File;

public abstract class FileNameUtil {
    public static final String EXTENSION_SEPARATOR = Character.toString('.');

    private static final char SEPARATOR = File.separatorChar;

    private static char otherSeparator;

    static {
        if (isSystemWindows()) {
            otherSeparator = '/';
        } else {
            otherSeparator = '\\';
        }
    }

    /**
     * A dot only counts when it follows the last separator: in "a.b/c" the dot at 1 comes before
     * the separator at 3, so -1 is returned.
     */
    public static int lastIndexOfExtension(String fileName) {
        if (fileName == null) {
            return -1;
        }

        int extensionPos = fileName.lastIndexOf('.');
        int lastSeparator = lastSeparatorIndex(fileName);

        return lastSeparator > extensionPos ? -1 : extensionPos;
    }


    public static int lastSeparatorIndex(String filename) {
        if (filename == null) {
            return -1;
        }

        int lastUnixPos = filename.lastIndexOf('/');
        int lastWindowsPos = filename.lastIndexOf('\\');

        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * Decided from the platform's file separator character.
     */
    static boolean isSystemWindows() {
        return SEPARATOR == '\\';
    }

    /**
     * Only the last extension is dropped: "dir/file.tar.gz" becomes "dir/file.tar".
     */
    public static String removeExtension(String fileName) {
        if (fileName == null) {
            return null;
        }

        int index = lastIndexOfExtension(fileName);

        if (index == -1) {
            return fileName;
        } else {
            return fileName.substring(0, index);
        }
    }

    /** The file name after the last separator, without its extension. */
    public static String getBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }

        return removeExtension(fileName.substring(lastSeparatorIndex(fileName) + 1));
    }

    /** The part of the path before the last separator; "" when there is none. */
    public static String getDirectory(String fileName) {
        // A null name gives -1 here, so an empty string is returned rather than null.
        int index = lastSeparatorIndex(fileName);
        return index < 0 ? "" : fileName.substring(0, index);
    }
}
