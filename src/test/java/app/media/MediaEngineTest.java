/*
 * Runs VideoProjectManager's audio import and reverse jobs on clips made by the Ffmpeg test
 * helper, then reads the outputs back with that helper to check codec, duration and frame order.
 * Both managers are process singletons, so each test rebuilds the project before its job.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Ffmpeg;

/** The engine's jobs as VideoProjectManager runs them: audio through ffmpeg, video through the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaEngineTest {
    private final VideoProjectManager vpm = VideoProjectManager.getInstance();
    private final StorageManager storage = StorageManager.getInstance();
    private Exception error;
    private Project ready;
    private final VideoProjectManager.ProjectListener listener = new VideoProjectManager.ProjectListener() {
        @Override
        public void onProjectReady(VideoProjectManager vm, Project clip) {
            ready = clip;
        }

        @Override
        public void onProjectError(Exception e) {
            error = e;
        }
    };
    private File source;

    @Before
    public void setUp() throws Exception {
        source = Ffmpeg.video(new File(storage.getTempPath()), "clip.mp4", 4.5);
    }

    /**
     * Clears the singleton's project and loads the source clip, then takes a fresh project name,
     * sets it as the id and creates its folder; the path getters used afterwards are keyed by this
     * id.
     */
    private String newProject() throws Exception {
        vpm.project.clear();
        vpm.loadClip(source.getPath(), 0);
        String id = storage.nextProjectName();
        vpm.project.setProjectId(id);
        storage.createProjectFolder(id);
        vpm.markRunning();
        return id;
    }

    @Test
    public void importsAudioIntoTheProjectMp3() throws Exception {
        String id = newProject();
        File mp3 = new File(storage.getAudioPath(id));

        assertTrue(vpm.mixAudio(source.getPath(), mp3.getPath(), 2, 1, null));

        assertEquals("mp3", Ffmpeg.codecs(mp3));
        // The mp3 matches the 4.5 s source within 0.1 s, and the current clip now points at it.
        assertEquals(4.5, Ffmpeg.duration(mp3), 0.1);
        assertEquals(mp3.getPath(), vpm.getCurrentClip().getAudioFilePath());

        File spaced = Ffmpeg.video(new File(storage.getTempPath()), "my clip.mp4", 3.0);
        // A source name containing a space must still work, and the 3 s result replaces the
        // earlier 4.5 s file at the same path.
        assertTrue(vpm.mixAudio(spaced.getPath(), mp3.getPath(), 2, 1, null));
        assertEquals(3.0, Ffmpeg.duration(mp3), 0.1);
    }

    @Test
    public void reverseWritesTheClipBackwardsWithAllItsFrames() throws Exception {
        // 3 s in segments of 2 s leaves a tail of one second, which is reversed too
        source = Ffmpeg.video(new File(storage.getTempPath()), "clip.mp4", 3.0);
        // The 3 s clip has to replace the setUp one before newProject loads it.
        String id = newProject();

        vpm.reverseVideo(source.getPath(), listener, null);
        // Idling the main looper runs anything the job posted there before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        File reverse = new File(storage.getProjectPath(id), "reverse.mp4");
        List<byte[]> original = Ffmpeg.frames(source);
        List<byte[]> reversed = Ffmpeg.frames(reverse);
        assertEquals(original.size(), reversed.size());
        // The first reversed frame must match the last original index and the last reversed frame
        // index 0.
        assertEquals(original.size() - 1, Ffmpeg.nearest(original, reversed.get(0)));
        assertEquals(0, Ffmpeg.nearest(original, reversed.get(reversed.size() - 1)));
        assertEquals(reverse.getPath(), vpm.getCurrentClip().getReverseFilePath());
        assertEquals(reversed.size(), Ffmpeg.frames(new File(vpm.getCurrentClip().getReversePreviewFilePath())).size());
        assertNull(error);
    }
}
