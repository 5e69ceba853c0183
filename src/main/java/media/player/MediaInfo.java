/*
 * Reads the first video track's type, size and duration, and whether any audio track exists, then
 * the rotation from metadata. A file without video fails with IOException.
 */
package media.player;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What the player needs to know of a source file, read from its tracks.
 */
public class MediaInfo {
    public String sourcePath;
    public String audioSourcePath;
    public String videoMimeType;
    public long durationUs;
    public int width;
    public int height;
    public int rotation;
    public float speed = 1f;
    private boolean audio;

    public MediaInfo(String path) throws IOException {
        sourcePath = path;
        // The audio source starts as the video file itself.
        audioSourcePath = path;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Later video tracks are skipped once videoMimeType is set; durationUs stays 0
                // when the format has no duration.
                if (mime != null && mime.startsWith("video/") && videoMimeType == null) {
                    videoMimeType = mime;
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    }
                } else if (mime != null && mime.startsWith("audio/")) {
                    audio = true;
                }
            }
        } finally {
            // Released in finally, so a failing setDataSource also frees the extractor.
            extractor.release();
        }
        if (videoMimeType == null) {
            throw new IOException("No video track in " + path);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing value gives 0. A non-numeric one throws NumberFormatException, which is
            // caught below with any RuntimeException and also gives 0.
            rotation = value != null ? Integer.parseInt(value) : 0;
            retriever.release();
        } catch (RuntimeException e) {
            rotation = 0;
        }
    }

    public boolean hasAudio() {
        return audio;
    }
}
