/*
 * Describes a media file by its path, type, size, dimensions, time and quality values, plus an
 * optional Bitmap. decodeSampled fills the Bitmap from raw bytes in two passes: it first reads
 * only the bounds, then decodes at a sample size tied to the screen width, and it records progress
 * in the decoded flag. Many methods are aliases over shared fields, so selected and marked are one
 * value, as are ready, complete and pending, and external, raw and hdr.
 */
package app.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.Serializable;

public class MovieFile implements Serializable {
    private int type;
    private Bitmap bitmap;
    private long dateTaken;
    private int width;
    private int height;
    private int orientation;
    private String path;
    private boolean marked;
    private boolean decoded;
    private long fileSize;
    private int colorDepth;
    private boolean hdr;
    private int quality;
    private int rotation;
    /**
     * decodeSampled works out a sample size but does not store it here; only setSampleSize changes
     * this field.
     */
    private int sampleSize;
    private long id;
    private int frameCount;
    private int frameRate;
    private long sourceType;
    private int file;
    private boolean downloading;

    /**
     * rotation, sampleSize, decoded and hdr start at 0 or false whatever the arguments. id,
     * frameCount, frameRate, sourceType, file, marked and downloading keep their zero or false
     * defaults.
     */
    public MovieFile(String path, int type, Bitmap bitmap, long dateTaken, long fileSize, int width, int height, int orientation, int quality, int colorDepth) {
        this.decoded = false;
        this.sampleSize = 0;
        this.rotation = 0;
        this.path = path;
        this.type = type;
        this.bitmap = bitmap;
        this.dateTaken = dateTaken;
        this.fileSize = fileSize;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.quality = quality;
        this.colorDepth = colorDepth;
        this.hdr = false;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public int getRotation() {
        return this.rotation;
    }

    public long getDateTaken() {
        return this.dateTaken;
    }

    public int getWidth() {
        return this.width;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public String getPath() {
        return this.path;
    }

    public int getColorDepth() {
        return this.colorDepth;
    }

    public int getSampleSize() {
        return this.sampleSize;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getType() {
        return this.type;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isMarked() {
        return this.marked;
    }

    public void setHdr(boolean hdr) {
        // Only a true value on an object of type 3 is stored, and setHdr(false) is ignored. Once
        // the flag is true it stays true, even if setType later changes the type.
        if (hdr && this.type == 3) {
            this.hdr = hdr;
        }
    }

    public boolean isHdr() {
        return this.hdr;
    }

    public boolean isDecoded() {
        return this.decoded;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDecoded(boolean decoded) {
        this.decoded = decoded;
    }

    public void setColorDepth(int colorDepth) {
        this.colorDepth = colorDepth;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String decodeSampled(byte[] data) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and
            // returns null, so bitmap is still null after this pass.
            options.inJustDecodeBounds = true;
            this.bitmap = null;
            this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            setDecoded(false);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // The target width is a quarter of the screen width less 50 pixels. On a 1080-pixel
            // screen, (1080 - 50) / 4 = 257 in integer maths, and a 3000-pixel-wide image gives
            // round(11.67) = 12, which the decoder rounds down to the power of two 8.
            options.inSampleSize = Math.round(((float) options.outWidth) / ((float) ((metrics.widthPixels - 50) / 4)));
            options.inJustDecodeBounds = false;
            this.bitmap = null;
            this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            setDecoded(true);
            return null;
        } catch (Exception exception) {
            exception.printStackTrace();
            return exception.getMessage();
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public Bitmap getThumbnail() {
        return getBitmap();
    }

    public boolean isSelected() {
        return isMarked();
    }

    public void setSelected(boolean selected) {
        setMarked(selected);
    }

    public long getTimestamp() {
        return getDateTaken();
    }

    public String getName() {
        return getPath();
    }

    public String getFileName() {
        return getPath();
    }

    public int getFormat() {
        return getType();
    }

    public boolean isReady() {
        return isDecoded();
    }

    public boolean isComplete() {
        return isDecoded();
    }

    public void setComplete(boolean complete) {
        setDecoded(complete);
    }

    /**
     * Writes the same flag as setComplete, so setPending(true) makes isReady and isComplete return
     * true.
     */
    public void setPending(boolean pending) {
        setDecoded(pending);
    }

    public boolean isExternal() {
        return isHdr();
    }

    public boolean isRaw() {
        return isHdr();
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public long getSourceType() {
        return this.sourceType;
    }

    public void setSourceType(long sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Nothing in this class assigns file, so a newly built object returns 0.
     */
    public int getFile() {
        return this.file;
    }

    /** A file stays selected for download until its download ends. */
    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
        // Because marked is shared, setDownloading(false) also unmarks a file that was marked
        // before its download started.
        setMarked(downloading);
    }
}
