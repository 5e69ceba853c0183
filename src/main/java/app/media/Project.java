/*
 * Models one media clip: its source path, an inclusive range of frames, and the file paths derived
 * from it (converted, preview, reversed). Frame indices become microsecond times by dividing by
 * frameRate, so setFirstFrame, setLastFrame and setFrameCount store times computed from whatever
 * frameRate holds when they are called. Trims are kept as pending counts until commitPending folds
 * them into the cut counts. The reverse getters map the frame range onto a reversed copy of the
 * whole source, and sampleFilePaths picks evenly spaced frame files from the files array.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import app.project.FrameOverlay;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Project implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path = null;
    private String name = null;
    private String title = null;
    private String group = null;
    private String folder = null;
    private String thumbnailPath = null;

    private File file = null;
    private File[] files = null;
    private FrameOverlay source = null;

    /**
     * Frame position reached so far; getProgress turns it into seconds.
     */
    private int elapsedFrames = 0;
    private int startFrame = 0;
    private int endFrame = 0;

    private long startTime = 0;
    private long endTime = 0;

    public int rows = 0;
    public int columns = 0;

    public int cutStartFrames = 0;
    public int cutEndFrames = 0;
    public int trimStartFrames = 0;
    public int trimEndFrames = 0;

    public int width = 0;
    public int height = 0;

    public double ratio = 0;
    public double frameRate = 0;
    public int count = 0;
    public String rotation = null;
    public int channels = 0;
    public int audioOffset = 0;
    public double audioVolume = 0;
    public int audioBitrate = 0;
    public boolean hasReverse = false;
    public int priority = 0;
    public String inputLabel = null;
    public String text = null;
    public String order = "0";
    public boolean selected;
    public boolean done;

    private boolean locked = false;
    private float scale = 1;

    public boolean reversed = false;
    public boolean muted = false;
    private boolean frozen = false;

    /**
     * Frame count of the whole source file, set only by setFrameCount and read by the reverse-time
     * getters.
     */
    private int sourceFrames = 0;
    private String previewFilePath = null;
    private String convertedFilePath = null;
    private String reverseFilePath = null;
    private String reversePreviewFilePath = null;

    /**
     * Returned as the live list by getSegments; filePaths below is refilled by sampleFilePaths.
     */
    private ArrayList previews = new ArrayList();
    private ArrayList filePaths = new ArrayList();

    public Project(String path, String name, int width, int height) {
        this.path = path;
        this.name = name;

        this.width = width;
        this.height = height;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setFirstFrame(int frame) {
        // Times are in microseconds, so frameRate must already be set; with frameRate 0 the
        // division gives infinity or NaN instead of a time.
        this.startFrame = frame;
        this.startTime = (long) ((frame / frameRate) * 1000000);
    }

    public void setFrameOverlay(FrameOverlay source) {
        this.source = source;
    }

    /**
     * Moves pending trims into the committed cuts and clears them, so getTrimmedDuration, which
     * subtracts only pending trims, then returns the duration of the whole frame range.
     */
    public void commitPending() {
        cutStartFrames += trimStartFrames;
        cutEndFrames += trimEndFrames;
        trimStartFrames = 0;
        trimEndFrames = 0;
    }

    // Collects evenly spaced frame file paths between the start and end frame.
    public synchronized void sampleFilePaths(int length) {
        if (files != null && files.length > 0) {
            filePaths.clear();

            // Frames per sample: a range of 0..9 (10 frames) sampled with length 5 gives 2, so
            // positions 0, 2, 4, 6 and 8 are taken; length 0 makes the step infinite and yields at
            // most one path.
            float skipSize = (getFrameCount() / (float) length);

            // Positions are absolute frame numbers used as indices into files, so files must hold
            // entries up to endFrame - 1; endFrame itself is never sampled.
            for (float i = startFrame; i < endFrame; i += skipSize) {
                int position = (int) i;

                // An image clip repeats its single file, so every sample uses index 0.
                if (frozen) {
                    position = 0;
                }

                filePaths.add(files[position].getAbsolutePath());
            }
        }

        // Runs even when files is null or empty, in which case it reverses the list left by an
        // earlier call.
        if (reversed) {
            Collections.reverse(filePaths);
        }
    }

    public void setCoverPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void resetScale() {
        if (this.scale <= 0) {
            this.scale = 1;
        }
    }

    public File getEmbeddedCover() {
        return file;
    }

    public String getFilePath() {
        if (file != null) {
            return file.getAbsolutePath();
        }

        return null;
    }

    public float getScaledDuration() {
        // Seconds of play at the current speed: 50 frames at 25 fps with scale 2 gives 1 second.
        return (float) (getFrameCount() / frameRate) / scale;
    }

    public float getProgress() {
        // In seconds, unlike the other duration getters, which return microseconds.
        return (float) (elapsedFrames / frameRate);
    }

    public long getTrimmedDuration() {
        return (long) (((getFrameCount() - trimStartFrames - trimEndFrames) / frameRate) * 1e6);
    }

    public int getEndFrame() {
        return endFrame;
    }

    public long getRemainingDuration() {
        return (long) (((elapsedFrames - endFrame) / frameRate) * 1e6);
    }

    public long getEndTime() {
        return endTime;
    }

    public int getElapsedFrames() {
        return elapsedFrames;
    }

    public String getGroup() {
        return group;
    }

    public String getFolder() {
        return folder;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public long getStartOffset() {
        // Same value as startTime, but recomputed from the current frameRate rather than the one
        // in effect when the first frame was set.
        return (long) ((startFrame / frameRate) * 1e6);
    }

    public long getStartTime() {
        return startTime;
    }

    public FrameOverlay getFrameOverlay() {
        return source;
    }

    public synchronized ArrayList getSegments() {
        // Returns the list itself while holding the lock; callers that change it later do so
        // outside this lock.
        return previews;
    }

    public Bitmap getEmbeddedBitmap() {
        // Without a cover path a micro-sized thumbnail is extracted from the video at path;
        // otherwise the cover image file is decoded.
        if (thumbnailPath == null) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        } else {
            return BitmapFactory.decodeFile(thumbnailPath);
        }
    }

    public String getPath() {
        return path;
    }

    public int getFrameCount() {
        // Inclusive range: first frame 0 and last frame 9 give 10.
        return (endFrame - startFrame) + 1;
    }

    public String getDisplayName() {
        return title != null ? title : path;
    }

    public float getSpeed() {
        return scale;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public void setAudioFile(File file) {
        this.file = file;
    }

    public void setLastFrame(int frame) {
        this.endFrame = frame;
        this.endTime = (long) ((frame / frameRate) * 1e6);
    }

    public void setElapsedFrames(int elapsedFrames) {
        this.elapsedFrames = elapsedFrames;
    }

    public void markAsImage() {
        this.frozen = true;
    }

    /** The clip spans n frames from its first frame; the source file's frame count is kept for reversing. */
    public void setFrameCount(int n) {
        this.sourceFrames = n;
        // First frame 10 with n 100 gives last frame 109, so getFrameCount then returns n.
        setLastFrame(startFrame + n - 1);
    }

    public int getLength() {
        return getFrameCount();
    }

    public String getAudioFilePath() {
        return getFilePath();
    }

    /** The converted file when there is one, else the source. */
    public String getVideoFilePath() {
        return convertedFilePath != null ? convertedFilePath : path;
    }

    public void setConvertedFilePath(String convertedFilePath) {
        this.convertedFilePath = convertedFilePath;
    }

    public String getPreviewFilePath() {
        return previewFilePath;
    }

    public void setPreviewFilePath(String previewFilePath) {
        this.previewFilePath = previewFilePath;
    }

    public String getReverseFilePath() {
        return reverseFilePath;
    }

    public void setReverseFilePath(String reverseFilePath) {
        this.reverseFilePath = reverseFilePath;
        // Keeps hasReverse in step with whether a reversed file is known.
        this.hasReverse = reverseFilePath != null;
    }

    public String getReversePreviewFilePath() {
        return reversePreviewFilePath;
    }

    public void setReversePreviewFilePath(String reversePreviewFilePath) {
        this.reversePreviewFilePath = reversePreviewFilePath;
    }

    /** In the reversed file the clip starts where the source's tail after the last frame ends. */
    public long getReverseStartTime() {
        // Tail length in frames: 100 source frames with last frame 79 at 25 fps gives 20 frames,
        // 800000 microseconds; a last frame beyond the source end is clamped to 0.
        return (long) ((Math.max(0, sourceFrames - 1 - endFrame) / frameRate) * 1e6);
    }

    /** In the reversed file the clip ends this far before the end: the source's head before the first frame. */
    public long getReverseEndOffset() {
        return startTime;
    }

    public long getReversedEndTime() {
        // Where the clip ends in the reversed file: 100 source frames with first frame 10 at 25
        // fps gives 90 frames, 3600000 microseconds.
        return (long) (((sourceFrames - startFrame) / frameRate) * 1e6);
    }
}
