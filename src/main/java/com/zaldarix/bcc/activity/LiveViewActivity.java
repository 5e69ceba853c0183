/*
 * Runs the camera live-view screen. In onResume it binds to BluetoothLeService, wraps the service
 * in a BleCommander, and then reacts to the command results and raw-frame events that come back
 * through the CommandListener callbacks. Each frame-ready broadcast starts a FrameRenderTask,
 * which asks for the next frame index and draws any bitmaps queued in CameraLink onto frameView. A
 * polling thread sends status queries every five seconds while preview is enabled, and most
 * command results end in refreshUi, which rebuilds the screen from CameraState. The ViewState
 * flags, selectedMode and colorIndex are shared by the UI thread, the worker threads and these
 * callbacks, and state.mode chooses which sync runs when the service connects again after a
 * settings screen.
 */
package com.zaldarix.bcc.activity;

import app.dialog.MessageDialog;

import base.BaseActivity;
import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.ble.FileUtils;
import bluetooth.BleCallback;
import callback.DialogCallback;
import app.camera.protocol.CameraState;
import app.camera.protocol.CommandDispatcher;
import app.camera.protocol.SceneResources;
import app.camera.CameraClient;
import app.dialog.LoadingDialog;
import app.files.SceneStore;
import theme.ThemeColors;
import app.camera.HexUtils;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;
import com.zaldarix.bcc.view.BottomButton;

/**
 * Acts as the click listener for every bottom-bar button and mode label, and as the
 * CommandListener that the BleCommander built in onServiceConnected reports to. Each of those
 * callbacks moves its work onto the UI thread with runOnUiThread before it touches any view.
 */
@SuppressWarnings("FieldCanBeLocal")
public class LiveViewActivity
extends BaseActivity
implements
View.OnClickListener,
CommandListener {

    /**
     * Set in onCreate so that finishInstance can close the screen from outside. Only
     * finishInstance clears it; onDestroy does not.
     */
    private static LiveViewActivity instance = null;
    /**
     * A single ViewState whose flags are read and written by the UI thread, the polling thread,
     * the frame tasks and the service callbacks.
     */
    private ViewState state = new ViewState();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. goToSearchingCamera checks
     * it for null before disconnecting.
     */
    private BluetoothLeService bluetoothService;
    /**
     * Replaced by a new BleCommander on each service connection. It stays null until the first
     * connection, so it must not be used earlier.
     */
    private BleCommander controller;
    private PopupWindow popupWindow;
    private LoadingDialog progressDialog;
    private View popupView;

    /**
     * Current capture mode. The click handlers map the movie label to 1, the photo label to 3 and
     * the time-lapse label to 5. Because it starts at 1, an early selectMode(1) is a no-op.
     */
    private int selectedMode = 1;
    /**
     * Holds the status-polling thread so that stopFrameThread can interrupt it and drop the
     * reference.
     */
    private Thread frameThread = null;
    private long lastTime = 0;
    /**
     * Set to true by FrameRenderTask once a frame has been handled. FrameQueryTask waits on it and
     * resets it to false when it exits.
     */
    private boolean frameReady = false;
    /**
     * Created while the activity is being constructed, so frameTick runs on that same main-thread
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * Set to true by frameTick after frameIntervalMs. FrameQueryTask reads it to decide that no
     * frame came in time, and cancelFrameTick clears it.
     */
    private boolean frameRequested = false;
    /**
     * Delay in milliseconds before FrameQueryTask sends a frame request on its own when no frame
     * has arrived.
     */
    private final int frameIntervalMs = 2000;
    private String[] pendingValues;

    /**
     * Rebuilds the status icons, overlay, gallery state, battery, storage text and mode from
     * CameraState. It then either locks into a capture mode or resumes preview, depending on the
     * process state. It is called from onResume, from command results and from restartLiveView.
     */
    private void refreshUi() {
        // A frame count of 0 dims the Bluetooth icon to alpha 70 and 1 shows it at full alpha. Any
        // other count leaves the previous alpha unchanged.
        switch (CameraState.getFrameCount()) {
            case 0:
                bluetoothIcon.setImageAlpha(70);
                break;

            case 1:
                bluetoothIcon.setImageAlpha(255);
                break;
        }

        // The return value is ignored. What drives the next check is the static
        // StatusReport.wifiConnectionStatus field.
        CameraState.getStatusReport();
        // A WiFi status of 0 marks the camera as not ready, stops frame requests and clears the
        // last drawn frame, so a stale image is not left on screen.
        if (CameraState.StatusReport.wifiConnectionStatus == 0) {
            CameraState.ready = false;
            state.streaming = false;
            frameView.setBackgroundDrawable(null);
        }

        // The overlay is shown only when the camera is not ready and hideLiveUi has not locked the
        // UI. A battery level of 45 or more picks the no-WiFi overlay (code 0); anything lower
        // picks low battery (code 1). For example, level 44 shows the low-battery overlay.
        if (!CameraState.ready && !state.uiLocked) {
            overlayLayout.setVisibility(View.VISIBLE);
            int batteryLevel = CameraState.getBatteryLevel();
            if (batteryLevel >= 45) {
                updateOverlay(0);
            }
            else {
                updateOverlay(1);
            }

            // UI disable media_gallery
            recordingIcon.setImageAlpha(70);
            setGalleryEnabled(false);
        }
        else {
            overlayLayout.setVisibility(View.GONE);

            // UI enable media_gallery
            if (CameraState.ready) {
                recordingIcon.setImageAlpha(255);
            }
            setGalleryEnabled(true);
        }

        updateBatteryLevel();
        updateStorageText();

        // This local int shadows the state field, which is why the next lines write this.state.
        int state = CameraState.getProcessState();
        switch (state) {
            // Process states 1, 5 and 6 stop streaming and hand over to startMode. That selects
            // movie (1) or time-lapse (5 and 6), locks the UI and shows the placeholder. State 0
            // resumes preview through restartLiveView, and any other value leaves the screen
            // unchanged.
            case 1:
            case 5:
            case 6:
                this.state.streaming = false;
                startMode(state);
                break;

            case 0:
                restartLiveView();
                break;
        }
    }

    /**
     * Does nothing when no instance is registered. Otherwise it finishes the screen and clears the
     * reference, so a second call is a no-op.
     */
    public static void finishInstance() {
        if (instance == null) {
            return;
        }

        instance.finish();
        instance = null;
    }

    /**
     * Clears SearchingCameraActivity's reconnect flag, where goToSearchingCamera sets it, and then
     * finishes without starting another screen.
     */
    private void leaveActivity() {
        SearchingCameraActivity.setReconnect(false);
        finish();
    }

    private void goToSearchingCamera() {
        // The service, if bound, is disconnected before the search screen starts and this activity finishes.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
        }
        // The static reconnect flag is set before startActivity, so it is already in place when
        // the search screen is created.
        SearchingCameraActivity.setReconnect(true);
        startActivity(new Intent().setClass(this, SearchingCameraActivity.class));
        finish();
    }

    /**
     * Enabling takes effect only when CameraState.ready is true. A request to enable while not
     * ready returns without touching the button, so it keeps its disabled look. Disabling always
     * applies.
     */
    private void setGalleryEnabled(boolean enable) {
        if (enable) {
            if (CameraState.ready == true) {
                galleryButton.setEnabled(true);
                galleryButton.setTextColor(ThemeColors.getColor(this, R.color.live_view_text_enabled));
                galleryButton.setIcon(R.drawable.ic_live_gallery_on);
            }
            return;
        }

        galleryButton.setEnabled(false);
        galleryButton.setTextColor(ThemeColors.getColorStateList(this, R.color.live_view_text_disabled));
        galleryButton.setIcon(R.drawable.ic_live_gallery_off);
    }

    /**
     * #Describe: Enable or disable 3 mode text/label button
     * #Input:
     *   - clickable : true = enable, false = disable
     */
    private void setModeLabelsClickable(boolean clickable) {
        // Tapping the labels is blocked by clearing their listeners rather than by disabling the
        // views. Re-enabling assigns this activity again, just as setClickListeners did at
        // startup.
        if (clickable) {
            photoModeLabel.setOnClickListener(this);
            movieModeLabel.setOnClickListener(this);
            timelapseModeLabel.setOnClickListener(this);
        }
        else {
            photoModeLabel.setOnClickListener(null);
            movieModeLabel.setOnClickListener(null);
            timelapseModeLabel.setOnClickListener(null);
        }
    }

    /**
     * Both branches re-read the scene icon from CameraState's status text, so the icon always
     * matches the current scene. Only the enabled flag, text colour and icon alpha (255 or 70)
     * differ between them.
     */
    private void setSceneButtonEnabled(boolean enable) {
        if (enable) {
            sceneButton.setEnabled(true);
            sceneButton.setTextColor(ThemeColors.getColor(this, R.color.live_view_text_enabled));

            // scene button icon
            int sceneIconResId = SceneResources.getIconId(CameraState.getStatusText());
            sceneButton.setIcon(sceneIconResId);
            sceneButton.setIconAlpha(255);
        }
        else {
            sceneButton.setEnabled(false);
            sceneButton.setTextColor(ThemeColors.getColorStateList(this, R.color.live_view_text_disabled));

            // scene button icon
            int sceneIconResId = SceneResources.getIconId(CameraState.getStatusText());
            sceneButton.setIcon(sceneIconResId);
            sceneButton.setIconAlpha(70);
        }
    }

    /**
     * Looks up the unit and time text views each time it runs. The layout's enabled flag controls
     * whether the click listener assigned in setClickListeners reacts.
     */
    private void setIntervalEnabled(boolean enable) {
        TextView unitTextView = (TextView) intervalLayout.findViewById(R.id.item_textview_unit);
        TextView timeTextView = (TextView) intervalLayout.findViewById(R.id.item_textview_time);

        if (enable) {
            intervalLayout.setEnabled(true);
            unitTextView.setTextColor(ThemeColors.getColor(this, R.color.live_view_text_enabled));
            timeTextView.setTextColor(ThemeColors.getColor(this, R.color.live_view_text_enabled));
        }
        else {
            intervalLayout.setEnabled(false);
            unitTextView.setTextColor(ThemeColors.getColor(this, R.color.live_view_text_disabled));
            timeTextView.setTextColor(ThemeColors.getColor(this, R.color.live_view_text_disabled));
        }
    }

    /**
     * #Describe: Enable or disable wifi button
     * #Input:
     *   -enable :true = enabled, false = disabled
     */
    private void setPopupWifiEnabled(boolean enable) {
        if (enable) {
            popupView.findViewById(R.id.popup_view_wifi).setEnabled(true);
            popupView.findViewById(R.id.popup_view_wifi).setClickable(true);
            // Installs the same handler as initPopupMenu. The disable branch sets the listener to
            // null, so enabling again has to install a fresh one. WiFi setup opens only in process
            // state 0, and the popup is dismissed either way.
            popupView.findViewById(R.id.popup_view_wifi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int processValue = CameraState.getProcessState();
                    if(processValue == 0){
                        startActivityOf(WifiConnectingActivity.class);
                    }
                    popupWindow.dismiss();
                }
            });
        }
        else {
            popupView.findViewById(R.id.popup_view_wifi).setEnabled(false);
            popupView.findViewById(R.id.popup_view_wifi).setClickable(false);
            popupView.findViewById(R.id.popup_view_wifi).setOnClickListener(null);
        }
    }

    /**
     * Must run after setContentView and before any other method reads these fields; onCreate keeps
     * that order. The four status icons are found inside batteryPanel rather than the whole
     * layout.
     */
    private void bindViews() {
        placeholderImage = (ImageView) findViewById(R.id.live_view_placeholder_image_view);
        placeholderText = (TextView) findViewById(R.id.live_view_placeholder_text_view);
        liveViewLayout = (RelativeLayout) findViewById(R.id.live_view_live_view_layout);
        frameView = (RelativeLayout) findViewById(R.id.live_view_frame_panel);
        storageText = (TextView) findViewById(R.id.live_view_storage_capacity_text);
        remainingText = (TextView) findViewById(R.id.live_view_remaining_capacity_text);
        sceneButton = (BottomButton) findViewById(R.id.live_view_scenes_button);
        photoModeButton = (ImageButton) findViewById(R.id.live_view_photo_mode_button);
        movieModeButton = (ImageButton) findViewById(R.id.live_view_movie_mode_button);
        timelapseModeButton = (ImageButton) findViewById(R.id.live_view_timelapse_mode_button);
        galleryButton = (BottomButton) findViewById(R.id.live_view_gallery_button);
        photoModeLabel = (TextView) findViewById(R.id.live_view_photo_label);
        movieModeLabel = (TextView) findViewById(R.id.live_view_movie_label);
        timelapseModeLabel = (TextView) findViewById(R.id.live_view_timelapse_label);
        progressLayout = (RelativeLayout) findViewById(R.id.live_view_progress_layout);
        batteryPanel = findViewById(R.id.live_view_battery_panel);
        bluetoothIcon = (ImageView) batteryPanel.findViewById(R.id.live_view_bluetooth_image_view);
        recordingIcon = (ImageView) batteryPanel.findViewById(R.id.live_view_recording_image_view);
        extraIcon = (ImageView) batteryPanel.findViewById(R.id.live_view_extra_image_view);
        batteryLevelIcon = (ImageView) batteryPanel.findViewById(R.id.live_view_battery_level_image_view);
        percentText = (TextView) findViewById(R.id.live_view_battery_level_text);
        fullStorageLayout = (LinearLayout)findViewById(R.id.live_view_battery_level_full_storage_layout);
        intervalLayout = (RelativeLayout) findViewById(R.id.live_view_interval_layout);
        overlayLayout = (RelativeLayout) findViewById(R.id.live_view_overlay_layout);
        // The percentage and remaining-capacity texts start hidden. updateBatteryIcon still writes
        // the percentage text while it is hidden.
        percentText.setVisibility(View.GONE);
        remainingText.setVisibility(View.GONE);
    }

    private View batteryPanel;
    private ImageView bluetoothIcon;
    private ImageView recordingIcon;
    private ImageView extraIcon;
    private ImageView batteryLevelIcon;
    private TextView percentText;

    private LinearLayout fullStorageLayout;

    private RelativeLayout overlayLayout;
    private ImageButton movieModeButton;
    private ImageButton timelapseModeButton;
    private BottomButton sceneButton;
    private RelativeLayout intervalLayout;

    private TextView photoModeLabel;
    private TextView movieModeLabel;
    private TextView timelapseModeLabel;

    private RelativeLayout liveViewLayout;

    /**
     * The panel whose background drawable shows the latest live frame. Setting it to null blanks
     * the preview.
     */
    private RelativeLayout frameView;
    private ImageView placeholderImage;
    private TextView placeholderText;
    private TextView storageText;
    private TextView remainingText;
    private RelativeLayout progressLayout;

    private ImageButton photoModeButton;
    private BottomButton galleryButton;


    private class ViewState {
        /**
         * -1 once the post-return updates have run. 0, 1 and 2 record whether settings, scenes or
         * the interval screen was opened, and onServiceConnected uses that to pick a sync. It
         * starts at 0, so the first connection sends all settings.
         */
        public int mode;
        /**
         * Keeps the polling loop in startFrameThread running. stopFrameThread clears it before
         * interrupting the thread.
         */
        public boolean frameLoopActive;
        /**
         * Set when the app asks the camera to return to mode zero. restartLiveView consumes it
         * once to refresh and restart preview.
         */
        public boolean pendingRestart;
        /**
         * While true, the render and query tasks and startLiveView keep requesting frames and
         * drawing queued bitmaps.
         */
        public boolean streaming;
        /**
         * Set by hideLiveUi and cleared by showLiveUi. It suppresses the overlay and automatic
         * preview start, and makes the mode buttons send a stop request instead.
         */
        public boolean uiLocked;
        /**
         * Set by startLiveView when it is called before the camera is ready.
         */
        public boolean waitingFrame;

        public ViewState() {
            mode = 0;
            uiLocked = false;
            pendingRestart = false;
            streaming = false;
            waitingFrame = false;
            frameLoopActive = false;
        }
    }

    /**
     * Code 0 shows the no-WiFi text and icon together with the troubleshooting link. Code 1 shows
     * the low-battery text and icon and hides the link. Other codes leave the overlay unchanged.
     */
    private void updateOverlay(int statusCode) {

        RelativeLayout local = overlayLayout;
        TextView tv1 = (TextView) local.findViewById(R.id.batteryDeviceDetailstitle);
        TextView tv2 = (TextView) local.findViewById(R.id.battery_low_textview);
        ImageView iv = (ImageView) local.findViewById(R.id.batteryAlarm);
        TextView tv3 = (TextView) local.findViewById(R.id.live_view_trouble_shoot_link);

        switch (statusCode) {
            case 0:
                tv2.setText(R.string.live_view_no_wifi);
                iv.setImageResource(R.drawable.ic_live_overlay_no_wifi);
                tv3.setVisibility(View.VISIBLE);
                break;

            case 1:
                tv2.setText(R.string.live_view_battery_low);
                iv.setImageResource(R.drawable.ic_live_overlay_battery_low);
                tv3.setVisibility(View.GONE);
                break;
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.live_view_toolbar);
        // The title is cleared so the toolbar shows only the navigation icon.
        setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_live_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Streaming is turned off before leaving, so any render task still pending draws
                // and requests nothing more.
                state.streaming = false;
                leaveActivity();
            }
        });
    }

    /**
     * Routes all screen clicks to onClick. The three label listeners are later switched on and off
     * by setModeLabelsClickable.
     */
    private void setClickListeners() {
        sceneButton.setOnClickListener(this);
        intervalLayout.setOnClickListener(this);
        photoModeButton.setOnClickListener(this);
        movieModeButton.setOnClickListener(this);
        timelapseModeButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        photoModeLabel.setOnClickListener(this);
        movieModeLabel.setOnClickListener(this);
        timelapseModeLabel.setOnClickListener(this);
        findViewById(R.id.live_view_setting_button).setOnClickListener(this);
        findViewById(R.id.live_view_trouble_shoot_link).setOnClickListener(this);
        findViewById(R.id.live_view_camera_button).setOnClickListener(this);
    }

    /**
     * Centres the popup under the anchor using half the screen width minus half the popup width.
     * The width was set to WRAP_CONTENT (-2), so on a 1080-pixel screen the offset is 540 - (-1) =
     * 541.
     */
    private void showPopupAt(View anchor) {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        int offset = wm.getDefaultDisplay().getWidth() / 2 - popupWindow.getWidth() / 2;
        popupWindow.showAsDropDown(anchor, offset, 0);
    }

    /**
     * The scene button starts with its icon hidden and no text until updateSceneLabel fills it in.
     * The gallery button starts with its enabled icon and label.
     */
    private void initButtons() {
        sceneButton.setIconVisibility(View.GONE);
        sceneButton.setIcon(R.drawable.scene_custom);
        sceneButton.setText("");
        galleryButton.setIcon(R.drawable.ic_live_gallery_on);
        galleryButton.setText(R.string.live_view_gallery);
    }

    /**
     * Inflates the settings popup once. onConfigurationChanged and showPopupAt rely on popupWindow
     * existing afterwards.
     */
    private void initPopupMenu() {

        popupView = getLayoutInflater().inflate(R.layout.popup_live_view, null);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Passing true for focusable lets the popup take key events, which its own key listener
        // then handles.
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setTouchable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);
        // A non-null, empty background drawable lets the popup be dismissed by touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the first menu-key press dismisses an open popup. Every menu-key down is
                // then consumed, but other keys are passed on.
                if (keyCode == KeyEvent.KEYCODE_MENU && keyEvent.getRepeatCount() == 0 && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        // connect WiFi button
        popupView.findViewById(R.id.popup_view_wifi).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        int processValue = CameraState.getProcessState();
                        if(processValue == 0){
                            startActivityOf(WifiConnectingActivity.class);
                        }

                        popupWindow.dismiss();
                    }
                }
        );

        // focus
        popupView.findViewById(R.id.popup_view_focus).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The confirm dialog disconnects and returns to the camera search screen
                        // only if the user confirms.
                        showConfirmDialog();

                        popupWindow.dismiss();
                    }
                }
        );

        // settings
        popupView.findViewById(R.id.popup_view_setting).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Mode 0 makes onServiceConnected send all settings with sendAllSettings
                        // when this screen resumes.
                        state.mode = 0;
                        startActivityOf(CameraSettingActivity.class);

                        popupWindow.dismiss();
                    }
                }
        );
    }

    private void startActivityOf(Class target) {
        Intent intent = new Intent();
        intent.setClass(this, target);
        startActivity(intent);
    }

    /**
     * Runs on the UI thread because the mode can be switched from service and command callbacks.
     * Mode 1 shows the enabled scene button and hides the interval. Mode 5 swaps them. Mode 3
     * disables both without changing their visibility.
     */
    private void startModeAt(final int mode, final ImageButton target, final TextView label) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // selectedMode changes only when this runnable runs. Off the UI thread it is
                // posted, so the new value is not visible to the caller right away.
                selectedMode = mode;
                target.setVisibility(View.VISIBLE);
                label.setTextColor(ThemeColors.getColorStateList(LiveViewActivity.this, R.color.live_view_label_selected));

                switch (selectedMode) {
                    case 1:
                        sceneButton.setVisibility(View.VISIBLE);
                        intervalLayout.setVisibility(View.GONE);
                        setSceneButtonEnabled(true);
                        break;

                    case 3:
                        setSceneButtonEnabled(false);
                        setIntervalEnabled(false);
                        break;

                    case 5:
                        sceneButton.setVisibility(View.GONE);
                        intervalLayout.setVisibility(View.VISIBLE);
                        setIntervalEnabled(true);
                        break;
                }
            }
        });
    }

    /**
     * Hides all three mode buttons and greys all labels. selectMode posts this before startModeAt,
     * and runOnUiThread keeps them in order, so the new mode's button is shown last.
     */
    private void hideModeButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoModeButton.setVisibility(View.GONE);
                movieModeButton.setVisibility(View.GONE);
                timelapseModeButton.setVisibility(View.GONE);
                photoModeLabel.setTextColor(ThemeColors.getColorStateList(LiveViewActivity.this, R.color.live_view_text_disabled));
                movieModeLabel.setTextColor(ThemeColors.getColorStateList(LiveViewActivity.this, R.color.live_view_text_disabled));
                timelapseModeLabel.setTextColor(ThemeColors.getColorStateList(LiveViewActivity.this, R.color.live_view_text_disabled));
            }
        });
    }

    /**
     * A level of 0 or below skips the icon update and leaves the previous icon in place.
     */
    private void updateBatteryLevel() {
        int level = CameraState.getBatteryLevel();
        if (level > 0) {
            updateBatteryIcon(level);
        }
    }

    /**
     * The percentage text is capped at 100, so 120 shows "100%". Icon buckets are 0–24, 25–49,
     * 50–74 and 75–100; values above 100 or below 0 leave the icon unchanged. When storage status
     * is supported, getBatteryPercent picks the layout: 0 shows a battery-with-storage icon, 1
     * shows the full-storage layout instead, and other values change nothing.
     */
    private void updateBatteryIcon(int percentage) {
        int caseValue;

        caseValue = CameraState.getBatteryPercent();

        percentText.setText(String.valueOf(percentage > 100 ? 100 : percentage) + "%");

        if (!CameraState.isStorageStatusSupported()) {
            fullStorageLayout.setVisibility(View.GONE);
            batteryLevelIcon.setVisibility(View.VISIBLE);

            if (percentage >= 0 && percentage < 25) {
                batteryLevelIcon.setImageResource(R.drawable.ic_live_battery_0);
            } else if (percentage >= 25 && percentage < 50) {
                batteryLevelIcon.setImageResource(R.drawable.ic_live_battery_25);
            } else if (percentage >= 50 && percentage < 75) {
                batteryLevelIcon.setImageResource(R.drawable.ic_live_battery_50);
            } else if (percentage >= 75 && percentage <= 100) {
                batteryLevelIcon.setImageResource(R.drawable.ic_live_battery_75);
            }
        } else {
            switch (caseValue) {
                case 0:
                    fullStorageLayout.setVisibility(View.GONE);
                    batteryLevelIcon.setVisibility(View.VISIBLE);

                    if (percentage >= 0 && percentage < 25) {
                        batteryLevelIcon.setImageResource(R.drawable.ic_live_battery_storage_0);
                    } else if (percentage >= 25 && percentage < 50) {
                        batteryLevelIcon.setImageResource(R.drawable.ic_live_battery_storage_25);
                    } else if (percentage >= 50 && percentage < 75) {
                        batteryLevelIcon.setImageResource(R.drawable.ic_live_battery_storage_50);
                    } else if (percentage >= 75 && percentage <= 100) {
                        batteryLevelIcon.setImageResource(R.drawable.ic_live_battery_storage_75);
                    }
                    break;

                case 1:
                    fullStorageLayout.setVisibility(View.VISIBLE);
                    batteryLevelIcon.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * A getStartUs value of -1 means no storage data yet. In that case the placeholder message is
     * shown, a refresh is asked of CameraClient if one exists, and the method returns. Otherwise
     * the two doubles are joined directly, so 12.5 and 64.0 give "12.5G/64.0G".
     */
    private void updateStorageText() {

        double totalSize = CameraState.getDurationSeconds();
        double availableSize = CameraState.getRemainingSeconds();

        if (CameraState.getStartUs() == -1) {

            storageText.setText(getResources().getString(R.string.live_view_no_storage_data));
            if (CameraClient.getInstance() != null) {
                CameraClient.getInstance().refresh();
            }
            return;
        }

        storageText.setText(availableSize + "G" + "/" + totalSize + "G");
    }

    /**
     * Writes the first value of the mode-flag pair plus "s" into the unit view, and the first
     * value of the size pair, formatted by FileUtils with 2, into the time view.
     */
    private void updateExposureText() {
        TextView unitTextView = (TextView) intervalLayout.findViewById(R.id.item_textview_unit);
        TextView timeTextView = (TextView) intervalLayout.findViewById(R.id.item_textview_time);

        unitTextView.setText(CameraState.getModeFlagPair().first + "s");
        timeTextView.setText(FileUtils.formatValue(CameraState.getSizePair().first, 2));
    }

    /**
     * Shows the preview and hides the progress layout. The frame panel is sized to a third of the
     * system screen height, so 1920 pixels gives 640. onConfigurationChanged later replaces this
     * with a 16:9 height.
     */
    private void showPreview() {
        liveViewLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        int n = Resources.getSystem().getDisplayMetrics().heightPixels / 3;
        frameView.getLayoutParams().height = n;
    }

    /**
     * A dialog with one button and no callback of its own. Confirming forwards to any listener the
     * MessageDialog base holds, then closes; other buttons are ignored.
     */
    private void showDisconnectDialog() {
        MessageDialog dialog = new MessageDialog(
                this
                , getResources().getString(R.string.live_view_dialog_title)
                , getResources().getString(R.string.live_view_disconnected)
                , false
        ) {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.bt_confirm) {
                    if (listener != null) {
                        listener.onConfirm(null);
                    }
                    close();
                }
            }
        };
        dialog.show();
    }

    /**
     * Cancelling does nothing. Confirming disconnects the service and moves to the camera search
     * screen through goToSearchingCamera.
     */
    private void showConfirmDialog() {
        MessageDialog dialog = new MessageDialog(
                this
                , getResources().getString(R.string.live_view_dialog_title)
                , getResources().getString(R.string.live_view_confirm_disconnect)
                , true
                , new DialogCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String checkboxState) {
                goToSearchingCamera();
            }
        }
        );
        dialog.hideTitle();
        dialog.show();
    }

    /**
     * Posts to the UI thread so that callbacks on other threads can call it. It does nothing when
     * no dialog exists or the dialog is not showing.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * When the stored marker differs from the literal compared here, auto_connect is reset to true
     * and the marker is written. The reset therefore happens once per change of that literal. Each
     * write commits on its own.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("local_setting", 0);
        String savedVer = prefs.getString("reset_auto_connect_version", "");

        if (!savedVer.equals("1.1.158")) {
            prefs.edit().putBoolean("auto_connect", true).commit();
            prefs.edit().putString("reset_auto_connect_version", "1.1.158").commit();
        }

        pendingValues = new String[4];
        pendingValues[0] = "";
        pendingValues[1] = "";
        pendingValues[2] = "";
        pendingValues[3] = "";
    }

    /**
     * The scene icon and display name both come from CameraState's status text. SceneStore then
     * updates the custom scene from the current values, and the icon, hidden since initButtons, is
     * made visible.
     */
    private void updateSceneLabel() {
        String scene = CameraState.getStatusText();
        int resId = SceneResources.getIconId(scene);
        String sceneName = FileUtils.formatSceneName(scene);

        sceneButton.setText(sceneName);
        sceneButton.setIcon(resId);

        new SceneStore().updateCustomSceneFromCurrent();
        sceneButton.setIconVisibility(View.VISIBLE);
    }

    /**
     * Unlocks the UI for movie (1) and time-lapse (5) by turning on their icons and their scene or
     * interval control. For photo (3) it returns early: uiLocked stays set and the gallery, labels
     * and placeholder stay unchanged.
     */
    private void showLiveUi() {
        // UI enable wifi button
        setPopupWifiEnabled(true);

        // UI enable mode
        switch (selectedMode) {
            case 1:
                movieModeButton.setImageResource(R.drawable.ic_live_movie_on);
                setSceneButtonEnabled(true);
                break;

            case 3:
                return;

            case 5:
                timelapseModeButton.setImageResource(R.drawable.ic_live_timelapse_on);
                setIntervalEnabled(true);
                break;
        }
        state.uiLocked = false;

        // UI enable media_gallery
        setGalleryEnabled(true);
        setModeLabelsClickable(true);
        placeholderImage.setVisibility(View.GONE);
        placeholderText.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay first; refreshUi will not show it again while uiLocked is set. For photo
     * mode (3) it returns after disabling only the WiFi entry. Other modes set uiLocked and
     * disable the scene, interval, gallery and label controls.
     */
    private void hideLiveUi() {
        overlayLayout.setVisibility(View.GONE);

        // UI disable wifi button
        setPopupWifiEnabled(false);

        // UI disable mode
        switch (selectedMode) {
            case 1:
                movieModeButton.setImageResource(R.drawable.ic_live_movie_off);
                break;

            case 3:
                return;

            case 5:
                timelapseModeButton.setImageResource(R.drawable.ic_live_timelapse_off);
                break;
        }
        state.uiLocked = true;

        // UI disable scenes_button
        setSceneButtonEnabled(false);

        // UI disable Interval
        setIntervalEnabled(false);

        // UI disable media_gallery
        setGalleryEnabled(false);

        // disable mode label button
        setModeLabelsClickable(false);
    }

    /**
     * Starts a frame request only when the camera is ready. Otherwise it just marks waitingFrame.
     * The same request sequence is repeated in FrameQueryTask and FrameRenderTask.
     */
    private void startLiveView() {

        if (CameraState.ready) {

            state.streaming = true;

            // colorIndex cycles through 0..100 before the request: 99 becomes 100 and 100 wraps to
            // 0, giving 101 distinct indices.
            if (colorIndex < 100) {
                ++colorIndex;
            }
            else {
                colorIndex = 0;
            }

            // In movie mode while recording, the index goes out through sendIndexedConfig. In
            // every other case it goes through sendFrameNumber.
            if ((selectedMode != 1) || !CameraState.isRecording()) {
                controller.sendFrameNumber(colorIndex);
            }
            else {
                controller.sendIndexedConfig(colorIndex);
            }

            // The index is formatted as six hex digits, so 100 becomes "#000064".
            logFrameStatus(0, String.format("#%06X", colorIndex & 0xFFFFFF));
            Log.e("LiveView", "startLiveView");
        }
        else {
            if (!state.waitingFrame) {
                state.waitingFrame = true;
            }
        }
    }

    /**
     * Sets the flag before the thread starts so the loop condition holds on entry. The thread
     * sends one status query and one G request at once, then repeats every five seconds while the
     * flag is set and preview is enabled.
     */
    private void startFrameThread() {

        state.frameLoopActive = true;
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (state.frameLoopActive) {
                    controller.sendStatusQuery();
                    controller.requestStatusG();
                }

                // poll the camera status every five seconds while the preview is enabled
                while (state.frameLoopActive && CameraState.isPreviewEnabled()) {
                    try {
                        Thread.sleep(5000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This runs in finally, so an interrupted sleep still sends a query unless
                        // the flag is already false. stopFrameThread clears the flag before
                        // interrupting so that none goes out.
                        if (state.frameLoopActive) {
                            // The extra status query is sent only while storage data is missing,
                            // which updateStorageText also treats as getStartUs == -1.
                            if (CameraState.getStartUs() == -1) {
                                controller.sendStatusQuery();
                            }
                            controller.requestStatusG();
                        }
                    }
                }
            }
        });

        frameThread.start();
    }

    /**
     * Clears the flag before interrupting so the loop and its finally block stop sending. The
     * reference is dropped so a later startFrameThread creates a new thread.
     */
    private void stopFrameThread() {
        state.frameLoopActive = false;
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }
    }

    /**
     * States 5 and 6 both select time-lapse (5), and 1 selects movie. Any other state keeps the
     * current mode but still locks the UI, blanks the frame and shows the placeholder.
     */
    private void startMode(int state) {
        switch (state) {
            case 5:
            case 6:
                this.selectMode(5);
                break;

            case 1:
                this.selectMode(1);
                break;
        }

        hideLiveUi();
        frameView.setBackgroundDrawable(null);
        placeholderImage.setVisibility(View.VISIBLE);
        placeholderText.setVisibility(View.VISIBLE);
    }

    /**
     * pendingRestart is cleared before refreshUi runs. refreshUi can call back into
     * restartLiveView in process state 0, and clearing first keeps that nested call from
     * refreshing and starting preview a second time.
     */
    private void restartLiveView() {
        showLiveUi();

        if (state.pendingRestart) {
            state.pendingRestart = false;
            refreshUi();
            startLiveView();
        }
    }

    /**
     * Waits up to frameIntervalMs for a frame. If FrameRenderTask sets frameReady first, the loop
     * ends without a request. If frameTick fires first, it sends one frame request when streaming,
     * marks the controller's frame as pending and stops. Either way the tick is cancelled and
     * frameReady is reset.
     */
    class FrameQueryTask
    implements Runnable {

        @Override
        public void run() {
            Log.e("LiveView", "runQueryLiveFrame");
            postFrameTick(frameIntervalMs);

            while (!frameReady) {

                // Polls every 10 ms. An interrupt only prints the trace and the loop keeps
                // waiting.
                if (!frameRequested) {

                    try {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // The flag is consumed before acting so that a later task does not see a stale
                    // tick.
                    frameRequested = false;

                    if (state.streaming) {

                        if (colorIndex < 100) {
                            ++colorIndex;
                        }
                        else {
                            colorIndex = 0;
                        }

                        if ((selectedMode != 1) || !CameraState.isRecording()) {
                            controller.sendFrameNumber(colorIndex);
                        }
                        else {
                            controller.sendIndexedConfig(colorIndex);
                        }

                        logFrameStatus(0
                                , String.format("#%06X", colorIndex & 0xFFFFFF));
                        controller.setFramePending(true);
                    }

                    // Leaves after one timed-out attempt, whether or not a request was sent
                    // because streaming was off.
                    break;
                }
            }

            cancelFrameTick();
            frameReady = false;
        }
    }

    /**
     * frameTick runs on the handler's main-thread looper after the delay and only raises
     * frameRequested.
     */
    private void postFrameTick(final int delayMs) {
        handler.postDelayed(frameTick, delayMs);
    }

    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            frameRequested = true;
        }
    };

    /**
     * Removes a tick that has not fired yet and clears one that has, so the next FrameQueryTask
     * starts clean.
     */
    private void cancelFrameTick() {
        handler.removeCallbacks(frameTick);
        frameRequested = false;
    }

    /**
     * Started once per frame broadcast. It waits 1000/24 ms, which integer division makes 41 ms,
     * then continues on the UI thread. The rest runs in finally, so an interrupted sleep still
     * proceeds.
     */
    class FrameRenderTask
    implements Runnable {

        @Override
        public void run() {

            try {
                Thread.sleep(1000 / 24);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            finally {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (state.streaming) {

                            if (colorIndex < 100) {
                                ++colorIndex;
                            }
                            else {
                                colorIndex = 0;
                            }

                            if ((selectedMode != 1) || !CameraState.isRecording()) {
                                controller.sendFrameNumber(colorIndex);
                            }
                            else {
                                controller.sendIndexedConfig(colorIndex);
                            }

                            logFrameStatus(
                                    0
                                    , String.format("#%06X", colorIndex & 0xFFFFFF)
                            );
                        }

                        // Setting frameReady lets a waiting FrameQueryTask exit without sending
                        // its own request.
                        frameReady = true;
                        controller.setFramePending(true);

                        // show every queued frame while streaming
                        while (!CameraLink.getResponseQueue().isEmpty() && state.streaming) {
                            Bitmap bitmap = (Bitmap) CameraLink.getResponseQueue().poll();
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                            frameView.setBackgroundDrawable(drawable);
                        }
                    }
                });
            }
        }
    }

    /**
     * Frame index shared by startLiveView and both frame tasks, kept in the range 0..100 by their
     * wrap logic.
     */
    private int colorIndex = 0;

    /**
     * Event 65554 resumes preview through restartLiveView. Any other value stops streaming and
     * shows the disconnected dialog. The progress dialog is dismissed in both cases.
     */
    @Override
    public void onValueReceived(final int event) {
        runOnUiThread(new Runnable() {
            public void run() {

                if (event != 65554) {
                    state.streaming = false;
                    showDisconnectDialog();
                }
                else {
                    restartLiveView();
                }

                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onRawFrame(
            final int eventId
            , final int what
            , final int status
            , final int times
            , final byte[] data
    ) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Only eventId 0x21 is handled, and within it status values 0 to 4. Each
                        // builds a message from times, plus the data bytes as hex for status 4,
                        // and passes it to logFrameStatus. Other events and statuses are ignored.
                        if (eventId == 0x21) {

                            switch (status) {

                                case 0:
                                    logFrameStatus(
                                            2
                                            , String.format("#%06X", times & 0xFFFFFF)
                                    );
                                    break;

                                case 1:
                                    logFrameStatus(
                                            21
                                            , "frame_size = " + String.valueOf(times)
                                    );
                                    break;

                                case 2:
                                    logFrameStatus(
                                            22
                                            , "available = " + String.valueOf(times)
                                    );
                                    break;

                                case 3:
                                    logFrameStatus(3, "readfully");
                                    break;

                                case 4:
                                    logFrameStatus(
                                            10
                                            , "tx_status = " + String.valueOf(times) + ", => <" + HexUtils.toHex(data) + ">"
                                    );
                                    break;
                            }
                        }
                    }
                }
        );
    }

    /**
     * The labels switch the mode in the UI through selectMode. Each mode button follows the same
     * chain: while locked it asks for mode zero; with no storage data it shows a notice; with
     * battery above 10 it stops streaming and requests its mode; otherwise it asks first. For
     * example, battery 11 switches at once and 10 opens the dialog.
     */
    @Override
    public void onClick(View view) {
        String message;

        switch (view.getId()) {

            case R.id.live_view_setting_button:
                showPopupAt(view);
                break;

            case R.id.live_view_photo_label:
                selectMode(3);
                break;

            case R.id.live_view_movie_label:
                selectMode(1);
                break;

            case R.id.live_view_movie_mode_button:
                if (state.uiLocked) {
                    showProgress(getResources().getString(R.string.live_view_stopping));
                    // The mode-zero request is sent while the UI is locked. pendingRestart makes
                    // the later restartLiveView refresh and start preview again.
                    controller.requestModeZero();
                    state.pendingRestart = true;
                }
                else if (CameraState.getStartUs() == -1) {
                    message = getResources().getString(R.string.live_view_sd_not_ready);
                    new MessageDialog(
                            this
                            , getResources().getString(R.string.live_view_dialog_title)
                            , message
                            , false
                    ) {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.bt_confirm) {
                                // OK button Click
                                if (listener != null) {
                                    listener.onConfirm(null);
                                }
                                close();
                            }
                        }
                    }.show();
                }
                else if (CameraState.getBatteryLevel() > 10) {
                    showProgress(getResources().getString(R.string.live_view_changing_mode));
                    // Streaming is cleared before controller.stop so the frame tasks stop
                    // requesting and drawing frames during the mode change.
                    state.streaming = false;
                    controller.stop();
                    controller.requestModeOne();
                } else {
                    message = getResources().getString(R.string.live_view_low_battery_continue);
                    new MessageDialog(
                            this
                            , getResources().getString(R.string.live_view_dialog_title)
                            , message
                            , false
                    ) {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.bt_confirm) {
                                // OK button Click
                                if (listener != null) {
                                    listener.onConfirm(null);
                                }
                                showProgress(LiveViewActivity.this.getResources().getString(R.string.live_view_changing_mode));
                                state.streaming = false;
                                controller.stop();
                                controller.requestModeOne();
                                close();
                            }
                        }
                    }.show();
                }
                break;

            case R.id.live_view_timelapse_label:
                selectMode(5);
                break;

            case R.id.live_view_gallery_button:
                startActivityOf(ViewMovieGalleryActivity.class);
                break;

            case R.id.live_view_photo_mode_button:
                // Unlike the movie and time-lapse buttons, this locked branch does not set
                // pendingRestart, so preview does not restart on its own afterwards.
                if (state.uiLocked) {
                    showProgress(getResources().getString(R.string.live_view_please_wait));
                    controller.requestModeZero();
                }
                else if (CameraState.getStartUs() == -1) {
                    message = getResources().getString(R.string.live_view_sd_not_ready);
                    new MessageDialog(
                            this
                            , getResources().getString(R.string.live_view_dialog_title)
                            , message
                            , false
                    ) {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.bt_confirm) {
                                // OK button Click
                                if (listener != null) {
                                    listener.onConfirm(null);
                                }
                                close();
                            }
                        }
                    }.show();
                }
                else if (CameraState.getBatteryLevel() > 10) {
                    showProgress(getResources().getString(R.string.live_view_please_wait));
                    state.streaming = false;
                    controller.stop();
                    controller.requestModeThree();
                }
                else {
                    message = getResources().getString(R.string.live_view_low_battery_continue);
                    new MessageDialog(
                            this
                            , getResources().getString(R.string.live_view_dialog_title)
                            , message
                            , false
                    ) {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.bt_confirm) {
                                // OK button Click
                                if (listener != null) {
                                    listener.onConfirm(null);
                                }
                                showProgress(LiveViewActivity.this.getResources().getString(R.string.live_view_please_wait));
                                state.streaming = false;
                                controller.stop();
                                controller.requestModeThree();
                                close();
                            }
                        }
                    }.show();
                }
                break;

            case R.id.live_view_timelapse_mode_button:
                if (state.uiLocked) {
                    showProgress(getResources().getString(R.string.live_view_stopping));
                    controller.requestModeZero();
                    state.pendingRestart = true;
                }
                else if (CameraState.getStartUs() == -1) {
                    message = getResources().getString(R.string.live_view_sd_not_ready);
                    new MessageDialog(
                            this
                            , getResources().getString(R.string.live_view_dialog_title)
                            , message
                            , false
                    ) {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.bt_confirm) {
                                // OK button Click
                                if (listener != null) {
                                    listener.onConfirm(null);
                                }
                                close();
                            }
                        }
                    }.show();
                }
                else if (CameraState.getBatteryLevel() > 10) {
                    showProgress(getResources().getString(R.string.live_view_changing_mode));
                    state.streaming = false;
                    controller.stop();
                    // The time-lapse request passes the camera's current resolution from
                    // CameraState.
                    controller.requestModeByLevel(CameraState.getResolution());
                } else {
                    message = getResources().getString(R.string.live_view_low_battery_continue);
                    new MessageDialog(
                            this
                            , getResources().getString(R.string.live_view_dialog_title)
                            , message
                            , false
                    ) {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.bt_confirm) {
                                if (listener != null) {
                                    listener.onConfirm(null);
                                }
                                showProgress(LiveViewActivity.this.getResources().getString(R.string.live_view_changing_mode));
                                state.streaming = false;
                                controller.stop();
                                controller.requestModeByLevel(CameraState.getResolution());
                                close();
                            }
                        }
                    }.show();
                }
                break;

            case R.id.live_view_scenes_button:
                // Mode 1 makes onServiceConnected call syncConfig after returning from the scenes
                // screen.
                state.mode = 1;
                startActivityOf(ScenesActivity.class);
                break;

            case R.id.live_view_trouble_shoot_link:
                // The troubleshooting link opens WiFi setup only in process state 0, the same
                // check the popup WiFi entry uses.
                if (CameraState.getProcessState() == 0) {
                    startActivityOf(WifiConnectingActivity.class);
                }
                break;

            case R.id.live_view_camera_button:
                startActivityOf(CameraActivity.class);
                break;

            case R.id.live_view_interval_layout:
                // Mode 2 makes onServiceConnected call syncDisplayConfig after returning from the
                // interval screen.
                state.mode = 2;
                startActivityOf(StepVideoSettingActivity.class);
                break;
        }
    }

    /**
     * Creates one LoadingDialog the first time and reuses it afterwards. Back dismisses it, and
     * every key is consumed while it shows. A null message keeps the previous text.
     */
    private void showProgress(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(LiveViewActivity.this);
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                progressDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }

                if (message != null) {
                    progressDialog.setMessage(message);
                }

                progressDialog.show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Height for a 16:9 frame at the current width. A width of 1080 gives 1080 / 16 × 9 =
        // 607.5, truncated to 607.
        int heightInPixel = (int) (displaymetrics.widthPixels / 16.0f * 9.0f);

        switch (configuration.orientation) {

            // Landscape hides the toolbar, battery panel, storage text and divider, and lets the
            // frame layout fill the screen.
            case Configuration.ORIENTATION_LANDSCAPE:
                findViewById(R.id.live_view_toolbar).setVisibility(View.GONE);
                findViewById(R.id.live_view_battery_panel).setVisibility(View.GONE);
                findViewById(R.id.live_view_storage_capacity_text).setVisibility(View.GONE);
                findViewById(R.id.live_view_top_divider).setVisibility(View.GONE);
                LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT
                        , LinearLayout.LayoutParams.MATCH_PARENT
                        , 1
                );
                findViewById(R.id.live_view_frame_layout).setLayoutParams(l);
                frameView.getLayoutParams().height = heightInPixel;
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                findViewById(R.id.live_view_toolbar).setVisibility(View.VISIBLE);
                findViewById(R.id.live_view_battery_panel).setVisibility(View.VISIBLE);
                findViewById(R.id.live_view_storage_capacity_text).setVisibility(View.VISIBLE);
                findViewById(R.id.live_view_top_divider).setVisibility(View.VISIBLE);
                // Portrait restores the hidden views and gives the frame layout a zero height with
                // weight 3.7, so its share comes from the weights in the parent.
                LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT
                        , 0
                        , 3.7f
                );
                findViewById(R.id.live_view_frame_layout).setLayoutParams(l1);
                frameView.getLayoutParams().height = heightInPixel;
                break;
        }

        // The popup is always dismissed after a rotation. This relies on initPopupMenu having run
        // in onCreate.
        popupWindow.dismiss();
    }

    private void logFrameStatus(int event, String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first so finishInstance works as soon as the screen exists. The screen is
        // kept on while the preview runs.
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live_view);
        initToolbar();
        // bindViews must come before the listener, button and preview setup, which all use its
        // fields. initPopupMenu must run before showPopupAt or onConfigurationChanged.
        bindViews();
        setClickListeners();
        initButtons();
        showPreview();
        initPopupMenu();
        loadPreferences();
        // Initial storage text, shown until updateStorageText writes real values.
        storageText.setText("0.64G/64G");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog only if it is showing. A hidden dialog keeps its
        // reference.
        Dialog dialog = progressDialog;

        if (dialog != null && dialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tears down only when sdAvailable is false, matching onResume, which binds and registers
        // only in that case. Streaming is stopped and the poller is ended before the service and
        // receiver are released.
        if (!CameraState.sdAvailable) {
            state.streaming = false;
            if (controller != null) {
                controller.stop();
            }
            stopFrameThread();
            unbindService(serviceConnection);
            unregisterReceiver(frameReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With sdAvailable set, the screen moves to camera search straight away and skips binding,
        // so the matching onPause skips unbinding.
        if (CameraState.sdAvailable) {
            goToSearchingCamera();
            return;
        }

        // Binding is asynchronous. The controller exists only after onServiceConnected, and that
        // callback also runs the state.mode sync.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        CameraLink.setCallback(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Get_Live_Frame_Success");

        // A new receiver is built on each resume and unregistered in onPause. Every
        // "Get_Live_Frame_Success" broadcast starts a separate FrameRenderTask thread.
        frameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "Get_Live_Frame_Success":
                        new Thread(new FrameRenderTask()).start();
                        break;
                }

            }
        };

        // Registered as not exported, so only broadcasts from within the app reach it.
        registerReceiver(frameReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // The UI is rebuilt from CameraState and the last frame is cleared, so an image from
        // before the pause is not shown.
        refreshUi();
        frameView.setBackgroundDrawable(null);
    }

    /**
     * Synchronized on the activity, but the work is posted to the UI thread. Event 260 refreshes
     * and starts preview when idle and unlocked. Event 65554 acts on the process state. Event
     * 65569 starts a FrameQueryTask. Every other event runs the post-return updates and starts
     * polling.
     */
    @Override
    public synchronized void onCommandResult(final int eventId, int what) {

        runOnUiThread(new Runnable() {
            public void run() {
                switch (eventId) {

                    case 260:
                        refreshUi();
                        if (!state.streaming && !state.uiLocked) {
                            startLiveView();
                        }
                        break;

                    case 65554:

                        int processValue = CameraState.getProcessState();
                        switch (processValue) {

                            // Process state 3 disables the popup WiFi entry, requests mode zero
                            // and sets pendingRestart. The progress dialog is left open here.
                            case 3:

                                setPopupWifiEnabled(false);
                                controller.requestModeZero();
                                state.pendingRestart = true;
                                break;

                            case 1:
                            case 5:
                            case 6:
                                startMode(processValue);
                                dismissProgressDialog();
                                break;

                            default:
                                restartLiveView();
                                dismissProgressDialog();
                                break;
                        }
                        break;

                    case 65569:
                        new Thread(new FrameQueryTask()).start();
                        break;

                    default:
                        // After returning from settings, scenes or the interval screen (mode 0, 1
                        // or 2), the scene label, storage text and exposure text are updated once.
                        // Mode is then set to -1 so that later results skip this step.
                        if (state.mode == 0 || state.mode == 1 ||  state.mode == 2) {
                            updateSceneLabel();
                            updateStorageText();
                            updateExposureText();
                            state.mode = -1;
                        }

                        refreshUi();
                        if (!state.frameLoopActive) {
                            startFrameThread();
                        }
                        dismissProgressDialog();
                        break;
                }
            }
        });
    }

    /**
     * Selecting the current mode does nothing. A value other than 1, 3 or 5 hides all buttons
     * without selecting any mode.
     */
    private void selectMode(int mode) {
        if (mode != selectedMode) {
            hideModeButtons();
            switch (mode) {
                case 3:
                    startModeAt(3, photoModeButton, photoModeLabel);
                    break;

                case 1:
                    startModeAt(1, movieModeButton, movieModeLabel);
                    break;

                case 5:
                    startModeAt(mode, timelapseModeButton, timelapseModeLabel);
                    break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first. Streaming is then stopped, the dispatcher worker
        // is stopped, and leaveActivity clears the reconnect flag and calls finish.
        super.onBackPressed();
        state.streaming = false;
        CommandDispatcher.stopWorker();
        leaveActivity();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Gets the service from the local binder. Each connection builds a new BleCommander
            // bound to it, with this activity as listener.
            bluetoothService = ((BluetoothLeService.LocalBinder) binder).getService();

            if (bluetoothService != null) {
                bluetoothService.setBleCallback(bluetoothCallback);
                controller = new BleCommander();
                controller.attachService(bluetoothService);
                controller.setListener(LiveViewActivity.this);
                // -1 means the post-return updates have already run, so preview and polling start
                // only if they are not running. 0, 1 and 2 show a progress dialog and send all
                // settings, sync the config or sync the display config.
                int cmdCode = state.mode;
                switch (cmdCode) {
                    case -1:
                        if (!state.streaming && !state.uiLocked) {
                            startLiveView();
                        }

                        if (!state.frameLoopActive) {
                            startFrameThread();
                        }
                        break;

                    case 0:
                        showProgress(getResources().getString(R.string.live_view_please_wait));
                        controller.sendAllSettings();
                        break;

                    case 1:
                        showProgress(getResources().getString(R.string.live_view_please_wait));
                        controller.syncConfig();
                        break;

                    case 2:
                        showProgress(getResources().getString(R.string.live_view_please_wait));
                        controller.syncDisplayConfig();
                        break;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped. The controller keeps its attached service.
            bluetoothService = null;
        }
    };
    /**
     * Assigned in onResume and unregistered in onPause.
     */
    BroadcastReceiver frameReceiver;

    /**
     * Reports Bluetooth events to this screen. Only connection changes trigger any UI; the other
     * callbacks log or do nothing.
     */
    private final BleCallback bluetoothCallback = new BleCallback() {
        @Override
        public void onDeviceFound(String address, String name, int rssi, int flags, byte[] record, ParcelUuid[] uuids) {
        }

        @Override
        public void onCharacteristicFound() {
            Log.e("ConnectingActivity", "onDeviceCharacteristicFound");
        }

        @Override
        public void onConnectionStateChanged(String address, final int connectionState) {
            Log.e("LiveViewActivityTest", "deviceAddress : " + address + " , state : " + connectionState);
            // Only connection states 0 and 3 show the disconnected dialog; every other state is
            // ignored. Confirming disconnects the service and returns to camera search.
            if (connectionState != 0 && connectionState != 3) {
                return;
            }
            // The dialog is built with the activity context.
            MessageDialog dialog = new MessageDialog(
                    LiveViewActivity.this
                    , getResources().getString(R.string.live_view_dialog_title)
                    , getResources().getString(R.string.live_view_camera_disconnected)
                    , false
            ) {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.bt_confirm) {
                        goToSearchingCamera();
                    }
                }
            };
            dialog.show();
        }

        @Override
        public void onRssiRead(String address, int rssi, int status) {
            Log.e("LiveViewActivityTest", "deviceAddress : " + address + " , rssi : " + rssi);
        }
    };
}
