/*
 * Callback that receives a single ThumbnailItem as its result.
 */
package app.ui;

public interface ResultListener {

    void onResult(ThumbnailItem thumbnailItem);
}
