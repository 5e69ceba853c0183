package app.project;

import app.media.MediaItem;
import app.media.Project;

import android.graphics.Bitmap;

import java.io.Serializable;

public class AudioSource implements Serializable {
    private static final long serialVersionUID = 1L;
    public SpeedLevel speed;
    public TransitionDuration transitionDuration;
    public boolean muted;
    public boolean playing;
    public int currentIndex;
    public int canvasWidth;
    public int canvasHeight;
    public int sampleRate;
    public int channelCount;
    private String folderName;
    private String thumbnailName;
    private String sourceTitle;
    private Project timeline;
    private MediaItem effect;
    private AudioMode audioType;
    private boolean audioEnabled;
    private boolean visible;
    private boolean loaded;

    public AudioSource() {
        this.currentIndex = 0;
        this.playing = true;
    }

    public void refreshTimeline(int i) {
        timeline.prepare();
        timeline.getEndTime();
        int startTime = timeline.getStartFrame() + timeline.pendingFrames;
        if (startTime <= timeline.getStartFrame()) {
            startTime = timeline.getStartFrame();
        }
        timeline.setStartFrame(startTime);
        timeline.setEndFrame(timeline.getEndFrame() - timeline.pendingTime);
        timeline.commitPending();
        timeline.sampleFilePaths(10);
    }

    public void setTimeline(Project project, int i) {
        this.timeline = project;
        if (this.timeline != null) {
            sourceTitle = this.timeline.getPath();
        }
    }

    public void setSize(int i, int i2) {
        this.canvasWidth = i;
        this.canvasHeight = i2;
    }

    public void setVolume(float f, int i) {
        if (this.timeline != null) {
            this.timeline.setScale(f);
        }
    }

    public void setCaption(String str, int i) {
        if (getTimeline(i) != null) {
            getTimeline(i).outputLabel = str;
        }
    }

    public void ensureDefaults() {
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

    public MediaItem getEffect(int i) {
        return this.effect;
    }

    public float getStartTime(int i) {
        return this.timeline == null ? 0f : this.timeline.getScaledDuration();
    }

    public float getEndTime(int i) {
        return this.timeline == null ? 0f : this.timeline.getProgress();
    }

    public boolean isLocked(int i) {
        return getTimeline(i) == null ? false : getTimeline(i).selected;
    }

    public AudioMode getAudioType() {
        return this.audioType;
    }

    public String getThumbnailName() {
        return this.thumbnailName;
    }

    public String getFolderName() {
        return this.folderName;
    }

    public Bitmap getPreview(int i) {
        return this.timeline != null ? this.timeline.getThumbnail() : null;
    }

    public String getSubtitle(int i) {
        return getTimeline(i) == null ? null : getTimeline(i).inputLabel;
    }

    public Project getTimeline(int i) {
        return this.timeline;
    }

    public float getScale(int i) {
        return this.timeline == null ? 1f : this.timeline.getScale();
    }

    public String getCaption(int i) {
        return getTimeline(i) == null ? null : getTimeline(i).outputLabel;
    }

    public boolean hasAudioTrack() {
        return this.audioType == AudioMode.NONE ? false : this.audioType != AudioMode.EMBEDED_AUDIO || !this.audioEnabled;
    }

    public void reset() {
        this.folderName = null;
        this.thumbnailName = null;
        this.sourceTitle = null;
        this.timeline = null;
        this.effect = null;
        this.audioType = AudioMode.NONE;
        this.sampleRate = 44100;
        this.channelCount = 2;
        this.audioEnabled = false;
        this.muted = false;
        this.visible = true;
        this.loaded = false;
        this.playing = true;
        this.speed = SpeedLevel.NORMAL;
        this.transitionDuration = TransitionDuration.NONE;
    }

    public boolean isBackgroundMusic() {
        return this.audioType == AudioMode.BACKGROUND_MUSIC;
    }

    public boolean hasAudio() {
        return this.audioEnabled;
    }

    public void setEffect(MediaItem mediaItem, int i) {
        this.effect = mediaItem;
    }

    public void setVisible(boolean z) {
        this.visible = z;
    }

    public void setLocked(boolean z, int i) {
        if (getTimeline(i) != null) {
            getTimeline(i).selected = z;
        }
    }

    public void setHidden(boolean z, int i) {
        if (getTimeline(i) != null) {
            getTimeline(i).done = z;
        }
    }

    public void setAudioType(AudioMode audioMode) {
        this.audioType = audioMode;
    }

    public void setThumbnailName(String str) {
        this.thumbnailName = str;
    }

    public void setFolderName(String str) {
        this.folderName = str;
    }

    public void setAudioEnabled(boolean z) {
        getTimeline(0).reversed = z;
        this.audioEnabled = z;
    }

    public void setTemplateData(FrameOverlay frameOverlay, int i) {
        if (this.timeline != null) {
            this.timeline.setSource(frameOverlay);
        }
    }

    public void setSubtitle(String str, int i) {
        if (getTimeline(i) != null) {
            getTimeline(i).inputLabel = str;
        }
    }

    public enum AudioMode {
        NONE,
        EMBEDED_AUDIO,
        BACKGROUND_MUSIC
    }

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
