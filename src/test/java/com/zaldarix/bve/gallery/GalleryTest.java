/*
 * Tests the gallery screens against media written before each test: one photo, one video, and an
 * empty ZaldarixProject0.bp with a cover in a folder of the same name. The menu must count one
 * project and two library files. The project list opens that project in the editor and deletes it
 * with its folder, the new-project screen hands a chosen or externally picked video to the editor,
 * and the library plays the photo, imports it and deletes the selected video. Rows appear as each
 * list loads, so taps first wait for the row to exist.
 */
package com.zaldarix.bve.gallery;

import static com.zaldarix.bve.Screens.click;
import static com.zaldarix.bve.Screens.confirm;
import static com.zaldarix.bve.Screens.jpeg;
import static com.zaldarix.bve.Screens.mp4;
import static com.zaldarix.bve.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.StorageManager;

import com.zaldarix.bve.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Extra keys for the file path and the import type, spelled as the app spells them.
     */
    private static final String FP = "com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY";
    private static final String IT = "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY";
    private final StorageManager storage = StorageManager.getInstance();
    private File photo;
    private File video;
    private File project;

    @Before
    public void setUp() throws Exception {
        testing.EmptyMediaStore.install();
        // Screens of earlier tests are never destroyed, so nothing released the shared mode.
        com.zaldarix.helper.layout.GalleryContainer.editMode = false;
        long now = System.currentTimeMillis();
        photo = jpeg(new File(storage.getPhotosPath()), "photo.jpg", now);
        video = mp4(new File(storage.getVideosPath()), "video.mp4", now);
        // An empty .bp is enough here, since the tests below only open it by path and delete it.
        project = new File(storage.getProjectsPath(), "ZaldarixProject0.bp");
        project.createNewFile();
        jpeg(new File(storage.getProjectsPath(), "ZaldarixProject0"), "cover.jpg", now);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.gallery_list);
    }

    private static void tap(Activity activity, int row) throws InterruptedException {
        // The row is waited for before it is clicked, because the list fills after setup.
        waitFor(() -> list(activity).getChildCount() > row);
        list(activity).getChildAt(row).performClick();
        // With a condition already true, waitFor just idles the main looper once, letting the
        // tap's effects run.
        waitFor(() -> true);
    }

    @Test
    public void menuShowsProjectAndFileCounts() {
        GalleryMenuActivity menu = Robolectric.buildActivity(GalleryMenuActivity.class).setup().get();
        ViewGroup projects = menu.findViewById(R.id.project_menu_button);
        ViewGroup library = menu.findViewById(R.id.library_menu_button);
        // Child 1 of each menu button is its count: one project, and the photo and the video in
        // the library.
        assertEquals("1", ((TextView) projects.getChildAt(1)).getText().toString());
        assertEquals("2", ((TextView) library.getChildAt(1)).getText().toString());

        click(menu, R.id.library_menu_button);
        assertEquals(GalleryLibraryActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void projectListOpensAndDeletesProjects() throws Exception {
        GalleryProjectActivity activity = Robolectric.buildActivity(GalleryProjectActivity.class).setup().get();
        // Outside select mode, tapping the only project opens the editor on its .bp.
        tap(activity, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zaldarix.bve.edit.EditActivity", editor.getComponent().getClassName());
        assertEquals(project.getAbsolutePath(), editor.getStringExtra(FP));
        assertEquals("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_PROJECT", editor.getStringExtra(IT));

        // In select mode the same tap selects the project instead, and the delete goes ahead only
        // after bt_confirm.
        click(activity, R.id.select_mode);
        tap(activity, 0);
        click(activity, R.id.delete_button);
        confirm(R.id.bt_confirm);
        waitFor(() -> list(activity).getChildCount() == 0);
        assertFalse(project.exists());
        // The project's folder, holding its cover, must go with the .bp.
        assertFalse(new File(storage.getProjectsPath(), "ZaldarixProject0").exists());
        assertEquals(0, list(activity).getChildCount());
    }

    @Test
    public void newProjectOpensTheEditorWithThePickedMedia() throws Exception {
        Intent start = new Intent().putExtra("is_list", true);
        GalleryNewProjectActivity activity = Robolectric.buildActivity(GalleryNewProjectActivity.class, start).setup().get();
        // Confirm stays disabled until something is chosen; row 1 is the video, as the extras
        // checked below show.
        assertFalse(activity.findViewById(R.id.confirm_button).isEnabled());
        tap(activity, 1);
        click(activity, R.id.confirm_button);
        // An alert asks before the editor opens; its positive button accepts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(video.getAbsolutePath(), editor.getStringExtra(FP));
        assertEquals("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO", editor.getStringExtra(IT));
        // After sending the video on, the new-project screen finishes itself.
        assertTrue(activity.isFinishing());

        // A second screen covers the import path: it starts an ACTION_PICK, and the video's file
        // URI comes back through receiveResult.
        GalleryNewProjectActivity again = Robolectric.buildActivity(GalleryNewProjectActivity.class, start).setup().get();
        click(again, R.id.bring_import_view);
        Intent pick = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // The pick result turns straight into an editor intent carrying the video's path.
        Intent picked = shadowOf(again).getNextStartedActivity();
        assertEquals(video.getAbsolutePath(), picked.getStringExtra(FP));
        assertEquals("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO", picked.getStringExtra(IT));
    }

    @Test
    public void libraryDeletesASelectedFileAndPlaysAPhoto() throws Exception {
        GalleryLibraryActivity activity = Robolectric.buildActivity(GalleryLibraryActivity.class).setup().get();
        // Row 0 of the library is the photo; tapping it starts playback with the path under
        // FILE_PATH_KEY.
        tap(activity, 0);
        Intent playback = shadowOf(activity).getNextStartedActivity();
        assertEquals(photo.getAbsolutePath(), playback.getStringExtra("FILE_PATH_KEY"));
        GalleryPlaybackActivity screen = Robolectric.buildActivity(GalleryPlaybackActivity.class, playback).setup().get();
        ImageView photoView = screen.findViewById(R.id.photo_view);
        assertEquals(View.VISIBLE, photoView.getVisibility());
        assertNotNull(((BitmapDrawable) photoView.getDrawable()).getBitmap());
        // Confirm on the playback screen, once the alert is accepted, sends the shown photo to the
        // editor as an image import.
        click(screen, R.id.confirm_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(photo.getAbsolutePath(), editor.getStringExtra(FP));
        assertEquals("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_IMAGE", editor.getStringExtra(IT));

        // Select mode, then row 1, the video; reload_button is the control that deletes the
        // selection on this screen.
        click(activity, R.id.select_button);
        tap(activity, 1);
        assertTrue(activity.findViewById(R.id.reload_button).isEnabled());
        click(activity, R.id.reload_button);
        confirm(R.id.bt_confirm);
        // Waits until the video file is gone and only one row, the photo, is left.
        waitFor(() -> !video.exists() && list(activity).getChildCount() == 1);
        assertFalse(video.exists());
        assertTrue(photo.exists());
        assertEquals(1, list(activity).getChildCount());
    }
}
