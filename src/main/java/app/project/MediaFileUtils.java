/*
 * Static helpers for stored media: one deletes the selected entries from disk and from the media
 * store, and one reads a serialized AudioSource back from a file path.
 */
package app.project;

import android.content.Context;

import util.FileUtils;
import util.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

public abstract class MediaFileUtils {
    /**
     * Deletes the files of the selected entries and removes them from the media store.
     */
    public static void deleteMediaFiles(List entries, Context context) {
        // The raw list is cast element by element, so any element that is not a MediaEntry throws
        // ClassCastException. Each selected entry is removed from the media store before its file
        // is deleted, and its data directory is deleted too when one is set.
        for (model.MediaEntry entry : (List<model.MediaEntry>) entries) {
            if (entry.isSelected()) {
                MediaUtils.removeFromMediaStore(context.getContentResolver(), entry.getFile());
                FileUtils.deleteRecursively(entry.getFile());
                String dataDir = entry.getDataDir();
                if (dataDir != null) {
                    FileUtils.deleteRecursively(new File(dataDir));
                }
            }
        }
    }

    /**
     * Reads only the first object in the file. Returns null when that object is null or not an
     * AudioSource, and passes I/O and class-lookup failures to the caller.
     */
    public static AudioSource readProject(String path) throws IOException, ClassNotFoundException {
        FileInputStream fis = new FileInputStream(path);
        ObjectInputStream ois = new ObjectInputStream(fis);
        Object obj = ois.readObject();
        ois.close();
        if (obj != null) {
            return obj instanceof AudioSource ? (AudioSource) obj : null;
        } else {
            return null;
        }
    }
}
