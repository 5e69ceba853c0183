/*
 * Exercises the scene screens: the list of built-in scenes, creating a scene with its name checks,
 * exporting scenes as JSON files through a share intent, and importing a scene file twice. Scenes
 * live in the app's database through SceneStore, and closeDatabase runs before each test. Most
 * checks read the store or the shared CameraState right after the click; only the export polls,
 * idling the main looper, until its share intent is started.
 */
package com.zaldarix.bcc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.camera.ChildSetting;
import app.camera.DeviceProfile;
import app.camera.protocol.CameraState;
import app.db.DatabaseHelper;
import com.zaldarix.application;
import app.files.SceneStore;
import app.media.StorageManager;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    @Before
    public void closeDatabase() {
        // The app keeps one open database for the process, whatever test filled it; each test
        // starts on a new one.
        DatabaseHelper.getInstance(application.getContext()).close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with NullPointerException if there is no dialog yet or the newest one has no
     * dialog_message view.
     */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /**
     * Builds a scene with five settings in a fixed order, the given interval first, then playback
     * rate 24, wb 1, exposure mode 1 and exposure value -1, stores it and returns what insertScene
     * returns.
     */
    private static DeviceProfile userScene(String name, String interval) {
        List<ChildSetting> settings = new ArrayList<>();
        settings.add(new ChildSetting("capture_interval", "", interval));
        settings.add(new ChildSetting("playback_rate", "", "24"));
        settings.add(new ChildSetting("wb", "", "1"));
        settings.add(new ChildSetting("exposure_mode", "", "1"));
        settings.add(new ChildSetting("exposure_value", "", "-1"));
        DeviceProfile scene = new DeviceProfile();
        scene.setValue(name);
        scene.setTags(settings);
        return new SceneStore().insertScene(scene);
    }

    @Test
    public void listShowsTheDefaultScenesAndSelectingOneMakesItCurrent() {
        Activity activity = Robolectric.buildActivity(ScenesActivity.class).setup().get();
        idle();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // Seven groups come from the built-in scenes alone, since each test starts on a new
        // database.
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());

        View travel = list.getExpandableListAdapter().getGroupView(1, false, null, list);
        assertEquals("Travel", ((TextView) travel.findViewById(R.id.title_group)).getText().toString());
        // The group view was made outside the list, so its title view is clicked directly rather
        // than going through the list's own click handling.
        travel.findViewById(R.id.title_group).performClick();

        assertEquals("Travel", new SceneStore().getCurrentScene().getName());
        // Selecting Travel also writes its capture interval, 5, into CameraState.
        assertEquals(5f, CameraState.getCaptureInterval(), 0f);
    }

    @Test
    public void editingASceneSavesItAndRefusesAnEmptyOrBuiltInName() {
        Activity activity = Robolectric.buildActivity(ManualActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.edit_name_id);

        // A name of only spaces is refused with one message and a built-in scene's name with
        // another; each error dialog is confirmed before the next try.
        name.setText("  ");
        activity.findViewById(R.id.btn_ok_id).performClick();
        assertEquals(activity.getString(R.string.input_validation_name_space), latestMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();

        name.setText(activity.getString(R.string.marathon));
        activity.findViewById(R.id.btn_ok_id).performClick();
        assertEquals(activity.getString(R.string.scene_name_occupied), latestMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();

        activity.findViewById(R.id.item_playback_rate_id).performClick();
        Dialog rates = ShadowDialog.getLatestDialog();
        ((RadioGroup) rates.findViewById(R.id.single_option_group)).getChildAt(3).performClick();
        rates.findViewById(R.id.single_submit).performClick();
        name.setText("Hike");
        activity.findViewById(R.id.btn_ok_id).performClick();

        assertEquals(activity.getString(R.string.message_new_scene_added), latestMessage());
        DeviceProfile saved = new SceneStore().getCurrentScene();
        assertEquals("Hike", saved.getName());
        assertEquals("20", ((ChildSetting) saved.getSettings().get(1)).getValue());
        assertEquals(20, CameraState.getExposureMode());
    }

    @Test
    public void exportingTwoScenesWritesTwoJsonFilesAndSharesThem() throws Exception {
        // The two user scenes come after the seven built-in ones, so in the choose list they sit
        // at positions 7 and 8.
        userScene("Hike", "3");
        userScene("Ride", "7");
        ActivityController<ScenesActivity> controller = Robolectric.buildActivity(ScenesActivity.class).setup();
        Activity activity = controller.get();
        activity.findViewById(R.id.scenes_choose_id).performClick();
        idle();
        ListView list = activity.findViewById(R.id.listView);
        list.getAdapter().getView(7, null, list).performClick();
        list.getAdapter().getView(8, null, list).performClick();
        activity.findViewById(R.id.button2).performClick();

        // The share intent is not started at once, so the test polls for up to 30 seconds, idling
        // the main looper each round, until the activity has started it.
        Intent share = null;
        long end = System.currentTimeMillis() + 30000;
        while (share == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // files.get(1) is expected to be Ride's file, the second scene both inserted and picked;
        // its zaldarix.data object must hold Ride's name and interval "7".
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath())))
                .getJSONObject("zaldarix").getJSONObject("data");
        assertEquals("Ride", data.getString("sceneName"));
        assertEquals("7", data.getString("captureInterval"));
    }

    @Test
    public void importingASceneAddsItThenUpdatesIt() throws Exception {
        // The file goes into the scene folder StorageManager reports, and the test deletes it at
        // the end.
        File file = new File(StorageManager.getInstance().getScenePath(), "Dune.json");
        // The template leaves capture interval, white balance and exposure mode open, so the same
        // file can be written again with a new interval.
        String json = "{\"zaldarix\":{\"version\":\"0.9\",\"data\":{\"sceneName\":\"Dune\",\"captureInterval\":\"%s\","
                + "\"playbackRate\":\"15\",\"wb\":\"%s\",\"exposureMode\":\"%s\",\"exposureValue\":\"+1\"}}}";
        // White balance and exposure mode go into the file as the labels FileUtils makes from
        // codes "1" and "2", and the import must turn them back into those codes.
        String wbName = app.ble.FileUtils.toWbLabel("1");
        String modeName = app.ble.FileUtils.toExposureLabel("2");
        FileWriter writer = new FileWriter(file);
        writer.write(String.format(json, "4", wbName, modeName));
        writer.close();

        Activity activity = Robolectric.buildActivity(ImportSceneActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // The import happens during setup, since the status text is checked without any wait.
        assertEquals(activity.getString(R.string.import_scene_successful),
                ((TextView) activity.findViewById(R.id.status_text_id)).getText().toString());
        long id = new SceneStore().getSceneIdByName("Dune");
        assertNotEquals(-1L, id);
        DeviceProfile scene = new SceneStore().getSceneByName("Dune");
        // Settings are read by position: 0 is the interval, 2 white balance and 3 exposure mode,
        // the same order userScene builds.
        assertEquals("4", ((ChildSetting) scene.getSettings().get(0)).getValue());
        assertEquals("1", ((ChildSetting) scene.getSettings().get(2)).getValue());
        assertEquals("2", ((ChildSetting) scene.getSettings().get(3)).getValue());

        writer = new FileWriter(file);
        writer.write(String.format(json, "9", wbName, modeName));
        writer.close();
        // Importing a file whose scene name already exists must keep the same id and replace the
        // interval with "9", not add a second Dune.
        Robolectric.buildActivity(ImportSceneActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        assertEquals(id, new SceneStore().getSceneIdByName("Dune"));
        assertEquals("9", ((ChildSetting) new SceneStore().getSceneByName("Dune").getSettings().get(0)).getValue());
        assertTrue(file.delete());
    }
}
