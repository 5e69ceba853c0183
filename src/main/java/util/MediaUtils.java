/*
 * Static helpers over Android media services. They remove a file's MediaStore rows by path, read
 * embedded cover art and the title tag through MediaMetadataRetriever, and ask the media scanner
 * to index a file.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public abstract class MediaUtils {

  public static void removeFromMediaStore(ContentResolver contentResolver, File file) {
    String filePath;
    try {
      filePath = file.getCanonicalPath();
    } catch (IOException ex) {
      filePath = file.getAbsolutePath();
    }

    Uri uri = MediaStore.Files.getContentUri("external");

    // Rows are matched first by canonical path. If none are deleted and the absolute path differs,
    // as can happen through symlinks, a second delete is tried with the absolute path.
    if (contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{filePath}) == 0) {
      String absolutePath = file.getAbsolutePath();
      if (!absolutePath.equals(filePath))
        contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
    }
  }

  public static Bitmap extractEmbeddedArt(Context context, Uri uri) throws IOException {
    Bitmap bitmap = null;

    MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
    BitmapFactory.Options options = new BitmapFactory.Options();

    if (uri != null) {
      mediaRetriever.setDataSource(context, uri);
      byte[] rawArt = mediaRetriever.getEmbeddedPicture();
      // The retriever is released before decoding, because the art bytes are already copied out. A
      // null uri or missing art yields null.
      mediaRetriever.release();

      if (rawArt != null) {
        bitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
      }
    }

    return bitmap;
  }

  public static String extractMetadataValue(Context context, Uri uri) {
    MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
    String metadataValue = null;

    if (uri != null) {
      mediaRetriever.setDataSource(context, uri);
      // Returns only the title tag, or null when the uri is null or the tag is absent. Exceptions
      // thrown while releasing the retriever are swallowed.
      metadataValue = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

      try {
        mediaRetriever.release();
      } catch (RuntimeException ignored) {
      } catch (IOException ignored) {
      }
    }

    return metadataValue;
  }

  public static void scanMediaFile(Context context, String filePath) {
    // A null MIME type leaves type detection to the scanner. The callback does nothing, so the
    // call returns without waiting for the scan.
    MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
      @Override
      public void onScanCompleted(String path, Uri uri) {}
    });
  }
}
