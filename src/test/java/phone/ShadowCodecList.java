/*
 * Puts two encoders ahead of Robolectric's own codec list: AVC at index 0 and AAC at index 1. The
 * count and the lookup must agree: native_getCodecCount adds two, and getNewCodecInfoAt passes any
 * index of two or more to the base list at that index minus two.
 */
package phone;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Part of the phone stand-in (see ShadowCodec): the phone's codec list names an AVC and an AAC encoder first. */
@Implements(MediaCodecList.class)
public class ShadowCodecList extends ShadowMediaCodecList {
    /**
     * These are the names ShadowCodec registers its encoders under, so a codec created by name
     * from this list gets those frame rules.
     */
    static final String AVC = "phone.avc.encoder";
    static final String AAC = "phone.aac.encoder";

    @Implementation
    protected static int native_getCodecCount() {
        return 2 + ShadowMediaCodecList.native_getCodecCount();
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index) {
        if (index >= 2) {
            return ShadowMediaCodecList.getNewCodecInfoAt(index - 2);
        }
        MediaFormat format = index == 0 ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
                : MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        CodecCapabilitiesBuilder capabilities = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (index == 0) {
            // Only the video encoder declares COLOR_FormatSurface, which marks it as taking input
            // through a Surface.
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        return MediaCodecInfoBuilder.newBuilder().setName(index == 0 ? AVC : AAC).setIsEncoder(true)
                .setCapabilities(capabilities.build()).build();
    }
}
