/*
 * Tests the drafts screen against one project saved the way the editor saves an imported video.
 * Before each test the shared VideoProjectManager and StorageManager build it: a video in the
 * videos folder, a new project id and folder, a cover jpeg set on the clip, then saveProject
 * writes the .bp file whose path the tests keep. The tests check that the .bp reads back with the
 * same id, name, clip path and a thumbnail, that the draft list shows one item with its cover and
 * opens the editor on the .bp, and that deleting a selected draft removes the .bp and the folder.
 */
package com.zaldarix.bve.draft;

import static com.zaldarix.bve.Screens.click;
import static com.zaldarix.bve.Screens.confirm;
import static com.zaldarix.bve.Screens.jpeg;
import static com.zaldarix.bve.Screens.mp4;
import static com.zaldarix.bve.Screens.tagged;
import static com.zaldarix.bve.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.media.StorageManager;
import app.media.VideoProjectManager;
import app.project.AudioSource;
import app.project.MediaFileUtils;

import com.zaldarix.bve.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraftActivityTest {
    /**
     * Both managers are singletons, so state set here outlives the test and is reset in
     * saveProject before use.
     */
    private final StorageManager storage = StorageManager.getInstance();
    private final VideoProjectManager vpm = VideoProjectManager.getInstance();
    private File bp;
    private File folder;

    /** A project as the editor leaves it after importing a video: its folder with the cover, and the saved .bp. */
    @Before
    public void saveProject() throws Exception {
        testing.EmptyMediaStore.install();
        File video = mp4(new File(storage.getVideosPath()), "video.mp4", System.currentTimeMillis());
        // Cleared first so no clip from an earlier test stays in the project before this video is
        // loaded.
        vpm.project.clear();
        vpm.loadClip(video.getPath(), 0);
        String id = storage.nextProjectName();
        vpm.project.setProjectId(id);
        vpm.project.setName("video");
        storage.createProjectFolder(id);
        folder = new File(storage.getProjectPath(id));
        File cover = jpeg(folder, "cover.jpg", System.currentTimeMillis());
        vpm.getCurrentClip().setCoverPath(cover.getPath());
        // saveProject must report success; the .bp it writes is named after the project id in the
        // projects folder.
        assertTrue(vpm.saveProject());
        bp = new File(storage.getProjectsPath(), id + ".bp");
    }

    @Test
    public void savedProjectReadsBackAsWritten() throws Exception {
        // Reading the file back with MediaFileUtils checks the saved form itself, not the
        // manager's memory.
        AudioSource read = MediaFileUtils.readProject(bp.getPath());
        assertEquals(vpm.project.getProjectId(), read.getProjectId());
        assertEquals("video", read.getName());
        assertEquals(vpm.getCurrentClip().getPath(), read.getClip(0).getPath());
        assertNotNull(read.getThumbnail(0));
    }

    @Test
    public void draftShowsItsCoverAndOpensTheEditor() throws Exception {
        DraftActivity activity = Robolectric.buildActivity(DraftActivity.class).setup().get();
        // waitFor runs the main looper until the one saved draft is shown as a view tagged with an
        // Integer, which is how the tests find draft items.
        waitFor(() -> tagged(activity.findViewById(R.id.draft_container), Integer.class).size() == 1);
        View item = tagged(activity.findViewById(R.id.draft_container), Integer.class).get(0);
        ImageView cover = item.findViewById(R.id.ivThumbnail);
        assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());

        item.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zaldarix.bve.edit.EditActivity", intent.getComponent().getClassName());
        // The editor must get the .bp's absolute path and the project import type; the extra keys
        // must match the app's keys character for character.
        assertEquals(bp.getAbsolutePath(), intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY"));
        assertEquals("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_PROJECT",
                intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY"));
    }

    @Test
    public void deletingADraftRemovesItsFiles() throws Exception {
        DraftActivity activity = Robolectric.buildActivity(DraftActivity.class).setup().get();
        waitFor(() -> tagged(activity.findViewById(R.id.draft_container), Integer.class).size() == 1);
        // In select mode the delete button stays disabled until a draft is tapped, and that tap
        // selects the draft instead of opening the editor, which the null check at the end
        // confirms.
        click(activity, R.id.select_button);
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        tagged(activity.findViewById(R.id.draft_container), Integer.class).get(0).performClick();
        assertTrue(activity.findViewById(R.id.button).isEnabled());
        click(activity, R.id.button);
        // The delete only goes ahead once the newest dialog's bt_confirm view is tapped.
        confirm(R.id.bt_confirm);

        assertFalse(bp.exists());
        // Both the .bp and the project folder holding the cover must be gone, and the list left
        // empty.
        assertFalse(folder.exists());
        assertTrue(tagged(activity.findViewById(R.id.draft_container), Integer.class).isEmpty());
        org.junit.Assert.assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
