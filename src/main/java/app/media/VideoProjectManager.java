/*
 * Manages one video-editing project held in a process-wide singleton. It imports a video or still
 * image into a new project folder and builds a low-resolution preview. It can also build a
 * reversed copy, extract the clip's audio, and export the edited clip with overlay text, trimming,
 * speed and an audio track. Long work runs synchronously on the caller's thread through a
 * VideoTranscoder or AudioProcessor, kept in encoder and audioProcessor so cancel() can stop it.
 * After each long step the running flag, set by markRunning() and cleared by cancel(), decides
 * whether partial output is deleted. Listener callbacks are posted to the main looper, setting
 * changes are announced by broadcast intents, and the project state is saved and loaded with Java
 * serialization.
 */
package app.media;

import app.video.AudioSegment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.zaldarix.R;
import com.zaldarix.application;

import app.video.VideoTranscoder;
import media.AudioProcessor;
import exceptions.AudioInitException;
import exceptions.AudioProcessException;
import app.util.FileNameUtil;
import app.project.AudioSource;
import app.project.FrameOverlay;
import util.BitmapUtils;
import util.FileUtils;
import util.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Only one instance exists, created eagerly in a static field. Constructing it probes AVC support,
 * reads the saved resolution and resets StorageManager, so the application object must already be
 * available when this class loads.
 */
public class VideoProjectManager implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "d";


    // Interface definition for a callback to be invoked when a video processed.
    public interface ProgressListener {

        /**
         * Receives a stage label and a percentage. The wrappers in exportProject rescale each
         * stage's own 0-100 value into a share of the whole export before forwarding it here.
         */
        void onProgress(String part, float percentage);

    }


    // Interface definition for a callback to be invoked when a video processed.
    public interface ProjectListener {

        /**
         * Posted to the main thread through runOnMain once an import, reverse or export finishes;
         * the clip passed is the one in slot 0 at the moment the runnable runs.
         */
        void onProjectReady(VideoProjectManager vm, Project videoObject);

        /**
         * Also posted to the main thread. Several failure paths return false without calling this,
         * for example when the imported path yields no clip, so callers should also check the
         * boolean results.
         */
        void onProjectError(Exception e);

    }


    /**
     * Export size presets. chooseExportSize turns them into output pixel sizes and steps down to a
     * smaller preset when the source clip is too narrow.
     */
    public enum Resolution {
        FULL_HD1080P,
        HD720P,
        SD480P,
        ORIGINAL;

        /**
         * Only indices 0 and 1 map to a preset; any other index, including values never written by
         * toIndex, yields null.
         */
        public static Resolution fromIndex(int index) {
            switch (index) {
                case 0 :
                    return FULL_HD1080P;
                case 1 :
                    return HD720P;
            }
            return null;
        }

        /**
         * Only FULL_HD1080P and HD720P get an index. SD480P and ORIGINAL give -1, which
         * loadResolution later reads as "nothing saved" and replaces with the default preset.
         */
        public static int toIndex(Resolution ar) {
            switch (ar) {
                case FULL_HD1080P:
                    return 0;
                case HD720P:
                    return 1;
            }
            return -1;
        }
    }

    /**
     * The export preset currently in force; setResolution mirrors every change into preferences so
     * the choice survives a restart.
     */
    private Resolution resolution;
    private Context context;
    /**
     * Initialised when the class loads, through the application singleton, so it exists before the
     * constructor's reset() calls loadResolution().
     */
    private static SharedPreferences prefs = application.getInstance().getSharedPreferences("app_setting", Context.MODE_PRIVATE);


    /**
     * Shared by all exports: exportProject passes this value as the volume of the text
     * AudioSegment it builds from the clip text.
     */
    public static float textSize = 16; // default 16;


    /**
     * Set by markRunning() and cleared by cancel() and reset(). Import, reverse and export read it
     * after each long step and discard their output when it is false, so markRunning() must be
     * called before starting any of them.
     */
    private boolean running = false;
    /**
     * Set only by markRunning(); each import, reverse or export path clears it again when it
     * finishes, fails or is cancelled.
     */
    private boolean exporting = false;
    /**
     * Filled from VideoTranscoder.isAvcSupported() in the constructor. When false, a 1080p export
     * falls back to 720p and image imports cap their quality height at 720.
     */
    private boolean fullHdAllowed = true;
    private static VideoProjectManager instance = new VideoProjectManager();

    /**
     * The transcoder most recently started, kept so cancel() can stop it. cancel() nulls it, which
     * reverseVideo uses after its last pass to notice a cancel that arrived late.
     */
    private VideoTranscoder encoder = null;
    /**
     * The audio processor most recently created, kept for cancel(), which stops it and clears the
     * reference.
     */
    private AudioProcessor audioProcessor = null;
    /**
     * Stored only; reset() sets it back to false.
     */
    private boolean audioMuted = false;
    /**
     * Bound to the main looper so listener callbacks reach the UI thread no matter which thread
     * runs the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A stored value below zero means no usable choice was saved. The default is then 1080p when
     * AVC is supported and 720p otherwise, and setResolution writes that default back.
     */
    private void loadResolution() {
        int i = prefs.getInt("resoultion",-1);
        if (i < 0){
            setResolution(fullHdAllowed ? Resolution.FULL_HD1080P : Resolution.HD720P);
        }
        else{
            setResolution(Resolution.fromIndex(i));
        }
    }

    /**
     * Returns at once. The runnable runs later on the main thread, so it sees the project state at
     * that later time, not at the time it was posted.
     */
    private void runOnMain(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * The project state: clip slot 0, audio mode and track, speed, reverse flags and project id.
     * loadProject replaces the whole object, so other code should not keep references to it across
     * a load.
     */
    public AudioSource project = new AudioSource();


    /**
     * fullHdAllowed must be set before reset(), because reset() calls loadResolution(), which
     * reads it to pick the default preset.
     */
    private VideoProjectManager() {
        fullHdAllowed = VideoTranscoder.isAvcSupported();
        reset();
    }

    /**
     * Returns a copy of the bitmap with centred white text and a black shadow drawn near the
     * bottom; the original is left as it was. Text size grows with the bitmap height relative to a
     * 320-pixel base. Example: a 1080-high bitmap gives scale 3.375, so textSize 16 becomes 16 ×
     * 3.375 × 1.5 = 81 pixels, with the baseline at 1080 − 10 × 3.375 × 1.5 ≈ 1029.4.
     */
    public static Bitmap drawText(Bitmap original, String text, float textSize, int alpha) {

        android.graphics.Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;


        // A mutable ARGB_8888 copy is needed because Canvas can only draw into a mutable bitmap.
        Bitmap bitmap = original.copy(bitmapConfig, true);

        // If the copy cannot be made, a blank transparent 1920×1080 bitmap is used instead, so the
        // caller still gets the text.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap( 1920 , 1080 , bitmapConfig);
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        Canvas canvas = new Canvas(bitmap);

        // New antialised Paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);


        // SRC_OVER blends the text over the existing pixels instead of replacing them.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

        paint.setXfermode(xfermode);
        paint.setTextAlign(Paint.Align.CENTER);
        final float scale = canvas.getHeight() / 320f;
        final float scaleFactor = 1.5f;
        // This must come after setColor, because setColor would overwrite the alpha; alpha is
        // 0–255.
        paint.setAlpha(alpha);
        paint.setTextSize(textSize * scale * scaleFactor);
        paint.setShadowLayer(5f, 2f, 2f, Color.BLACK);

        // With CENTER alignment, x is the text's midpoint. The baseline sits ten scaled units
        // above the bottom edge.
        canvas.drawText(text, canvas.getWidth()/2,canvas.getHeight() - 10 * scale * scaleFactor, paint);


        return bitmap;
    }

    /**
     * Writes the output size for the preset into project, recursing to the next smaller preset
     * when the clip width is below the preset's short side. Example: 1080p with a clip 800 wide
     * fails its check and recurses to 720p, and 800 ≥ 720, so the size becomes 720,1280. A clip
     * 600 wide falls through to 480,854. SD480P has no width check, and ORIGINAL leaves whatever
     * size was set before.
     */
    private void chooseExportSize(Resolution resolution, Project videoObject) {
        switch (resolution) {
            case FULL_HD1080P:
                if (!fullHdAllowed || videoObject.width < 1080) {
                    chooseExportSize(Resolution.HD720P, videoObject);
                    return;
                }
                project.setOutputSize(1080, 1920);
                break;
            case HD720P:
                if (videoObject.width < 720) {
                    chooseExportSize(Resolution.SD480P, videoObject);
                    return;
                }
                project.setOutputSize(720, 1280);
                break;
            case SD480P:
                project.setOutputSize(480, 854);
                break;
            case ORIGINAL:
                break;
        }
    }

    /**
     * Builds a transparent canvas of 1920×1080 times the ratio, capped at 2. The image is drawn
     * scaled so its height is about 14.3% of the canvas height, placed bottom-right, 1% of the
     * width from the right and 6.6% of the height from the bottom. Example at ratio 1: the
     * rectangle height is 154, so a 308×154 source keeps scale 1 and lands at x = 1920 − 19 − 308
     * = 1593 and y = 1080 − 154 − 71 = 855. The source is recycled, so callers must not use it
     * afterwards.
     */
    public static Bitmap renderFrame(Bitmap src, float outputSizeRatio){
        if (outputSizeRatio > 2f){
            outputSizeRatio = 2f;
        }

        int deviceWidth = (int) (1920 * outputSizeRatio);
        int deviceHeight = (int)  (1080 * outputSizeRatio);

        int logoPadding = (int) (deviceWidth * 0.01f);
        int timeStampPadding = (int) (deviceHeight * 0.066f);

        Bitmap preview_bitmap = Bitmap.createBitmap(deviceWidth, deviceHeight, Bitmap.Config.ARGB_8888);
        preview_bitmap.eraseColor(Color.TRANSPARENT);
        preview_bitmap.getDensity();

        // The height the scaled source image will occupy; both of its dimensions scale by the same
        // factor so its aspect ratio is kept.
        int MAX_RECTANGLE_HEIGHT = (int) ((0.14285715f) * (float)deviceHeight);

        float imageScale = (float) MAX_RECTANGLE_HEIGHT / (float) src.getHeight();


        Canvas canvas = new Canvas(preview_bitmap);


        // Place the image at the bottom right corner, scaled to the rectangle height
        int height = (int)((float)src.getHeight() * imageScale);
        int width = (int)((float)src.getWidth() * imageScale);

        int x = deviceWidth - logoPadding - width;
        int y = deviceHeight - height - timeStampPadding;

        Rect hashImageRect = new Rect(x, y, x + width, y + height);
        canvas.drawBitmap(src, null, hashImageRect, null);


        // The caller's bitmap is freed here; only the returned canvas bitmap remains valid.
        src.recycle();


        return preview_bitmap;


    }

    /**
     * Runs the export passes in a fixed order on one transcoder. It picks the output size and
     * source file, then transcodes the video with trim, speed, rotation and text overlay. It then
     * transcodes the audio, pads silence when the audio is short, and stops the muxer. Progress
     * for each pass is mapped onto its job index out of totalProgressJob. It returns false and
     * deletes the destination if cancel() ran, and exceptions from the video pass propagate to
     * exportVideo.
     */
    private boolean exportProject(final String destinationPath, final Project videoObject, MediaItem[] audioTraks, String speededAudioFilePath, boolean forceSkipFrame, final int totalProgressJob, final int currentProgressJob, final ProgressListener progressListener ) throws IOException {

        String videoFilePath;

        // Must run before outputWidth and outputHeight are read below, since it is what sets them
        // for this export.
        chooseExportSize(resolution, videoObject);


        int targetWidth = project.outputWidth;
        int targetHeight = project.outputHeight;
        // A reversed project exports from the reversed file made by reverseVideo, so that file
        // must exist.
        if (project.isReverse()) {
            StorageManager.getInstance().getProjectPath(getInstance().project.getProjectId());
            videoFilePath = videoObject.getReverseFilePath();
        }
        else {
            videoFilePath = videoObject.getVideoFilePath();
        }


        VideoTranscoder videoTranscoder = new VideoTranscoder(context, true, true);

        videoTranscoder.setResolution(targetWidth, targetHeight);

        videoTranscoder.setOutputPath(destinationPath);

        String audioFileSourcePath = null;
        // Audio source choice: the first music track when the project uses one and the array is
        // given; otherwise the speed-adjusted file from exportVideo, if any. A project without
        // audio still passes the first stored audio file, but no audio pass runs for it below, so
        // the track is filled by writeSilence when the video runs longer than one million units.
        if (project.hasAudio()) {
            if (project.usesMusicTrack() && audioTraks != null) {
                // A non-null array must hold at least one item, or this index throws.
                audioFileSourcePath = audioTraks[0].path;
            }
            else if (speededAudioFilePath != null ) {
                audioFileSourcePath = speededAudioFilePath;
            }
        }
        else {
            if (StorageManager.getInstance().listAudioFiles().length > 0) {
                audioFileSourcePath = StorageManager.getInstance().listAudioFiles()[0].getAbsolutePath();
            }
        }


        // Sources, orientation, raw size and frame rate are set before recordVideo() and start(),
        // and the started transcoder is published to encoder so cancel() can stop it mid-export.
        videoTranscoder.setSources(videoFilePath, audioFileSourcePath);
        videoTranscoder.setOrientationHint(0);
        videoTranscoder.setRawSize(videoObject.width, videoObject.height);
        videoTranscoder.setFrameRate((float) videoObject.frameRate);
        videoTranscoder.recordVideo();
        videoTranscoder.start();
        encoder = videoTranscoder;


        // Clip duration converted to microseconds, for example 12.5 s gives 12,500,000; only the
        // reverse branch below uses it.
        long length = (long) (videoObject.getDuration() * 1_000_000f);
        long start = videoObject.getStartTime();
        long end = videoObject.getEndTime();


        // In a reversed project the window is measured on the reversed file. Example: length
        // 10,000,000 with an end offset of 2,000,000 gives end = 8,000,000.
        if (project.isReverse()) {
            start = videoObject.getReverseStartTime();
            end = length - videoObject.getReverseEndOffset();
        }

        videoTranscoder.setTrimRange(start, end);
        videoTranscoder.setPlaybackSpeed(videoObject.getSpeed());

        ArrayList<AudioSegment> audioSegments = new ArrayList<>();
        long duration = videoTranscoder.getDuration();
        // Non-empty clip text becomes one segment spanning the whole transcoder duration, with the
        // shared textSize as its volume.
        if ( videoObject.text != null &&  videoObject.text.length() > 0) {
            AudioSegment audioSegment;
            audioSegment = new AudioSegment(videoObject.text, 0L, duration);

            float audioVolume = textSize;
            audioSegment.setVolume(audioVolume);
            audioSegments.add(audioSegment);

        }

        // The clip rotation is stored as text; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException, and a null value means 0.
        int rotation = videoObject.rotation != null ? Integer.valueOf(videoObject.rotation) : 0;

        long videoDuration = 0;
        try {
            FrameOverlay rf = videoObject.getFrameOverlay();
            String overlay = videoObject.text;
            // Each pass reports 0–100, remapped as (job + percent/100) / total × 100. Example: job
            // 1 of 4 at 50% gives (1 + 0.5) / 4 × 100 = 37.5.
            videoDuration = videoTranscoder.transcodeVideoWithEffects(0, true, audioSegments, rf, forceSkipFrame, overlay, rotation, new ProgressListener() {

                @Override
                public void onProgress(String part, float percentage) {
                    progressListener.onProgress(part, (currentProgressJob + percentage / 100) / totalProgressJob * 100);


                }

            }, context.getString(R.string.video_processing) + " Edits");
        } catch (Exception e) {
            // Rethrown after logging so exportVideo can post onProjectError; the audio and silence
            // passes are then skipped.
            e.printStackTrace();
            throw e;
        }



        // The audio pass counts as the job after the video pass.
        final int audioProgressJob = currentProgressJob + 1;
        long audioDuration;
        // The audio window depends on the source. The music track and the speed-adjusted file both
        // start at 0. The music track ends at the trimmed duration divided by speed, and the
        // speed-adjusted file at the original end divided by speed. Example: a trimmed duration of
        // 8,000,000 at speed 2 ends at 4,000,000.
        if (project.hasAudio()) {
            start = videoObject.getStartTime();
            end = videoObject.getEndTime();


            float volume = 1.f;

            if (project.usesMusicTrack() && audioTraks != null) {
                start = 0;
                float speed = project.getSpeed(0);

                end = (long) (videoObject.getTrimmedDuration() / speed);
            }
            else if (speededAudioFilePath != null) {
                start = 0;

                float speed = project.getSpeed(0);

                end = (long) ((float)end / speed);


            }


            audioDuration = videoTranscoder.transcodeAudio(0, start, end, volume, new ProgressListener() {

                @Override
                public void onProgress(String part, float percentage) {
                    progressListener.onProgress(part, (audioProgressJob + percentage / 100) / totalProgressJob * 100);
                }
            }, context.getString(R.string.video_processing) + " Audio");
        }
        else {
            audioDuration = 0;
        }

        // Silence padding counts as the third job of this export.
        final int silenceProgressJob = currentProgressJob + 2;
        // Silence is written only when the audio is more than 1,000,000 shorter than the video.
        // Example: video 10,500,000 and audio 9,000,000 give diff 1,500,000, written starting at
        // 9,000,000.
        long diff = videoDuration - audioDuration;
        if (diff > 1_000_000) {

            videoTranscoder.writeSilence(audioDuration, diff, new ProgressListener() {

                @Override
                public void onProgress(String part, float percentage) {
                    progressListener.onProgress(part, (silenceProgressJob + percentage / 100) / totalProgressJob * 100);
                }
            }, context.getString(R.string.video_processing) + " EmptyAudio");
        }

        // The muxer is stopped before the running check, so the file is closed before a cancelled
        // export deletes it.
        videoTranscoder.stopMuxer();
        if (!running) {

                FileUtils.deleteRecursively(new File(destinationPath));
                return false;

        }

        return true;
    }


    public static VideoProjectManager getInstance() {
        return instance;
    }


    // Estimates the frame rate from the frame count and the duration.
    public static float getVideoDuration(String filePath) throws IOException {

        // Counts the samples of the video track and divides by the metadata duration in
        // milliseconds. Example: 300 samples over 10,000 ms gives 300 / 10,000 × 1000 = 30.0. The
        // do-while counts one more for each successful advance(), so it equals the sample count. A
        // missing file or missing duration returns 30; a file with no video track returns 0 when a
        // duration exists.
        File videoFile = new File(filePath);
        if (videoFile.isFile()){
            MediaExtractor media = new MediaExtractor();
            // A failed setDataSource is only logged, and the method carries on with the extractor
            // as it is.
            try {
                media.setDataSource( filePath );
            } catch (IOException e) {
                e.printStackTrace();
            }
            int videoTrack = VideoTranscoder.selectVideoTrack(media);
            int frameCount = 0;
            if (videoTrack >= 0) {
                media.getTrackFormat(videoTrack);
                do {
                    frameCount++;
                } while (media.advance());
            }

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoFile.getAbsolutePath());

            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();
            if (durationStr != null){
                long duration = Long.valueOf(durationStr);
                float random_f = (float) ((double)frameCount / ((double)duration) * 1000);
                return random_f;
            }
        }



        return 30.f;


    }


    /**
     * Returns 0 when slot 0 holds no clip, so callers need no null check.
     */
    public int getVideoWidth() {
        return project.getClip(0) == null ? 0 : project.getClip(0).width;
    }


    public int getVideoHeight() {
        return project.getClip(0) == null ? 0 : project.getClip(0).height;
    }


    public Resolution getResolution() {
        return resolution;
    }

    /**
     * Called by the constructor and by failure and cancel paths. It rereads the resolution, clears
     * the project and all flags, and resets StorageManager.
     */
    public void reset() {
        loadResolution();
        project.clear();
        running = false;
        exporting = false;
        audioMuted = false;
        StorageManager.getInstance().reset();
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    /**
     * Returns project.isReverse(), the same flag exportProject uses to choose the reversed source
     * file.
     */
    public boolean hasMultipleClips() {
        return project.isReverse();
    }

    /**
     * Reads the reversePlayback field directly, which is separate from isReverse();
     * isReversePlayback() combines both.
     */
    public boolean isReversed() {
        return project.reversePlayback;
    }

    public boolean isFullHdAllowed(){
        return fullHdAllowed;
    }


    /**
     * Deserialises a saved project. The current project is replaced only when the stream holds an
     * AudioSource, which is then given onLoaded(); any other object leaves the current project in
     * place with no error. Failures are rethrown unchanged through sneakyThrow.
     */
    public void loadProject(String path) throws IOException, ClassNotFoundException {
        FileInputStream fin;
        try {
            fin = new FileInputStream(path);
            ObjectInputStream objectInputStream = new ObjectInputStream(fin);
            Object obj = objectInputStream.readObject();
            objectInputStream.close();
            if (obj != null  && obj instanceof AudioSource) {
                project = (AudioSource) obj;
                project.onLoaded();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Serialises the whole project to the project id plus ".bp" in the projects folder, the same
     * path hasSavedProject checks. An existing file is overwritten, and the method returns true
     * whenever no exception is thrown.
     */
    public boolean saveProject() throws IOException {
        FileOutputStream fos;
        String path = project.getProjectId() + ".bp";
        fos = new FileOutputStream(StorageManager.getInstance().getProjectsPath() + File.separator + path);

        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);
        objectOutputStream.writeObject(project);
        objectOutputStream.close();

        return true;
    }

    /**
     * Needed before any import, export or reverse, which use it for transcoders and strings; while
     * it is null the setters below skip their broadcasts.
     */
    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Stores the track in audio slot 0, the only slot the rest of this class reads.
     */
    public void setAudioTrack(MediaItem audioTrack) {
        project.setAudioTrack(audioTrack, 0);
    }

    /**
     * After updating the project, broadcasts an intent whose action-ID extra names the change, so
     * other components can refresh; nothing is sent without a context.
     */
    public void setAudioMode(AudioSource.AudioMode audioMode) {
        project.setAudioMode(audioMode);

        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.zaldarix.bve.core.videoMaanager");
            intent.putExtra("com.zaldarix.bve.core.videoMaanager" + ".actionID", "com.zaldarix.bve.core.videoMaanager" + ".setMusicStatus()");
            context.sendBroadcast(intent);
        }
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    /**
     * Changes the reverse flag that decides which file exportProject reads, then broadcasts the
     * same action ID that setReversePlayback uses.
     */
    public void setReverse(boolean reverse) {
        project.setReverse(reverse);

        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.zaldarix.bve.core.videoMaanager");
            intent.putExtra("com.zaldarix.bve.core.videoMaanager" + ".actionID", "com.zaldarix.bve.core.videoMaanager" + ".setReverse()");
            context.sendBroadcast(intent);
        }

    }

    /**
     * Changes only the playback flag, which affects isReversePlayback() and so which trim field
     * the getters report.
     */
    public void setReversePlayback(boolean reverse) {
        project.reversePlayback = reverse;

        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.zaldarix.bve.core.videoMaanager");
            intent.putExtra("com.zaldarix.bve.core.videoMaanager" + ".actionID", "com.zaldarix.bve.core.videoMaanager" + ".setReverse()");
            context.sendBroadcast(intent);
        }

    }

    /**
     * Only broadcasts; the speed value itself is stored through the project.
     */
    public void notifySpeedChanged() {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.zaldarix.bve.core.videoMaanager");
            intent.putExtra("com.zaldarix.bve.core.videoMaanager" + ".actionID", "com.zaldarix.bve.core.videoMaanager" + ".setSpeed()");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sets the overlay for the given clip index and broadcasts its change.
     */
    public void setTemplate(FrameOverlay frameOverlay, int clip) {
        project.setTemplate(frameOverlay, clip);

        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.zaldarix.bve.core.videoMaanager");
            intent.putExtra("com.zaldarix.bve.core.videoMaanager" + ".actionID", "com.zaldarix.bve.core.videoMaanager" + ".setTemplate()");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Clears the edits of clip 0 only.
     */
    public void clearEdits() {
        project.clearEdits(0);
    }

    /**
     * Writes through with commit(), which finishes the write before returning. Presets without an
     * index are stored as -1, as described at toIndex.
     */
    public void setResolution(Resolution resolution) {
        Objects.toString(resolution);
        this.resolution = resolution;
        prefs.edit().putInt("resoultion", Resolution.toIndex(resolution)).commit();

    }

    /**
     * Only sends a stop broadcast; any running transcoder is untouched, and cancel() is what stops
     * work.
     */
    public void stopVideo() {

        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.zaldarix.bve.core.videoMaanager");
            intent.putExtra("com.zaldarix.bve.core.videoMaanager" + ".actionID", "com.zaldarix.bve.core.videoMaanager" + ".videoStop()");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Imports a video into a new project. It loads clip 0, creates the project folder and cover,
     * re-encodes a preview at quality height 320, then extracts the clip's audio into the
     * project's audio path. The result is whether audio was extracted, not whether the import
     * worked: a successful import whose audio cannot be extracted still returns false.
     * markRunning() must come first, because the preview is kept only while running is true.
     */
    public boolean importVideo(final String path, final ProjectListener listener, final ProgressListener progressListener) throws IOException {

        boolean audioMixed = false;
        boolean ok = true;

        // The project is cleared first so slot 0 and the project id belong to this import alone.
        project.clear();
        loadClip(path, 0);
        Project o = project.getClip(0);
        // createClip returns null for anything that is not a regular file, so such paths end here.
        if (o == null) {
            exporting = false;
            return false;
        }
        File f = new File(path);
        if (f.isDirectory()) {
            runOnMain(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProjectReady(instance, project.getClip(0));
                    }
                }
            });
            exporting = false;

            return true;
        }

        if (!f.isFile()) {
            exporting = false;

            return false;
        }

        // The base name is used both as the project name and in the preview file name.
        final String name = FileNameUtil.getBaseName(f.getName());
        project.setName(name);

        // The folder must exist before the cover and preview are written into it.
        String projectId = StorageManager.getInstance().nextProjectName();
        project.setProjectId(projectId);
        StorageManager.getInstance().createProjectFolder(projectId);

        String audioFileDestinationPath = StorageManager.getInstance().getAudioPath(projectId);
        StorageManager.getInstance().getImagesPath(projectId);

        String coverPath = StorageManager.getInstance().getProjectPath(projectId) + File.separator + "cover.jpg";

        // When no thumbnail can be made, an empty cover file is still created and its path
        // recorded on the clip.
        Bitmap mBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        FileOutputStream fOut = null;
        try {
            File coverFile = new File(coverPath);
            try {
                coverFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fOut = new FileOutputStream(coverFile, false);
            if (mBitmap != null) {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            }
            o.setCoverPath(coverPath);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mBitmap != null && !mBitmap.isRecycled()) {

                mBitmap.recycle();

            }
        }

        VideoTranscoder videoTranscoder;
        videoTranscoder = new VideoTranscoder(context, true, false);
        final int quality = 320;
        videoTranscoder.setQualityForHeight(quality);

        String previewFilePath = StorageManager.getInstance().getProjectPath(projectId) + File.separator + name + "-preview.mp4";

        videoTranscoder.setOutputPath(previewFilePath);
        videoTranscoder.setSources(path, null);
        videoTranscoder.setOrientationHint(0);
        videoTranscoder.setFrameRate((float) o.frameRate);
        try {
            // If the preview encoder cannot start, the images folder is removed, the project is
            // reset and the error is posted before returning false.
            videoTranscoder.recordVideo();
        } catch (IOException e) {
            e.printStackTrace();


            String projectPath;


            projectPath = StorageManager.getInstance().getImagesPath(projectId);

            File sourceFile= new File(projectPath);
            try {
                FileUtils.deleteRecursively(sourceFile);
            } catch (Exception e2) {
                Log.e(TAG,"setupProject DeleteFileRecursive"+e2.getMessage());
            }

            reset();


            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProjectError(e);
                    }
                }
            });

            return false;
        }
        videoTranscoder.start();
        encoder = videoTranscoder;
        // The full clip is re-encoded at normal speed; the duration in seconds becomes
        // microseconds.
        videoTranscoder.setTrimRange(0, (long) (o.getDuration() * 1_000_000f));
        videoTranscoder.setPlaybackSpeed(1.f);

        String model = Build.MANUFACTURER;
        Log.e(TAG,"manufacturer："+model);


        try{

            videoTranscoder.reencodeVideo(2, 0, progressListener, context.getString(R.string.video_processing));

        } catch (Exception e) {
            // On a failed re-encode the error is posted now, and cleanup then happens in the else
            // branch below because ok is false.
            ok = false;
            e.printStackTrace();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProjectError(e);
                    }
                }
            });

        }

        // Called on both the success and failure paths so the preview file is closed before it is
        // kept or discarded.
        videoTranscoder.stopMuxer();


        if (ok && running) {

            if (ok) {
                project.getClip(0).setPreviewFilePath(previewFilePath);
            }


            // The clip's audio is extracted into the project's audio path with volumes 2 and 1,
            // and attached to clip 0 on success.
            audioMixed = mixAudio(path, audioFileDestinationPath, 2, 1, progressListener);
            exporting = false;


            // Catches a cancel that arrived during audio extraction; everything made so far is
            // discarded and the project reset.
            if (!running) {
                String projectPath;


                projectPath = StorageManager.getInstance().getImagesPath(projectId);

                File sourceFile= new File(projectPath);
                try {
                    FileUtils.deleteRecursively(sourceFile);
                } catch (Exception e) {
                    Log.e(TAG,"setupProject DeleteFileRecursive"+e.getMessage());
                }

                reset();


                return false;
            }

            // Switches the project to the extracted audio only when extraction worked; otherwise
            // the audio mode from the earlier clear() stays.
            if (audioMixed) {
                project.setAudioMode(AudioSource.AudioMode.EMBEDED_AUDIO);
            }

            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProjectReady(instance, project.getClip(0));
                    }
                }
            });
        }
        else{

            String projectPath;


            projectPath = StorageManager.getInstance().getImagesPath(projectId);

            File sourceFile= new File(projectPath);
            FileUtils.deleteRecursively(sourceFile);


            reset();
            return false;
        }

        return audioMixed;
    }

    /**
     * Whatever createClip returns is stored, including null for a path that is not a file.
     */
    public void loadClip(String path, int clip) throws IOException {
        Project videoObject = createClip(path);

        project.setClip(videoObject, clip);
    }

    /**
     * Always writes trimStartFrames, while getLeadingTrim reads trimEndFrames under reverse
     * playback, so a value set here may be reported by getTrailingTrim.
     */
    public void setLeadingTrim(int trim) {
        getCurrentClip().trimStartFrames = trim;
    }

    /**
     * Builds a clip from a video file. It counts the video samples, reads size, duration and
     * rotation from metadata, and derives the frame rate as frames / ms × 1000. Example: 150
     * frames over 5000 ms gives 30 fps; a missing duration gives 30. The channel count defaults to
     * 2 and is replaced by the audio track's count when readable. Returns null for a directory or
     * a missing path.
     */
    public Project createClip(String path) throws IOException {

        File videoFile = new File(path);
        int frameCount = 0;
        if (videoFile.isFile()){
            MediaExtractor media = new MediaExtractor();
            try {
                media.setDataSource( path );
            } catch (IOException e) {
                e.printStackTrace();
            }
            int videoTrack = VideoTranscoder.selectVideoTrack(media);
            if (videoTrack >= 0) {
                media.getTrackFormat(videoTrack);
                // Counts samples until getSampleTime() turns negative, which marks the end of the
                // data.
                while(media.getSampleTime() >= 0){ frameCount++; media.advance(); }
            }

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoFile.getAbsolutePath());

            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String orientation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            mediaMetadataRetriever.release();

            String name = FileNameUtil.getBaseName(videoFile.getName());
            int i = 0;
            int j = 0;
            // A missing width or height stays 0.
            if (width!= null){
                j = Integer.valueOf(width);
            }
            if (height!= null){
                i = Integer.valueOf(height);
            }

            // The constructor takes the width before the height, so j is the width and i is the
            // height.
            Project videoObject = new Project(path, name, j, i);
            videoObject.setFrameCount(frameCount);
            if (durationStr != null){
                long duration = Long.valueOf(durationStr);
                videoObject.frameRate = (double)frameCount / ((double)duration) * 1000;
            }
            else{
                videoObject.frameRate = 30.;

            }

            videoObject.channels = 2;

            // getInteger throws when the key is missing; that exception is logged and the channel
            // count stays at 2.
            videoTrack = VideoTranscoder.selectAudioTrack(media);
            if (videoTrack >= 0) {
                MediaFormat format = media.getTrackFormat(videoTrack);

                try {
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    videoObject.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
                catch (NullPointerException e) {
                    if (e.getMessage() != null){
                        Log.e(TAG,e.getMessage());
                    }
                }
                catch (ClassCastException e) {
                    if (e.getMessage() != null){
                        Log.e(TAG,e.getMessage());
                    }
                }

            }
            media.release();

            videoObject.audioOffset = 0;
            videoObject.audioVolume=1.;
            videoObject.audioBitrate = 128;

            videoObject.rotation = orientation;
            videoObject.setFirstFrame(0);

            videoObject.cutStartFrames = 0;
            // The last frame is the count minus one, for example 149 for 150 frames, or −1 when no
            // frames were counted.
            videoObject.setLastFrame(videoObject.getFrameCount() - 1);
            videoObject.cutEndFrames = 0;
            return videoObject;
        }
        else if(videoFile.isDirectory()){

        }

        return null;
    }

    public void setTrailingTrim(int trim) {
        getCurrentClip().trimEndFrames = trim;
    }


    /**
     * Must come before importVideo, importImage, reverseVideo or exportVideo, since each of them
     * treats running == false as a cancel.
     */
    public void markRunning() {
        running = true;
        exporting = true;
    }

    public void notifyTrimChanged() {
        if (context != null) {


            Intent intent = new Intent();
            intent.setAction("com.zaldarix.bve.core.videoMaanager");
            intent.putExtra("com.zaldarix.bve.core.videoMaanager" + ".actionID", "com.zaldarix.bve.core.videoMaanager" + ".setTrim()");
            context.sendBroadcast(intent);
        }
    }

    /**
     * The flags are cleared first so the work in progress sees the cancel when its current step
     * returns; then the active transcoder and processor are stopped and their references dropped.
     */
    public void cancel() {
        running = false;
        exporting = false;

        if (encoder != null) {
            encoder.cancel();
            encoder = null;
        }

        if (audioProcessor != null) {
            audioProcessor.cancel();
            audioProcessor = null;
        }
    }

    /**
     * Compares clip 0's duration, as reported by the project, against 15.
     */
    public boolean isShortClip() {
        return project.getDuration(0) < 15;
    }

    /**
     * Checks the same path that saveProject writes: the id plus ".bp" inside the projects folder.
     */
    public boolean hasSavedProject(String id) {
        String path = id + ".bp";

        File file = new File(StorageManager.getInstance().getProjectsPath() + File.separator + path);
        return file.exists();
    }

    /**
     * True when exactly one of the two reverse flags is set; when both are set they cancel out and
     * playback counts as forward.
     */
    public boolean isReversePlayback() {
        if (project.isReverse() && project.reversePlayback) {
            return false;
        }

        return project.isReverse() || project.reversePlayback;
    }

    /**
     * Checks that clip 0 and its video and preview files exist, and also its reverse files when
     * hasReverse is set. The first problem found is thrown as an undeclared FileNotFoundException;
     * the existence messages need a context.
     */
    public void validateProject() {
        Project p = getCurrentClip();

        if (p == null) {
            throw sneakyThrow(new FileNotFoundException("VideoObject=null"));
        }


        String file = p.getVideoFilePath();
        if (file == null) {
            throw sneakyThrow(new FileNotFoundException("videoFilePath=null"));
        }
        File videoFile = new File(file);
        if (!videoFile.exists()) {
            throw sneakyThrow(new FileNotFoundException(context.getString(R.string.fail_to_import) + "\nFileNotFoundException: " + file + " not exists"));
        }

        String previewFile = p.getPreviewFilePath();
        if (previewFile == null) {
            throw sneakyThrow(new FileNotFoundException("videoPreviewFilePath=null"));
        }
        File previewVideoFile = new File(previewFile);
        if (!previewVideoFile.exists()) {
            throw sneakyThrow(new FileNotFoundException(context.getString(R.string.fail_to_import) + "\nFileNotFoundException: " + previewFile + " not exists"));
        }

        if (p.hasReverse) {
            String reverseFile = p.getReverseFilePath();
            if (reverseFile == null) {
                throw sneakyThrow(new FileNotFoundException("reverseFilePath=null"));
            }
            File reverseVideoFile = new File(reverseFile);
            if (!reverseVideoFile.exists()) {
                throw sneakyThrow(new FileNotFoundException(context.getString(R.string.fail_to_import) + "\nFileNotFoundException: " + reverseFile + " not exists"));
            }

            String reversePreviewFile = p.getReversePreviewFilePath();
            if (reversePreviewFile == null) {
                throw sneakyThrow(new FileNotFoundException("reversePreviewFilePath=null"));
            }
            File reversePreviewVideoFile = new File(reversePreviewFile);
            if (!reversePreviewVideoFile.exists()) {
                throw sneakyThrow(new FileNotFoundException(context.getString(R.string.fail_to_import) + "\nFileNotFoundException: " + reversePreviewFile + " not exists"));
            }
        }
    }

    /**
     * Uses the playback-aware getters, so the result is the same in reverse and forward playback.
     */
    public boolean hasNoTrim() {
        return getInstance().getTrailingTrim() == 0 && getInstance().getLeadingTrim() == 0;
    }

    /**
     * Exports clip 0 to the destination. When the project uses the clip's own audio, that audio is
     * first trimmed and speed-changed into a temporary file, counted as job 0 of 4; otherwise the
     * export has 3 jobs. Failures before or during the export pass are posted to onProjectError.
     * On success, "saved" at 100% and onProjectReady are posted and the file is passed to
     * MediaUtils.scanMediaFile.
     */
    public boolean exportVideo(final String destinationPath, MediaItem[] audioTraks, boolean forceSkipFrame, final ProjectListener listener, final ProgressListener progress) {
        Project videoObject = project.getClip(0);

        boolean processAudio = project.hasAudio();
        String speededAudioOriginalFilePath = null;



        int totalProgressJob = 3;
        int currentProgressJob = 0;
        // Pre-processing runs only when the project has audio that does not come from a music
        // track.
        if (processAudio && !project.usesMusicTrack()) {
            if (videoObject.getAudioFilePath() != null) {
                boolean processed;

                String videoFilePath = videoObject.getAudioFilePath();

                // The same temporary name is used for every export, so each export overwrites the
                // last one's file.
                speededAudioOriginalFilePath = StorageManager.getInstance().getTempPath() + File.separator + "temp_trim_speed.mp3";

                long start = videoObject.getStartTime();
                float speed = project.getSpeed(0);
                // The end is the trimmed duration divided by speed. Example: 6,000,000 at speed
                // 1.5 gives 4,000,000.
                long end = (long) (videoObject.getTrimmedDuration() / speed);
                boolean ret = false;
                try {
                    // If the processor cannot be created, the trim step is skipped and the export
                    // continues without the speed-adjusted file.
                    audioProcessor = new AudioProcessor(context);
                } catch (AudioInitException e) {
                    e.printStackTrace();
                    audioProcessor = null;

                }
                try {
                    if (audioProcessor != null) {
                        audioProcessor.start();
                        int channelOut = 0;
                        ret = audioProcessor.trimAndChangeSpeed(videoFilePath, speededAudioOriginalFilePath,
                                start, end, speed, 44100, 4, channelOut,
                                progress);
                    }
                }
                catch (AudioProcessException e) {
                    e.printStackTrace();
                }

                processed = ret;

                // A failed trim sets the path back to null, so exportProject will not use a
                // partial file.
                if (!processed) {
                    speededAudioOriginalFilePath = null;
                }
            }



            // The cancel check here runs only after the pre-processing branch.
            if (!running) {
                exporting = false;
                return false;
            }

            // Job 0 was the audio trim, so the export's three passes become jobs 1 to 3 of 4.
            totalProgressJob = 4;
            currentProgressJob = 1;
        }

        boolean ret = false;

        try {
            ret = exportProject(destinationPath, videoObject, audioTraks, speededAudioOriginalFilePath, forceSkipFrame, totalProgressJob, currentProgressJob, progress);
        } catch (final Exception e) {
            e.printStackTrace();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProjectError(e);
                    }
                }
            });
            return false;
        }

        // Removes the output when a cancel arrived after exportProject returned.
        if (!running) {
            File file = new File(destinationPath);

            FileUtils.deleteRecursively(file);
        }

        if (ret) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.onProgress(context.getString(R.string.saved), 100f);
                    }
                    if (listener != null) {
                        listener.onProjectReady(instance, getCurrentClip());
                    }
                    MediaUtils.scanMediaFile(context, destinationPath);
                }
            });
        }

        // Cleared on both the success and failure paths once the export has finished.
        exporting = false;

        return ret;
    }

    /**
     * Extracts audio from the video at 44100 with the given volumes into audioFilePath. On
     * success, if the file exists, it is attached to clip 0, which must therefore exist. Returns
     * false when the processor cannot be created or extraction fails.
     */
    public boolean mixAudio(String videoFilePath, String audioFilePath, int videoVolume, int audioVolume, ProgressListener progress) {
        boolean processed = false;

        try {
            audioProcessor = new AudioProcessor(context);
        } catch (AudioInitException e) {
            e.printStackTrace();

            return false;
        }
        try {
            audioProcessor.start();
            processed = audioProcessor.extractAudio(videoFilePath, audioFilePath, 44100, videoVolume, audioVolume, progress);
        }
        catch (AudioProcessException e2) {
            e2.printStackTrace();
        }


        if (processed) {
            File audioFile = new File(audioFilePath);


            if (audioFile.exists()) {
                Project vo = project.getClip(0);
                vo.setAudioFile(audioFile);
            }
        }

        return processed;
    }

    /**
     * Makes a reversed copy of the clip and a 320-high preview of it, storing both paths on clip
     * 0. An existing reverse.mp4 in the project folder is reused as it is, skipping the reverse
     * pass. The preview's frame rate is measured from the reversed file. A cancel at any stage
     * deletes what that stage produced and returns false.
     */
    public boolean reverseVideo(String originalFilePath, final ProjectListener listener, final ProgressListener progressListener) throws IOException {
        boolean ok = false;

        String projectPath;

        projectPath = StorageManager.getInstance().getProjectPath(getInstance().project.getProjectId());

        // Scratch space for the reverse pass, created on demand inside the project folder.
        File tempDir = new File(projectPath + "/reverseTemp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        String reverseVideoFilePath = projectPath + "/reverse.mp4";
        File reverseVideoFile = new File(reverseVideoFilePath);


        if (reverseVideoFile.exists()) {
            Project videoObject = project.getClip(0);

            videoObject.setReverseFilePath(reverseVideoFilePath);
            ok = true;
        }
        else{
            boolean processed = false;
            AudioProcessor processor;
            try {
                processor = new AudioProcessor(context);
            } catch (AudioInitException e) {
                e.printStackTrace();
                processor = null;
                exporting = false;
                return false;
            }
            audioProcessor = processor;

            audioProcessor.start();
            try {
                // On an exception the error is posted and processed stays false, so the cancel or
                // failure branch below removes the output.
                processed = audioProcessor.reverseVideo(originalFilePath, reverseVideoFilePath, tempDir.getAbsolutePath(), 2, 0, progressListener);
            } catch (Exception e2) {
                e2.printStackTrace();

                final Exception e = e2;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProjectError(e);
                        }
                    }
                });
            }


            if (!running) {
                FileUtils.deleteRecursively(new File(reverseVideoFilePath));
                exporting = false;

                return false;
            }

            ok = processed;
            if (ok) {
                Project vo = project.getClip(0);

                vo.setReverseFilePath(reverseVideoFilePath);
            }
            else {
                FileUtils.deleteRecursively(new File(reverseVideoFilePath));
                exporting = false;

                return false;
            }

            // A null processor at this point means cancel() cleared it, so no preview is built.
            if (audioProcessor == null) {
                return false;
            }
        }

        VideoTranscoder videoTranscoder = new VideoTranscoder(context, true, false);
        final int quality = 320;
        videoTranscoder.setQualityForHeight(quality);

        String reverseVideoPreviewFilePath = projectPath + "/reverse-preview.mp4";
        videoTranscoder.setOutputPath(reverseVideoPreviewFilePath);

        videoTranscoder.setSources(reverseVideoFilePath, null);
        String orientation = getCurrentClip().rotation;
        videoTranscoder.setOrientationHint(0);
        // The reversed file's measured frames per second, not a duration, is passed as the frame
        // rate.
        videoTranscoder.setFrameRate(getVideoDuration(reverseVideoFilePath));
        try {
            videoTranscoder.recordVideo();
        } catch (final Exception e) {
            e.printStackTrace();
            exporting = false;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProjectError(e);
                    }
                }
            });


            return false;
        }
        videoTranscoder.start();
        encoder = videoTranscoder;
        videoTranscoder.setTrimRange(0, (long) (project.getClip(0).getDuration() * 1_000_000f));
        videoTranscoder.setPlaybackSpeed(1.f);
        try{

            videoTranscoder.reencodeVideo(2, 1, progressListener, context.getString(R.string.video_processing));
        }
        catch (final Exception e) {
            e.printStackTrace();
            // If still running, the failure is reported and the method returns at once; if
            // cancelled, it falls through to the cleanup below with ok false.
            if (running) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProjectError(e);
                        }
                    }
                });
                return false;
            }
            ok = false;
        }
        videoTranscoder.stopMuxer();

        // A failed or cancelled preview pass deletes only the preview file; the reversed file and
        // its stored path stay.
        if (!ok || !running) {
            FileUtils.deleteRecursively(new File(reverseVideoPreviewFilePath));

            exporting = false;

            return false;
        }


        project.getClip(0).setReversePreviewFilePath(reverseVideoPreviewFilePath);


        // A null encoder means cancel() ran after the muxer stopped, so success is not reported.
        if (encoder == null) {
            return false;
        }

        if (ok) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener!=null) {
                        listener.onProjectReady(instance, project.getClip(0));
                    }
                }
            });
        }

        exporting = false;
        return ok;
    }

    /**
     * Imports a still image as a three-second clip: 90 frames at 30 fps. It is encoded to an mp4
     * in a new project folder, used as both the converted file and the preview. The quality height
     * is the image height, capped at 720 without AVC support and forced to 320 below API 20.
     * Returns false when decoding fails, encoding fails, the import is cancelled or the path is
     * not a file.
     */
    public boolean importImage(final String originalFilePath, final ProjectListener listener, final ProgressListener progress) {
        boolean ok = false;

        String previewVideoFilePath;


        int sdkInt = FileUtils.getSdkVersion();
        File f = new File(originalFilePath);
        final String name = FileNameUtil.getBaseName(f.getName());

        Bitmap bitmap = BitmapFactory.decodeFile(originalFilePath);
        if (bitmap == null) {
            exporting = false;
            return false;
        }

        Project videoObject = new Project(originalFilePath, name, bitmap.getWidth(), bitmap.getHeight());

        videoObject.markAsImage();
        // 90 frames at 30 fps make three seconds, so the last frame below is 89.
        videoObject.setFrameCount(90);
        videoObject.frameRate = 30.;

        videoObject.rotation = "0";
        videoObject.setFirstFrame(0);

        videoObject.cutStartFrames = 0;
        videoObject.setLastFrame(videoObject.getFrameCount() - 1);
        videoObject.cutEndFrames = 0;


        final float newSize = 480f;
        final float ratio = newSize / bitmap.getWidth();
        int width = (int) (bitmap.getWidth() * ratio );
        int height = (int) (bitmap.getHeight() * ratio);
        BitmapUtils.decodeSampledBitmapFromFile(originalFilePath, width, height);

        project.setClip(videoObject, 0);
        if (project.getClip(0) == null) {
            exporting = false;
            return false;
        }

        // Example: a 1080-high image on a device without AVC support encodes at 720.
        int quality = bitmap.getHeight();
        if (!fullHdAllowed && quality > 720) {
            quality = 720;
        }


        // Devices older than KITKAT_WATCH always get the 320 preview height.
        if (sdkInt < Build.VERSION_CODES.KITKAT_WATCH) {
            quality = 320;
        }



        if (f.isFile()) {
            project.setName(name);

            String projectId = StorageManager.getInstance().nextProjectName();
            project.setProjectId(projectId);
            StorageManager.getInstance().createProjectFolder(projectId);

            StorageManager.getInstance().getAudioPath(projectId);

            StorageManager.getInstance().getImagesPath(projectId);
            StorageManager.getInstance().getTempPath();


            VideoTranscoder videoTranscoder;
            videoTranscoder = new VideoTranscoder(context, true, false);

            videoTranscoder.setQualityForHeight(quality);

            previewVideoFilePath = StorageManager.getInstance().getProjectPath(projectId) + "/" + name + ".mp4";

            try {
                ok =  videoTranscoder.encodeImageToVideo(originalFilePath, previewVideoFilePath, 3000000, "", progress);

            } catch (final Exception e2) {
                e2.printStackTrace();

                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener!=null) {
                            listener.onProjectError(e2);
                        }
                    }
                });

                return false;

            }

            if (ok) {
                videoObject.setConvertedFilePath(previewVideoFilePath);
                videoObject.setPreviewFilePath(previewVideoFilePath);

                String coverPath = StorageManager.getInstance().getProjectPath(projectId) + File.separator + "cover.jpg";

                // When no video thumbnail can be made from the image, a 192×108 scaled copy of the
                // decoded image is used as the cover.
                Bitmap mBitmap = ThumbnailUtils.createVideoThumbnail(originalFilePath, MediaStore.Video.Thumbnails.MICRO_KIND);
                FileOutputStream fOut = null;
                try {
                    File coverFile = new File(coverPath);
                    coverFile.createNewFile();
                    fOut = new FileOutputStream(coverFile, false);
                    if (mBitmap == null) {
                        mBitmap = Bitmap.createScaledBitmap(bitmap, 192, 108, true);
                    }
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                    fOut.close();
                    videoObject.setCoverPath(coverPath);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both bitmaps are recycled here, so the decoded image cannot be used after
                    // this block.
                    bitmap.recycle();
                    mBitmap.recycle();
                }

                project.setClip(videoObject, 0);
            }



            exporting = false;

            // A cancel during encoding discards the images folder and resets the project even
            // though encoding may have worked.
            if (!running) {
                String projectPath;


                projectPath = StorageManager.getInstance().getImagesPath(projectId);

                File sourceFile= new File(projectPath);
                FileUtils.deleteRecursively(sourceFile);


                reset();


                return false;
            }

            if (!ok) {
                return false;
            }

            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener!=null) {
                        listener.onProjectReady(instance, project.getClip(0));
                    }
                }
            });



        }
        else {
            exporting = false;

            return false;
        }




        return ok;
    }


    /**
     * Reads audio slot 0, the only slot this class sets.
     */
    public MediaItem getAudioTrack() {
        if (project == null) {
            return null;
        }

        return project.getAudioTrack(0);
    }

    /**
     * All per-clip operations here go through slot 0.
     */
    public Project getCurrentClip() {
        if (project == null) {
            return null;
        }

        return project.getClip(0);
    }

    public AudioSource.AudioMode getAudioMode() {
        return project.getAudioMode();
    }

    /**
     * Under reverse playback the leading trim is the clip's end trim. Example: trimStart 5 and
     * trimEnd 10 give 10 here and 5 from getTrailingTrim.
     */
    public int getLeadingTrim() {
        if (getCurrentClip() == null) {
            return 0;
        }
        if (isReversePlayback()) {
            return getCurrentClip().trimEndFrames;
        }
        return getCurrentClip().trimStartFrames;
    }

    public int getTrailingTrim() {
        if (getCurrentClip() == null) {
            return 0;
        }
        if (isReversePlayback()) {
            return getCurrentClip().trimStartFrames;
        }
        return getCurrentClip().trimEndFrames;
    }

    /**
     * Returns 0 when slot 0 is empty instead of throwing.
     */
    public double getFrameRate() {
        if (project.getClip(0) == null) {
            return 0;
        }
        return project.getClip(0).frameRate;
    }

    /**
     * Uses the clip's getLength(), not the frame count stored at import.
     */
    public int getFrameCount() {
        if (project.getClip(0) == null) {
            return 0;
        }
        return  project.getClip(0).getLength();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception is thrown as it
        // is. The RuntimeException return type lets callers write "throw sneakyThrow(e)" so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
