/*
 * Edits the store's current scene: its name and five settings are shown in TextItems, and each
 * item opens a chooser dialog that writes the picked text back into that item. On OK, the name is
 * validated, the item texts are converted back into stored values in the scene's children, and the
 * scene is inserted or updated through SceneStore. Children are read and written by position (0
 * interval, 1 playback rate, 2 white balance, 3 exposure mode, 4 exposure value), so the scene
 * must have at least five. Most dialogs go through showDialog, which keeps one on screen at a
 * time. activeDialog, currentScene and originalName are shared by all of these steps.
 */
package com.zaldarix.bcc.activity;

import app.camera.ChildSetting;
import app.camera.DeviceProfile;

import callback.DialogCallback;

import app.ble.FileUtils;
import app.camera.protocol.CameraState;
import app.dialog.BaseDialog;
import app.dialog.ChoiceDialog;
import app.dialog.MessageView;
import app.dialog.CustomIntervalDialog;
import app.dialog.FrameRateDialog;
import app.dialog.MapChoiceDialog;
import app.dialog.MessageDialog;
import app.dialog.StringListDialog;
import app.dialog.TextChoiceDialog;
import app.files.SceneStore;

import base.BaseActivity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.view.TextItem;

import java.util.List;

public class ManualActivity extends BaseActivity implements View.OnClickListener {
    private TextItem nameItem;
    private TextItem wbItem;
    private TextItem intervalItem;
    private TextItem playbackRateItem;
    private TextItem exposureModeItem;
    private TextItem exposureValueItem;
    private EditText nameEdit;

    /**
     * Replaced by renameScene when another stored scene is picked, while originalName keeps the
     * name loaded in onCreate.
     */
    private DeviceProfile currentScene;
    private String originalName;

    private BaseDialog activeDialog;

    /**
     * Trailing whitespace is removed and written back into the field, so "Trip  " is saved as
     * "Trip". A name left empty after trimming is refused.
     */
    private void validateAndSave() {
        String editedName = nameEdit.getText().toString().replaceAll("\\s+$", "");
        nameEdit.setText(editedName);
        if (TextUtils.isEmpty(editedName)) {
            showMessage(getResources().getString(R.string.input_validation_name_space));
            return;
        }
        SceneStore sceneStore = new SceneStore();

        // Names equal to any of these built-in scene names are refused.
        if (editedName.equals(getResources().getString(R.string.intervalometer))
                || editedName.equals(getResources().getString(R.string.rvr))
                || editedName.equals(getResources().getString(R.string.seven_day_advenure))
                || editedName.equals(getResources().getString(R.string.marathon))
                || editedName.equals(getResources().getString(R.string.nine_hour_timelapse))
                || editedName.equals(getResources().getString(R.string.strongest_image_stabilization))
                || editedName.equals(getResources().getString(R.string.talk_to_you))
                || editedName.equals(getResources().getString(R.string.zaldarix_default))) {
            showMessage(getResources().getString(R.string.scene_name_occupied));
            return;
        }

        // The item values are copied into the scene first, so existsScene judges the edited
        // settings, not the stored ones.
        fillSceneFields(editedName);

        if (sceneStore.existsScene(currentScene)) {
            showMessage(getResources().getString(R.string.input_validation_already_in_used));
            return;
        }
        // A name already in the store that matches the one loaded here is updated silently. Any
        // other stored name needs confirmation: loading "Trip" and saving as "Beach" when "Beach"
        // exists asks to overwrite it.
        long foundId = sceneStore.getSceneIdByName(editedName);
        if (foundId != -1L) {
            if (TextUtils.equals(editedName, originalName)) {
                saveSceneWithId(foundId);
            } else {
                showOverwriteDialog(getResources().getString(R.string.scene_overwrite), foundId);
            }
            return;
        }
        // A new scene becomes the only current one: the current mark is cleared, the scene is
        // inserted and applied to CameraState, and confirming the dialog closes the screen.
        if (sceneStore.canAddScene()) {
            sceneStore.clearCurrentScene();
            sceneStore.insertScene(currentScene);
            CameraState.applyParams(currentScene);
            BaseDialog messageDialog = new MessageDialog(this,
                    getResources().getString(R.string.frame_title_note),
                    getResources().getString(R.string.message_new_scene_added),
                    false) {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.bt_confirm:
                            finish();
                            break;
                    }
                }
            };
            showDialog(messageDialog);
        } else {
            showMessage(getResources().getString(R.string.import_scene_locked));
        }
    }

    private void bindViews() {
        nameItem = (TextItem) findViewById(R.id.item_name_id);
        intervalItem = (TextItem) findViewById(R.id.item_interval_id);
        playbackRateItem = (TextItem) findViewById(R.id.item_playback_rate_id);
        wbItem = (TextItem) findViewById(R.id.item_wb_id);
        exposureModeItem = (TextItem) findViewById(R.id.item_exposure_mode_id);
        exposureValueItem = (TextItem) findViewById(R.id.item_exposure_value_id);
        nameEdit = (EditText) findViewById(R.id.edit_name_id);
    }

    /**
     * Saved scenes are locked and not favourites. White balance and exposure mode are converted
     * from their labels back into stored codes.
     */
    private void fillSceneFields(String name) {
        currentScene.setValue(name);
        currentScene.setFavorite(false);
        currentScene.setLocked(true);
        // When the conversion yields -1, the number before the first space is used, so text such
        // as "2.5 sec" is stored as "2.5".
        String intervalStr = String.valueOf(FileUtils.toIntervalValue(intervalItem.getValue(), 1));
        if (intervalStr.equals("-1")) {
            intervalStr = intervalItem.getValue().split(" ")[0];
        }
        String playbackStr = playbackRateItem.getValue();
        String wbStr = String.valueOf(FileUtils.toWbValue(wbItem.getValue()));
        String exposureModeStr = String.valueOf(FileUtils.toExposureModeValue(exposureModeItem.getValue()));
        String exposureValueStr = exposureValueItem.getValue();

        // The children list is changed in place, so the scene object carries the new values into
        // the store.
        List<ChildSetting> settings = currentScene.getChildren();
        settings.get(0).setValue(intervalStr);
        settings.get(1).setValue(playbackStr);
        settings.get(2).setValue(wbStr);
        settings.get(3).setValue(exposureModeStr);
        settings.get(4).setValue(exposureValueStr);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_id);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadScene() {
        currentScene = new SceneStore().getCurrentScene();
        // Kept so validateAndSave can tell saving under the original name apart from taking over
        // another scene's name.
        originalName = currentScene.getValue();
    }

    private void bindClickListeners() {
        nameItem.setOnClickListener(this);
        intervalItem.setOnClickListener(this);
        playbackRateItem.setOnClickListener(this);
        wbItem.setOnClickListener(this);
        exposureModeItem.setOnClickListener(this);
        exposureValueItem.setOnClickListener(this);
        findViewById(R.id.btn_ok_id).setOnClickListener(this);
    }

    private void showIntervalDialog(String current) {
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String value) {
                intervalItem.setValue(value);
            }
        };
        // Shown directly, not through showDialog, so it is not blocked by an open dialog; the soft
        // keyboard starts hidden.
        Dialog dialog = new CustomIntervalDialog(this, current, callback);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
    }

    /**
     * Confirming saves under the existing id and closes the screen; cancelling leaves everything
     * unchanged.
     */
    private void showOverwriteDialog(String message, final long foundId) {
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String content) {
                saveSceneWithId(foundId);
                finish();
            }
        };
        BaseDialog dialog = new MessageView(this, message, callback);
        showDialog(dialog);
    }

    // Only one dialog per step can be shown
    private void showDialog(BaseDialog dialog) {
        // A request made while a dialog is showing is dropped, not queued.
        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }
        activeDialog = dialog;
        activeDialog.show();
    }

    private void showExposureModeDialog(String value) {
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String content) {
                exposureModeItem.setValue(content);
            }
        };
        showDialog(new TextChoiceDialog(this, value, callback));
    }

    private void showExposureValueDialog(String currectValue) {
        // The item shows a label, and the chooser is passed the matching key.
        String value = FileUtils.toExposureValueKey(currectValue);
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String content) {
                exposureValueItem.setValue(content);
            }
        };
        showDialog(new MapChoiceDialog(this, value, callback));
    }

    private void showMessage(String content) {
        BaseDialog dialog = new MessageDialog(this,
                getResources().getString(R.string.frame_title_note), content, false);
        showDialog(dialog);
    }

    private void showPlaybackRateDialog(String value) {
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String content) {
                playbackRateItem.setValue(content);
            }
        };
        showDialog(new FrameRateDialog(this, value, callback));
    }

    /**
     * Picking a name loads that stored scene rather than just renaming the current one.
     */
    private void showNameDialog(String current) {
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String content) {
                renameScene(content);
            }
        };
        showDialog(new StringListDialog(this, current, callback));
    }

    private void showWbDialog(String wb) {
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String content) {
                wbItem.setValue(content);
            }
        };
        BaseDialog dialog = new ChoiceDialog(this, wb, callback);
        showDialog(dialog);
    }

    /**
     * With editingName false, the edit box is refilled: "Unknown" becomes "Unknown Unknown", and
     * default scene names get the default label appended. Renaming passes true so the edit box is
     * not overwritten.
     */
    private void refreshFields(boolean editingName) {
        if (currentScene == null) {
            return;
        }
        String nameLabel = currentScene.getLabel();
        String name = FileUtils.formatSceneName(currentScene.getValue());
        nameItem.setName(nameLabel);
        nameItem.setValue(name);

        if (!editingName) {
            if (!name.equals("Unknown")) {
                if (new SceneStore().isDefaultSceneName(FileUtils.toSceneKey(name))) {
                    nameEdit.setText(name + " " + getResources().getString(R.string.zaldarix_default));
                } else {
                    nameEdit.setText(name);
                }
            } else {
                nameEdit.setText("Unknown Unknown");
            }
        }
        List<ChildSetting> settings = currentScene.getChildren();
        ChildSetting intervalSetting = settings.get(0);
        ChildSetting playbackRateSetting = settings.get(1);
        ChildSetting wbSetting = settings.get(2);
        ChildSetting exposureModeSetting = settings.get(3);
        ChildSetting exposureValueSetting = settings.get(4);
        String intervalLabel = intervalSetting.getLabel();
        String intervalValue = intervalSetting.getValue();
        // Whole numbers go through formatValue; for example "5.0" becomes formatValue(5, 1).
        // Fractional values such as "2.5" fall through to the raw value plus the seconds unit, as
        // does a null result from formatValue. A non-numeric value throws here.
        float intervalFloat = Float.valueOf(intervalValue).floatValue();
        Object interval = null;
        if (intervalFloat == (int) intervalFloat) {
            interval = FileUtils.formatValue(Math.round(intervalFloat), 1);
        }
        if (interval == null) {
            interval = intervalSetting.getValue() + " " + getResources().getString(R.string.units_sec);
        }
        intervalItem.setName(intervalLabel);
        intervalItem.setValue((String) interval);

        String playbackRateLabel = playbackRateSetting.getLabel();
        String playbackRateValue = playbackRateSetting.getValue();
        playbackRateItem.setName(playbackRateLabel);
        playbackRateItem.setValue(playbackRateValue);

        String wbLabel = wbSetting.getLabel();
        // White balance and exposure mode are stored as codes and shown as labels, the reverse of
        // fillSceneFields.
        String wbValue = FileUtils.toWbLabel(wbSetting.getValue());
        wbItem.setName(wbLabel);
        wbItem.setValue(wbValue);

        String exposureModeLabel = exposureModeSetting.getLabel();
        String exposureModeValue = FileUtils.toExposureLabel(exposureModeSetting.getValue());
        exposureModeItem.setName(exposureModeLabel);
        exposureModeItem.setValue(exposureModeValue);

        String exposureValueLabel = exposureValueSetting.getLabel();
        String exposureValue = exposureValueSetting.getValue();
        exposureValueItem.setName(exposureValueLabel);
        exposureValueItem.setValue(exposureValue);
    }

    /**
     * Update path shared by saving under the original name and by confirmed overwrites; the scene
     * takes the found id and becomes the only current scene.
     */
    private void saveSceneWithId(long foundId) {
        currentScene.setId(foundId);
        SceneStore sceneStore = new SceneStore();
        sceneStore.clearCurrentScene();
        sceneStore.updateScene(currentScene);
        BaseDialog messageDialog = new MessageDialog(this,
                getResources().getString(R.string.frame_title_note),
                getResources().getString(R.string.message_new_scene_added),
                false) {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_confirm:
                        finish();
                        break;
                }
            }
        };
        showDialog(messageDialog);
    }

    private void renameScene(String content) {
        // An empty key means the text has no scene key, so the text itself is used as the name.
        String key = FileUtils.toSceneKey(content);
        if (key.equals("")) {
            key = content;
        }
        // getSceneByName's result becomes currentScene; refreshFields returns early if it is null.
        currentScene = new SceneStore().getSceneByName(key);

        refreshFields(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok_id:
                validateAndSave();
                break;
            case R.id.item_interval_id:
                showIntervalDialog(intervalItem.getValue());
                break;
            case R.id.item_playback_rate_id:
                showPlaybackRateDialog(playbackRateItem.getValue());
                break;
            case R.id.item_wb_id:
                showWbDialog(wbItem.getValue());
                break;
            case R.id.item_exposure_mode_id:
                showExposureModeDialog(exposureModeItem.getValue());
                break;
            case R.id.item_exposure_value_id:
                showExposureValueDialog(exposureValueItem.getValue());
                break;
            case R.id.item_name_id:
                showNameDialog(nameItem.getValue());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_activity);
        setupToolbar();
        bindViews();
        bindClickListeners();
        // Views must be bound before the scene is loaded and shown, because refreshFields writes
        // into them.
        loadScene();
        refreshFields(false);
    }
}
