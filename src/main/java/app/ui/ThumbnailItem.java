/*
 * Holds one thumbnail, its title and a selection flag for the thumbnail strip adapter.
 */
package app.ui;

import android.graphics.Bitmap;

public class ThumbnailItem {

    private Bitmap bitmap;
    private String title;
    private boolean selected;

    public ThumbnailItem(Bitmap bitmap, String title) {
        this.bitmap = bitmap;
        this.title = title;
    }

    /**
     * Returns an empty string for a null title, so callers can compare without a null check.
     */
    public String getTitle(){
        return this.title != null ? this.title : "";
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
