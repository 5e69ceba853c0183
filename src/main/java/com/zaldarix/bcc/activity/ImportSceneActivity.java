/*
 * Imports one scene from a JSON file whose path comes from the data URI of the launching intent.
 * onCreate binds the status text first, then reads the file, checks the "zaldarix" wrapper and
 * version, and turns the "data" object into a DeviceProfile with five child settings. SceneStore
 * then updates the existing scene of the same name, inserts a new one if there is room, or reports
 * the store as locked. Every outcome is shown only in statusText, so the view must be bound before
 * parsing starts.
 */
package com.zaldarix.bcc.activity;

import app.camera.ChildSetting;
import app.camera.DeviceProfile;

import app.ble.FileUtils;
import app.files.SceneStore;

import base.BaseActivity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImportSceneActivity extends BaseActivity implements View.OnClickListener {
    private TextView statusText;

    /**
     * getSceneIdByName returns -1 when no scene has that name. A match, say id 7, gives the
     * imported scene that id and overwrites its basic fields instead of adding a duplicate.
     */
    private void checkAndSaveScene(DeviceProfile scene) {
        SceneStore sceneStore = new SceneStore();
        long sceneId = sceneStore.getSceneIdByName(scene.getValue());
        if (sceneId != -1L) {
            scene.setId(sceneId);
            saveScene(scene);
        } else if (sceneStore.canAddScene()) {
            // The id on the returned profile is -1 when the insert failed.
            long savedId = sceneStore.insertScene(scene).getId();
            if (savedId == -1L) {
                statusText.setText(R.string.import_scene_failed);
            } else {
                statusText.setText(R.string.import_scene_successful);
            }
        } else {
            // The store has no room for another scene, so failure and the locked reason are shown
            // on two lines.
            String text = getResources().getString(R.string.import_scene_failed)
                    + "\n"
                    + getResources().getString(R.string.import_scene_locked);
            statusText.setText(text);
        }
    }

    private void bindViews() {
        statusText = (TextView) findViewById(R.id.status_text_id);
    }

    /**
     * The file must hold a "zaldarix" object; only version "0.9" is imported. Any other version
     * leaves the status text unchanged, and parse errors show failure.
     */
    private void parseSceneFromIntent() {
        // Requires the intent to carry a data URI with a file path. If reading fails, the text is
        // partial or empty and the JSON parse below fails as well.
        String content = readFileText(getIntent().getData().getPath());
        try {
            JSONObject jsonObject = new JSONObject(content).getJSONObject("zaldarix");
            String version = jsonObject.getString("version");
            if (TextUtils.equals("0.9", version)) {
                parseSceneJson(jsonObject.getJSONObject("data"));
            }
        } catch (Exception e) {
            statusText.setText(R.string.import_scene_failed);
        }
    }

    /**
     * Imported scenes are stored as not default, not current and not unknown. The five child
     * settings are added in this fixed order, which other code reads by index.
     */
    private void parseSceneJson(JSONObject data) {
        try {
            String sceneName = data.getString("sceneName");
            DeviceProfile scene = new DeviceProfile();
            scene.setValue(sceneName);
            scene.setFavorite(false);
            scene.setLocked(false);
            scene.setVisible(false);

            String captureInterval = data.getString("captureInterval");
            String playbackRate = data.getString("playbackRate");
            // White balance and exposure mode are stored as the codes FileUtils maps the file's
            // text to. Interval, playback rate and exposure value are stored exactly as written in
            // the file.
            String wb = String.valueOf(FileUtils.toWbValue(data.getString("wb")));
            String exposureMode = String.valueOf(FileUtils.toExposureModeValue(data.getString("exposureMode")));
            String exposureValue = data.getString("exposureValue");

            List<ChildSetting> settings = new ArrayList<>();
            settings.add(new ChildSetting("capture_interval", "", captureInterval));
            settings.add(new ChildSetting("playback_rate", "", playbackRate));
            settings.add(new ChildSetting("wb", "", wb));
            settings.add(new ChildSetting("exposure_mode", "", exposureMode));
            settings.add(new ChildSetting("exposure_value", "", exposureValue));
            scene.setTags(settings);
            checkAndSaveScene(scene);
        } catch (Exception e) {
            statusText.setText(R.string.import_scene_failed);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_id);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Each line is appended with '\n', so non-empty output always ends in a newline. On an
     * IOException the text read so far is returned.
     */
    private String readFileText(String path) {
        File file = new File(path);
        StringBuilder text = new StringBuilder();
        try {

            BufferedReader br = new BufferedReader(new FileReader(file));

            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            br.close();
        } catch (IOException e) {
            statusText.setText(R.string.import_scene_failed);
        }

        return text.toString();
    }

    private void bindCancelButton() {
        findViewById(R.id.btn_cancel_id).setOnClickListener(this);
    }

    /**
     * Used when a scene of the same name already exists; the id has already been copied onto the
     * profile.
     */
    private void saveScene(DeviceProfile scene) {
        new SceneStore().updateSceneBasic(scene);
        statusText.setText(R.string.import_scene_successful);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel_id:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_scene_activity);
        setupToolbar();
        bindViews();
        bindCancelButton();
        // Runs last because it writes to statusText, which bindViews sets.
        parseSceneFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
