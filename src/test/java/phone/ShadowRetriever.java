package phone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Part of the phone stand-in (see ShadowCodec): the phone's metadata retriever (MediaMetadataRetriever) reports a
 * file's real duration, size, rotation, tracks and frame count (Probe); of a file that is no media, nothing.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            for (Map.Entry<Integer, String> entry : Probe.of(path).metadata().entrySet()) {
                addMetadata(path, entry.getKey(), entry.getValue());
            }
        } catch (IOException notMedia) {
            // a device reports nothing of it either
        }
        super.setDataSource(path);
    }
}
