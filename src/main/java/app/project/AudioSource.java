/*
 * Holds the settings of one source built around a single Project timeline and one MediaItem:
 * speed, transition length, reverse flag, audio mode, output size and audio format. It is saved
 * and loaded through Java serialization, and MediaFileUtils.readProject reads it back. Every
 * method that takes an index ignores it, because getClip returns the one timeline for any index.
 * The per-clip getters and setters read or write fields on that timeline, and they do nothing or
 * return a default when it is null.
 */
package app.project;

import app.media.MediaItem;
import app.media.Project;

import android.graphics.Bitmap;

import java.io.Serializable;

public class AudioSource implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * speed and transitionDuration stay null after the constructor, so onLoaded or clear must run
     * to give them their defaults.
     */
    public SpeedLevel speed;
    public TransitionDuration transitionDuration;
    public boolean reversePlayback;
    public boolean playing;
    public int currentIndex;
    public int outputWidth;
    public int outputHeight;
    public int sampleRate;
    public int channelCount;
    /**
     * folderName backs getProjectId and thumbnailName backs getName, and sourceTitle is set from
     * the timeline path in setClip; the getters and setters only copy references.
     */
    private String folderName;
    private String thumbnailName;
    private String sourceTitle;
    private Project timeline;
    private MediaItem effect;
    private AudioMode audioType;
    /**
     * audioEnabled is what isReverse returns and what setReverse sets, and hasAudio also reads it.
     */
    private boolean audioEnabled;
    private boolean visible;
    private boolean loaded;

    /**
     * Only currentIndex and playing are initialised here; every other field keeps its Java default
     * (null, 0, false) until clear or onLoaded runs.
     */
    public AudioSource() {
        this.currentIndex = 0;
        this.playing = true;
    }

    /**
     * Needs a non-null timeline, and the argument is not read. The first frame is startFrame plus
     * trimStartFrames, but never below startFrame: start 100 with trim 20 gives 120, while trim -5
     * gives 95, which is raised to 100. The last frame is endFrame minus trimEndFrames,
     * commitPending runs next, and then sampleFilePaths is called with 10.
     */
    public void clearEdits(int i) {
        timeline.getEndTime();
        int startTime = timeline.getStartFrame() + timeline.trimStartFrames;
        if (startTime <= timeline.getStartFrame()) {
            startTime = timeline.getStartFrame();
        }
        timeline.setFirstFrame(startTime);
        timeline.setLastFrame(timeline.getEndFrame() - timeline.trimEndFrames);
        timeline.commitPending();
        timeline.sampleFilePaths(10);
    }

    /**
     * The title is updated only for a non-null project, so passing null clears the timeline but
     * keeps the previous title.
     */
    public void setClip(Project project, int i) {
        this.timeline = project;
        if (this.timeline != null) {
            sourceTitle = this.timeline.getPath();
        }
    }

    public void setOutputSize(int i, int i2) {
        this.outputWidth = i;
        this.outputHeight = i2;
    }

    public void setSpeed(float f, int i) {
        if (this.timeline != null) {
            this.timeline.setScale(f);
        }
    }

    public void setText(String str, int i) {
        if (getClip(i) != null) {
            getClip(i).text = str;
        }
    }

    /**
     * Both enum fields are null after the constructor, so this fills them with NORMAL and NONE
     * before resetting the timeline scale.
     */
    public void onLoaded() {
        if (this.speed == null) {
            this.speed = SpeedLevel.NORMAL;
        }
        if (this.transitionDuration == null) {
            this.transitionDuration = TransitionDuration.NONE;
        }
        if (this.timeline != null) {
            this.timeline.resetScale();
        }
    }

    public MediaItem getAudioTrack(int i) {
        return this.effect;
    }

    /**
     * Without a timeline, duration and progress fall back to 0 and getSpeed falls back to 1.
     */
    public float getDuration(int i) {
        return this.timeline == null ? 0f : this.timeline.getScaledDuration();
    }

    public float getTrackSize(int i) {
        return this.timeline == null ? 0f : this.timeline.getProgress();
    }

    public boolean isTrackEnabled(int i) {
        return getClip(i) == null ? false : getClip(i).selected;
    }

    public AudioMode getAudioMode() {
        return this.audioType;
    }

    public String getName() {
        return this.thumbnailName;
    }

    public String getProjectId() {
        return this.folderName;
    }

    public Bitmap getThumbnail(int i) {
        return this.timeline != null ? this.timeline.getEmbeddedBitmap() : null;
    }

    public String getClipName(int i) {
        return getClip(i) == null ? null : getClip(i).inputLabel;
    }

    public float getClipSpeed(int i) {
        return getSpeed(i);
    }

    public Project getClip(int i) {
        return this.timeline;
    }

    public float getSpeed(int i) {
        return this.timeline == null ? 1f : this.timeline.getSpeed();
    }

    public String getText(int i) {
        return getClip(i) == null ? null : getClip(i).text;
    }

    public boolean hasAudio() {
        // NONE gives false. BACKGROUND_MUSIC or a null mode gives true. EMBEDED_AUDIO gives true
        // only while audioEnabled is false, so setReverse(true) makes embedded audio count as
        // absent.
        return this.audioType == AudioMode.NONE ? false : this.audioType != AudioMode.EMBEDED_AUDIO || !this.audioEnabled;
    }

    /**
     * Resets to an empty source: no timeline or track, audio mode NONE, 44100 Hz with 2 channels,
     * visible and playing, normal speed and no transition. outputWidth, outputHeight and
     * currentIndex are left as they were.
     */
    public void clear() {
        this.folderName = null;
        this.thumbnailName = null;
        this.sourceTitle = null;
        this.timeline = null;
        this.effect = null;
        this.audioType = AudioMode.NONE;
        this.sampleRate = 44100;
        this.channelCount = 2;
        this.audioEnabled = false;
        this.reversePlayback = false;
        this.visible = true;
        this.loaded = false;
        this.playing = true;
        this.speed = SpeedLevel.NORMAL;
        this.transitionDuration = TransitionDuration.NONE;
    }

    public boolean usesMusicTrack() {
        return this.audioType == AudioMode.BACKGROUND_MUSIC;
    }

    public boolean isReverse() {
        return this.audioEnabled;
    }

    public void setAudioTrack(MediaItem mediaItem, int i) {
        this.effect = mediaItem;
    }

    public void setDefaultTrack(boolean z) {
        this.visible = z;
    }

    public void setTrackStart(boolean z, int i) {
        if (getClip(i) != null) {
            getClip(i).selected = z;
        }
    }

    public void setTrackEnd(boolean z, int i) {
        if (getClip(i) != null) {
            getClip(i).done = z;
        }
    }

    public void setAudioMode(AudioMode audioMode) {
        this.audioType = audioMode;
    }

    public void setName(String str) {
        this.thumbnailName = str;
    }

    public void setProjectId(String str) {
        this.folderName = str;
    }

    /**
     * Needs a timeline, because getClip(0) is dereferenced directly; it marks the timeline
     * reversed and also sets audioEnabled.
     */
    public void setReverse(boolean z) {
        getClip(0).reversed = z;
        this.audioEnabled = z;
    }

    public void setTemplate(FrameOverlay frameOverlay, int i) {
        if (this.timeline != null) {
            this.timeline.setFrameOverlay(frameOverlay);
        }
    }

    public void setClipName(String str, int i) {
        if (getClip(i) != null) {
            getClip(i).inputLabel = str;
        }
    }

    public enum AudioMode {
        NONE,
        EMBEDED_AUDIO,
        BACKGROUND_MUSIC
    }

    /**
     * Only NORMAL is ever assigned to this field here; setSpeed scales the timeline and leaves
     * this field alone.
     */
    public enum SpeedLevel {
        VERY_SLOW,
        SLOW,
        NORMAL,
        FAST,
        VERY_FAST
    }

    public enum TransitionDuration {
        NONE,
        TWO_SEC,
        FOUR_SEC,
        SIX_SEC
    }
}
