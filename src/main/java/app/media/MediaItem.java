/*
 * Wraps one media file for display. The Uri constructor resolves a filesystem path and takes its
 * thumbnail from art embedded in the file. The path constructor takes its thumbnail from a .jpg
 * with the same base name that StorageManager finds in its music folder. Both constructors set
 * fileName to the last path segment, and the class is Serializable so an item can be handed
 * between components.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import util.FileUtils;
import util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class MediaItem implements Serializable {

    public String path;
    public String fileName;
    private boolean fromPath = false;

    private static final long serialVersionUID = 1L;

    public MediaItem(Context context, Uri fileUri) {
        this.fromPath = false;

        // When FileUtils cannot resolve a path, the Uri's own path is used instead, so path is set
        // in both cases.
        String projectPath = FileUtils.getFilePathFromUri(context, fileUri);

        if (projectPath != null) {
            this.path = projectPath;
        } else {
            this.path = fileUri.getPath();
        }

        fileName = (new File(this.path)).getName().toString();
    }

    public Bitmap loadBitmap(Context context) throws IOException {
        if (fromPath) {
            // load from jpeg file
            return StorageManager.getInstance().findJpegFor(new File(path));
        } else {
            // extract embedded art
            return MediaUtils.extractEmbeddedArt(context, Uri.fromFile(new File(path)));
        }
    }

    public String getFilePath(Context c){
        return  MediaUtils.extractMetadataValue(c, Uri.fromFile(new File(path)));
    }

    public MediaItem(String path) {
        this.path = path;
        this.fromPath = true;
        fileName = (new File(this.path)).getName().toString();
    }


}
