package model;

import android.content.Context;

import app.util.FileNameUtil;

import java.io.File;

/**
 * One file shown in the gallery lists: type 0 photo, 1 and 2 video, 3 saved project (.bp).
 */
public class MediaEntry {
    private final int type;
    private final File file;
    private boolean selected;

    /**
     * The context is not stored.
     */
    public MediaEntry(int type, String path, Context context) {
        this.type = type;
        this.file = new File(path);
    }

    public File getFile() {
        return file;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isValid() {
        // False when the file is missing or is a folder.
        return file.isFile();
    }

    /** The folder of a saved project's media: the .bp path without its extension; null for other types. */
    public String getDataDir() {
        return type == 3 ? FileNameUtil.removeExtension(file.getAbsolutePath()) : null;
    }
}
