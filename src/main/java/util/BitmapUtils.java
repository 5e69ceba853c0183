/*
 * Decodes image files at a reduced power-of-two sample size and rescales bitmaps with a matrix.
 * decodeSampledBitmapFromFile reads only the image bounds first, passes them to
 * calculateInSampleSize, and then decodes the pixels with that sample size.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public abstract class BitmapUtils {

  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    int sampleSize = 1;

    final int height = options.outHeight;
    final int width = options.outWidth;

    // The sample size doubles while both divided sides still exceed the request. For 4000x3000
    // with a 1000x1000 request it goes 1, 2, 4 and stops, since 3000/4 = 750 is not above 1000.
    while (height / sampleSize > reqHeight && width / sampleSize > reqWidth) {
      sampleSize *= 2;
    }

    return sampleSize;
  }

  public static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    BitmapFactory.decodeFile(pathName, options);

    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    options.inJustDecodeBounds = false;

    return BitmapFactory.decodeFile(pathName, options);
  }

  public static Bitmap scaleBitmap(final Bitmap src, final int newHeight, final int newWidth) {
    final int w = src.getWidth();
    final int h = src.getHeight();
    final Matrix matrix = new Matrix();
    // Float division keeps fractional factors, so a width of 200 scaled to 100 gives 0.5. Height
    // comes before width in the parameters.
    final float scaleWidth = (float) newWidth / w;
    final float scaleHeight = (float) newHeight / h;
    matrix.postScale(scaleWidth, scaleHeight);
    return Bitmap.createBitmap(src, 0, 0, w, h, matrix, false);
  }

}
