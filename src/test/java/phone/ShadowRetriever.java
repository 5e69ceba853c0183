package phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Part of the phone stand-in (see ShadowCodec): the phone's metadata retriever (MediaMetadataRetriever) reports a
 * file's real duration, size, rotation, tracks and frame count (Probe), and as a video's frame a plain grey picture at
 * the video's size (or the size asked); of a file that is no media, nothing.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            // The metadata is registered under the path before the base class takes that path.
            for (Map.Entry<Integer, String> entry : Probe.of(path).metadata().entrySet()) {
                addMetadata(path, entry.getKey(), entry.getValue());
            }
        } catch (IOException notMedia) {
            // a device reports nothing of it either
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return getFrameAtTime(timeUs, option, null);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        // No width means no video: there is no video track, or the file is not media. Height is
        // then read only when width is there.
        String width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        return width == null ? null : frame(Integer.parseInt(width), Integer.parseInt(height));
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        // The size asked is used as it is, whatever the video's aspect.
        return extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) == null ? null : frame(dstWidth, dstHeight);
    }

    private static Bitmap frame(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }
}
