/*
 * Drives the editor activity on a project that setUp builds and saves through the shared
 * VideoProjectManager and StorageManager: a 4.5-second clip, a 568x320 preview, 45 frames at 10
 * fps and mixed audio in embedded mode. The editor is opened as drafts open it, and the test waits
 * for its loading dialog to close before any page is used. Helpers pick a page by tab index, drag
 * a seek bar with a touch sequence, open the editor on a raw file for import, and answer the
 * back-key dialog. The tests change playback, trim, speed, text, name, frame, music and reverse as
 * a person would, then check the project fields, the files written and the labels shown.
 */
package com.zaldarix.bve.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.media.Project;
import app.media.StorageManager;
import app.media.VideoProjectManager;
import app.player.Mp3AudioPlayerTest;
import app.project.AudioSource;
import com.zaldarix.bve.R;
import com.zaldarix.bve.Screens;
import testing.Ffmpeg;

/** The editor opened on a saved project the test writes, each page changed as a person would. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    private final VideoProjectManager vpm = VideoProjectManager.getInstance();
    private final StorageManager storage = StorageManager.getInstance();
    /**
     * Project id from setUp, used to find its folder, audio file and reversed clip.
     */
    private String id;
    private File bp;
    /**
     * The editor opened in setUp; the photo import test replaces it, and exit and importFile read
     * from it.
     */
    private Activity editor;

    @Before
    public void setUp() throws Exception {
        // Every data source reports 4500 ms with no preparation delay, matching the 4.5-second
        // clip, so the player's length fits 45 frames at 10 fps.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(4500, 0));
        File source = Ffmpeg.video(new File(storage.getVideosPath()), "clip.mp4", 4.5);
        vpm.project.clear();
        vpm.loadClip(source.getPath(), 0);
        id = storage.nextProjectName();
        vpm.project.setProjectId(id);
        storage.createProjectFolder(id);
        Project clip = vpm.getCurrentClip();
        File preview = new File(storage.getProjectPath(id), "clip-preview.mp4");
        // The preview is the source scaled by ffmpeg to 568x320 and written into the project
        // folder.
        Ffmpeg.run("ffmpeg", "-y", "-i", source.getPath(), "-vf", "scale=568:320", preview.getPath());
        clip.setPreviewFilePath(preview.getPath());
        // Frame data is set by hand: 45 frames numbered 0 to 44 at 10 fps, so 4.5 seconds, the
        // numbers the trim and label tests work from.
        clip.setFrameCount(45);
        clip.setLastFrame(44);
        clip.frameRate = 10;
        vpm.markRunning();
        // Writes the project's audio file from the source's sound; tests read it back through
        // storage.getAudioPath(id).
        vpm.mixAudio(source.getPath(), storage.getAudioPath(id), 2, 1, null);
        vpm.project.setAudioMode(AudioSource.AudioMode.EMBEDED_AUDIO);
        vpm.saveProject();
        bp = new File(storage.getProjectsPath(), id + ".bp");
        editor = openProject(bp);
    }

    /** Opens a saved project as Drafts does; it opens when its loading dialog goes. */
    private Activity openProject(File project) throws InterruptedException {
        Intent intent = new Intent()
                .putExtra("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY", project.getPath())
                .putExtra("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY",
                        "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_PROJECT");
        Activity opened = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 30000;
        // The loop idles the main looper in 50 ms steps for up to 30 seconds of real time while
        // the loading dialog shows; the assert below fails if it never closes.
        while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
            idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return opened;
    }

    private void idle() throws InterruptedException {
        // idleFor moves the main looper's clock on by 50 ms and runs what falls due, and the sleep
        // gives worker threads real time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    private View page(int tab) throws InterruptedException {
        ((TabLayout) editor.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle();
        return editor.findViewById(R.id.container);
    }

    /** Drags the seek bar's thumb to a point along it, as a finger does. */
    private void drag(View bar, float along) {
        // The point lies on the track between the paddings; on a 200-pixel bar with 10 pixels of
        // padding each side, along 0.5 gives 10 + 0.5 * 180 = 100.
        float x = bar.getPaddingLeft() + along * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up share one time and one point at half the bar's height, so the
            // thumb lands there in a single gesture.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
    }

    /**
     * The PcmCountingAudioTrack shadow counts samples into Mp3AudioPlayerTest.shorts, which the
     * test reads to measure how much sound was played.
     */
    @Test
    @Config(shadows = Mp3AudioPlayerTest.PcmCountingAudioTrack.class)
    public void previewPlaysPausesAndSeeksWithItsAudioInStep() throws Exception {
        SeekBar bar = editor.findViewById(R.id.seekbar);
        TextView time = editor.findViewById(R.id.timeline_seek_current);
        View play = editor.findViewById(R.id.play_button_player);
        // The picture is the first child of the play button's parent; tapping it is expected to
        // pause playback.
        View picture = ((ViewGroup) play.getParent()).getChildAt(0);

        play.performClick();
        Screens.waitFor(() -> time.getText().toString().equals("00:01"));
        assertEquals("00:01", time.getText().toString());
        picture.performClick();
        idle();
        // Progress must not move across 300 ms of real time after the pause, and the play button
        // must show again.
        int paused = bar.getProgress();
        Thread.sleep(300);
        idle();
        assertEquals(paused, bar.getProgress());
        assertEquals(View.VISIBLE, play.getVisibility());

        // Dragging to the middle seeks to about half of the 4.5-second clip, which the label shows
        // as 00:02.
        drag(bar, 0.5f);
        idle();
        int frame = bar.getProgress();
        assertEquals("00:02", time.getText().toString());
        // The counter is zeroed so it only counts samples played from the seek point on.
        Mp3AudioPlayerTest.shorts.set(0);
        play.performClick();
        Screens.waitFor(() -> play.getVisibility() == View.VISIBLE);
        // at its end the preview stops and goes back to its start
        assertEquals(0, bar.getProgress());

        // the clip's sound (mono, 44.1 kHz) went on from the picture's time (10 fps) to its end
        double sound = Ffmpeg.duration(new File(storage.getAudioPath(id)));
        // Expected samples are the sound left after the seek point times 44,100 per second; with
        // 4.5 s of sound and frame 22, (4.5 - 2.2) * 44100 = 101430, allowed to be off by three
        // MP3 frames of 1152 samples.
        assertEquals((sound - frame / 10.0) * 44100, Mp3AudioPlayerTest.shorts.get(), 3 * 1152);
    }

    @Test
    public void trimArrowsTrimTheClip() throws Exception {
        // Trimmed durations are in microseconds, as ShareActivityTest's division by 1e6 shows.
        long whole = vpm.getCurrentClip().getTrimmedDuration();
        ViewGroup start = page(0).findViewById(R.id.start_trim);
        ViewGroup end = editor.findViewById(R.id.end_trim);

        // Child 2 of the start control and child 0 of the end control are its arrows; one tap on
        // the first and two on the second trim three frames in all.
        start.getChildAt(2).performClick();
        end.getChildAt(0).performClick();
        end.getChildAt(0).performClick();

        Project clip = vpm.getCurrentClip();
        assertEquals(3, clip.trimStartFrames + clip.trimEndFrames);
        // Three frames at 10 fps are 0.3 s, which is 300,000 microseconds.
        assertEquals(whole - 300_000, clip.getTrimmedDuration());
    }

    @Test
    public void speedTextNameAndFrameReachTheProject() throws Exception {
        // Pages are reached by tab index: 1 for speed, 4 for text, 6 for the clip name and 5 for
        // frame templates.
        page(1).findViewById(R.id.speed_2).performClick();
        ((EditText) page(4).findViewById(R.id.input_text)).setText("Hello");
        ((EditText) page(6).findViewById(R.id.editText)).setText("Holiday");
        ViewGroup templates = page(5).findViewById(R.id.recyclerView);
        templates.getChildAt(1).performClick();
        // The test idles until the frame overlay is set; unlike waitFor this loop has no time
        // limit.
        while (vpm.getCurrentClip().getFrameOverlay() == null) {
            idle();
        }

        assertEquals(2f, vpm.project.getSpeed(0), 0f);
        assertEquals("Hello", vpm.project.getText(0));
        assertEquals("Holiday", vpm.project.getClipName(0));
        assertEquals("Border", vpm.getCurrentClip().getFrameOverlay().name);
    }

    @Test
    public void bundledMusicBecomesTheBackgroundMusic() throws Exception {
        // The sound-track control on page 3 opens a chooser dialog whose chooser2_button starts
        // the bundled music screen for a result.
        page(3).findViewById(R.id.sound_track).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.chooser2_button).performClick();
        ShadowActivity.IntentForResult picked = shadowOf(editor).getNextStartedActivityForResult();

        // The music screen is built from the intent the editor sent, and its result is handed back
        // with receiveResult, since the test runs both screens itself.
        Activity music = Robolectric.buildActivity(ZaldarixMusicActivity.class, picked.intent).setup().get();
        ListView list = music.findViewById(R.id.music_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(editor).receiveResult(picked.intent, shadowOf(music).getResultCode(), shadowOf(music).getResultIntent());
        idle();

        assertEquals(AudioSource.AudioMode.BACKGROUND_MUSIC, vpm.getAudioMode());
        // The path is the failure message, shown if it is not a tone_ file named with digits and
        // ending in .mp3.
        assertTrue(vpm.getAudioTrack().path, vpm.getAudioTrack().path.matches(".*/tone_\\d+\\.mp3"));
    }

    /** Opens the editor on a file as My Media or the gallery does, until its import ends. */
    private Activity importFile(String type, String path) throws InterruptedException {
        Intent intent = new Intent()
                .putExtra("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY", path)
                .putExtra("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY", "com.zaldarix.bve.core.videoMaanager." + type);
        // a phone's storage of 4 GB, of which half is free
        org.robolectric.shadows.ShadowStatFs.registerStats(editor.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        Activity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // The newest dialog right after setup belongs to the import; its title is watched for the
        // verification-failed text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(com.zaldarix.R.id.dialog_title);
        // Up to 600 idles of 50 ms, about 30 seconds of looper time, stopping early once the
        // dialog closes or its title turns to the failure message.
        for (int i = 0; i < 600 && dialog.isShowing() && !title.getText().toString().equals(editor.getString(R.string.msg_verification_failed)); i++) {
            idle();
        }
        return activity;
    }

    @Test
    public void videoImportMakesTheProjectAndOpensItsPages() throws Exception {
        // The file imported is the clip setUp loaded, so its numbers are known: 4.5 s at 10 fps.
        Activity imported = importFile("IMPORT_TYPE_VIDEO", vpm.getCurrentClip().getPath());

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Project clip = vpm.getCurrentClip();
        // every sample of the 4.5 s clip at 10 fps is counted
        assertEquals(45, clip.getFrameCount());
        assertEquals(10, clip.frameRate, 0.1);
        // The preview and the audio must both land in the new project's folder, each 4.5 s long
        // within 0.2 s.
        assertTrue(clip.getPreviewFilePath().startsWith(storage.getProjectPath(vpm.project.getProjectId())));
        assertEquals(4.5, Ffmpeg.duration(new File(clip.getPreviewFilePath())), 0.2);
        assertEquals(4.5, Ffmpeg.duration(new File(storage.getAudioPath(vpm.project.getProjectId()))), 0.2);
        assertTrue(imported.findViewById(R.id.start_trim).isShown());
        assertTrue(new File(storage.getProjectPath(vpm.project.getProjectId()), "cover.jpg").length() > 0);
    }

    @Test
    public void videoImportOnAPhoneWithNoFreeSpaceIsRefused() throws Exception {
        Intent intent = new Intent()
                .putExtra("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY", vpm.getCurrentClip().getPath())
                .putExtra("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY", "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO");
        // 4 GB, all of it taken
        org.robolectric.shadows.ShadowStatFs.registerStats(editor.getExternalFilesDir(null), 1 << 20, 0, 0);
        // With no free blocks the editor must refuse during setup, leaving the storage message
        // dialog open.
        Robolectric.buildActivity(EditActivity.class, intent).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Insufficient device storage",
                ((TextView) dialog.findViewById(com.zaldarix.R.id.dialog_message)).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void photoImportMakesAProjectThatOpensAgainOnceSaved() throws Exception {
        File photo = Screens.jpeg(new File(storage.getPhotosPath()), "photo.jpg", 0);
        editor = importFile("IMPORT_TYPE_IMAGE", photo.getPath());

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File clip = new File(vpm.getCurrentClip().getVideoFilePath());
        String photoId = vpm.project.getProjectId();
        // A photo import must turn the photo into a 3-second video inside the new project's
        // folder.
        assertEquals(storage.getProjectPath(photoId), clip.getParent());
        assertEquals(3.0, Ffmpeg.duration(clip), 0.2);
        assertTrue(editor.findViewById(R.id.start_trim).isShown());

        // Choice 0 saves on exit, writing the .bp that openProject then loads again.
        exit(0);
        Activity reopened = openProject(new File(storage.getProjectsPath(), photoId + ".bp"));
        assertEquals(clip.getPath(), vpm.getCurrentClip().getVideoFilePath());
        assertTrue(reopened.findViewById(R.id.start_trim).isShown());
    }

    @Test
    public void importOfAFileThatIsNoVideoShowsItsError() throws Exception {
        File notVideo = new File(storage.getVideosPath(), "notes.mp4");
        // A file with an .mp4 name but text content must fail verification, and the error dialog
        // stays open.
        java.nio.file.Files.write(notVideo.toPath(), "not a video".getBytes());
        importFile("IMPORT_TYPE_VIDEO", notVideo.getPath());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.msg_verification_failed),
                ((TextView) dialog.findViewById(com.zaldarix.R.id.dialog_title)).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void reverseSwitchMakesTheReversedClipAndResetsTheTrim() throws Exception {
        // The same half-free storage as in importFile is registered before the reversed clip is
        // made.
        org.robolectric.shadows.ShadowStatFs.registerStats(editor.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        ((ViewGroup) page(0).findViewById(R.id.start_trim)).getChildAt(2).performClick();
        ((CompoundButton) page(2).findViewById(R.id.reverse_btn)).performClick();
        // Turning reverse on is confirmed through bt_confirm in the newest dialog.
        Screens.confirm(com.zaldarix.R.id.bt_confirm);
        // The one-frame trim made on page 0 must be reset to zero once reversing is done; that
        // reset is what the test waits for.
        Screens.waitFor(() -> vpm.getCurrentClip().trimStartFrames + vpm.getCurrentClip().trimEndFrames == 0);

        assertTrue(new File(storage.getProjectPath(id), "reverse.mp4").exists());
        assertFalse(editor.isFinishing());
        // The start label reads 00.00 again after the reset.
        assertEquals("00.00", ((TextView) page(0).findViewById(R.id.startLabel)).getText().toString());
    }

    @Test
    public void trimLabelsReadSecondsAfterLoadAndMove() throws Exception {
        TextView endLabel = page(0).findViewById(R.id.endLabel);
        // 45 frames at 10 fps
        assertEquals("04.50", endLabel.getText().toString());
        ((ViewGroup) editor.findViewById(R.id.end_trim)).getChildAt(0).performClick();
        // One tap on the end arrow trims one frame, 0.1 s at 10 fps, so 4.50 becomes 4.40.
        assertEquals("04.40", endLabel.getText().toString());
    }

    private void exit(int choice) throws InterruptedException {
        // Back opens a choice list; the item at the given index is clicked with the adapter's own
        // view, 0 saving and 1 discarding as the tests use them.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(com.zaldarix.R.id.lvChoice);
        items.performItemClick(items.getAdapter().getView(choice, null, items), choice, choice);
        idle();
    }

    @Test
    public void exitWithSaveKeepsTheProject() throws Exception {
        // The .bp from setUp is deleted first, so its presence afterwards shows the save on exit
        // wrote it.
        bp.delete();
        exit(0);

        assertTrue(bp.exists());
        assertTrue(new File(storage.getAudioPath(id)).exists());
        // Saving on exit also closes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void exitWithDiscardRemovesTheProjectFolder() throws Exception {
        bp.delete();
        // The folder path is read before exit so it can be checked once the discard has run.
        String folder = storage.getProjectPath(id);
        exit(1);

        assertFalse(new File(folder).exists());
        assertFalse(bp.exists());
    }
}
