/*
 * Plays back a movie stored on a camera reached over Bluetooth LE, drawing each decoded frame as
 * the background of the video container. onResume binds BluetoothLeService, and once it connects a
 * new BleCommander is built and prepareMovie sends the file name to start playback. Command
 * results then start a worker thread whose kind depends on the movie's format. That thread waits
 * until the previous frame arrives or a timeout passes, picks the next frame from elapsed time and
 * frame rate, and requests it. onRawFrame decodes the incoming bytes, shows the queued bitmaps and
 * advances currentFrame, which releases the waiting thread. PlaybackState and frameReady are
 * shared between UI callbacks and these worker threads.
 */
package com.zaldarix.bcc.activity;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;

import bluetooth.BleCallback;

import app.camera.CameraClient;

import app.camera.MovieFile;

import base.BaseActivity;

import theme.ThemeColors;

import ui.adapter.EditableRecyclerAdapter;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;
import com.zaldarix.bcc.view.BottomButton;

import java.util.ArrayList;
import java.util.List;

public class ViewMovieActivity extends BaseActivity implements
        View.OnClickListener, CommandListener {

    private LoadingDialog loadingDialog = null;
    private TextView liveLabel;
    private TextView playbackLabel;
    private RelativeLayout topLayout;
    private RelativeLayout videoContainer;
    private LinearLayout seekBarLayout;
    private View rangeBar;
    private TextView timeText;
    private TextView durationText;
    private BottomButton leftButton, centerButton, rightButton;
    private LinearLayout recordPanel;
    private LinearLayout previewPanel;
    private RecyclerView thumbnailList;
    private BottomButton actionButton;
    private EditableRecyclerAdapter thumbnailAdapter;
    /**
     * Backing list handed to thumbnailAdapter, so clearing it here changes what the grid shows.
     */
    private List frameItems = new ArrayList();
    /**
     * Stays null until the service connects, and a fresh instance replaces it on every
     * reconnection in onServiceConnected.
     */
    private BleCommander cameraSession;
    private RelativeLayout overlayLayout;
    private ImageButton playPauseButton;
    /**
     * Looked up once in readIntentExtras and stays null when the intent has no "file name" extra,
     * in which case prepareMovie sends nothing.
     */
    MovieFile movieFile = null;
    /**
     * Bound to the main looper, so frameReadyTask runs on the UI thread even though the loops that
     * read frameReady run on worker threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private PlaybackState playbackState = new PlaybackState();

    /**
     * Set only by frameReadyTask when the timeout passes; the waiting loops clear it when they
     * consume it, and cancelFrameTimeout also clears it.
     */
    private boolean frameReady = false;
    /**
     * Longest time a loader thread waits for a frame before it stops waiting and moves on.
     */
    private final int timeoutMillis = 5000;

    /**
     * Playback bookkeeping read and written by UI callbacks and loader threads. Loaders block
     * while currentFrame equals targetFrame, and each frame shown in onRawFrame increments
     * currentFrame, so the two values differing means the requested frame has arrived.
     */
    private static class PlaybackState {
        public int dataType;
        public String fileName;
        public int segment;
        CameraClient decoder = CameraClient.getInstance();
        public boolean playing = false;
        public boolean finished = false;
        public boolean detached = false;
        /**
         * Wall-clock start of playback in milliseconds, moved forward by each paused span so that
         * the elapsed time excludes pauses.
         */
        public Long startTime = null;
        public Long pauseTime = null;
        public Long frameTime = null;
        public String mode = "";
        public int currentFrame = 0;
        public int targetFrame = 0;
    }

    /**
     * Each call starts a new thread and returns without doing anything when the movie can't be
     * found. Formats 0 and 3 use FrameReader, format 1 uses FrameWaiter, and any other format
     * starts nothing.
     */
    private void startFrameLoader() {
        MovieFile movie = playbackState.decoder.getMovie(
                playbackState.fileName, playbackState.dataType);
        if (movie == null) {
            return;
        }

        switch (movie.getFormat()) {
            case 0:
            case 3:
                new Thread(new FrameReader()).start();
                break;
            case 1:
                new Thread(new FrameWaiter()).start();
        }
    }

    private void disableActionButton() {
        actionButton.setEnabled(false);
        actionButton.setIcon(R.drawable.zaldarix_logo);
        actionButton.setTextColor(ThemeColors.getColor(this,
                R.color.panelbtn_text_disabled));
    }

    private void bindViews() {
        liveLabel = (TextView) findViewById(R.id.live_label);
        playbackLabel = (TextView) findViewById(R.id.playback_label);
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        videoContainer = (RelativeLayout) findViewById(R.id.video_container);
        durationText = (TextView) findViewById(R.id.time_end);
        timeText = (TextView) findViewById(R.id.time_select);
        seekBarLayout = (LinearLayout) findViewById(R.id.seek_bar_layout);
        rangeBar = (View) findViewById(R.id.range_bar);
        leftButton = (BottomButton) findViewById(R.id.left_button);
        centerButton = (BottomButton) findViewById(R.id.center_button);
        rightButton = (BottomButton) findViewById(R.id.right_button);

        recordPanel = (LinearLayout) findViewById(R.id.record_panel);
        leftButton = (BottomButton) findViewById(R.id.left_button);
        previewPanel = (LinearLayout) findViewById(R.id.preview_panel);
        thumbnailList = (RecyclerView) findViewById(R.id.thumbnail_list);

        actionButton = (BottomButton) findViewById(R.id.action_button);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlay_layout);
        playPauseButton = (ImageButton) findViewById(R.id.pause_button);
    }

    private void readIntentExtras() {
        // Assumes the launching intent carries extras; "data type" is stored even when no file
        // name is given.
        Bundle extras = getIntent().getExtras();
        String fileName = extras.getString("file name");
        playbackState.dataType = extras.getInt("data type");
        if (fileName != null) {
            movieFile = playbackState.decoder.getMovie(fileName, playbackState.dataType);
        }
    }


    private void dismissLoadingDialog() {
        // Posted to the UI thread so loader threads and binder callbacks can call it too.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });

    }

    private void noOpSetup() {
    }

    private void setupIcons() {
        leftButton.setIcon(R.drawable.trash);
        leftButton.setText(R.string.delete);
        centerButton.setIcon(R.drawable.share);
        centerButton.setText(R.string.share);
        rightButton.setIcon(R.drawable.folder);
        rightButton.setText(R.string.move);
    }

    private void setupRecycler() {
        thumbnailList.setHasFixedSize(true);
        thumbnailAdapter = new EditableRecyclerAdapter(this, frameItems);
        // Four thumbnails per row.
        thumbnailList.setLayoutManager(new GridLayoutManager(this, 4));
        thumbnailList.setAdapter(thumbnailAdapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        this.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.panel_back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * true switches to the playback label and preview panel and makes the adapter editable. false
     * restores the live label and record panel, disables the action button and empties the
     * thumbnail list. Returns early if setupRecycler has not yet created the adapter.
     */
    private void setPreviewMode(boolean previewMode) {

        if (thumbnailAdapter==null){
            return;
        }
        thumbnailAdapter.setEditable(previewMode);

        if (previewMode) {
            liveLabel.setVisibility(View.GONE);
            playbackLabel.setVisibility(View.VISIBLE);
            previewPanel.setVisibility(View.VISIBLE);
            recordPanel.setVisibility(View.GONE);
        } else {
            liveLabel.setVisibility(View.VISIBLE);
            playbackLabel.setVisibility(View.GONE);
            previewPanel.setVisibility(View.GONE);
            recordPanel.setVisibility(View.VISIBLE);
            disableActionButton();
            frameItems.clear();
        }
    }


    private void prepareMovie() {
        showLoadingDialog();
        // Drops bitmaps left over from an earlier run, so they don't show as the first frames of
        // this one.
        CameraLink.getFrameQueue().clear();

        // Playback restarts from frame 0, and startTime is reset so that elapsed-time frame
        // selection counts from this request.
        if (null != movieFile) {
            playbackState.playing = true;
            playbackState.finished = false;
            playbackState.mode = CameraClient.currentMode;
            cameraSession.sendText37(movieFile.getName());
            playbackState.fileName = movieFile.getName();
            playbackState.currentFrame = 0;
            playbackState.targetFrame = 0;
            playbackState.startTime = System.currentTimeMillis();
        }
    }

    private void bindClickListeners() {
        liveLabel.setOnClickListener(this);
        playbackLabel.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        videoContainer.setOnClickListener(this);
    }

    private void showErrorDialog() {
        String title = this.getResources().getString(R.string.error);
        String msg = this.getResources().getString(
                R.string.open_video_error);
        // Confirming reports a null result to the dialog's listener, if one is set, and then
        // closes the dialog.
        new MessageDialog(this, title, msg, false) {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_confirm:
                        if (listener != null) {
                            listener.onResult(null);
                        }
                        close();
                        break;
                }
            }
        }.show();
    }

    private void showLoadingDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created once and reused. The key listener returns true for every key, so the
                // dialog swallows all keys. Back also finishes the activity.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(ViewMovieActivity.this);
                    loadingDialog
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog,
                                                     int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        finish();
                                        loadingDialog.dismiss();

                                    }
                                    return true;
                                }
                            });
                }

                loadingDialog.show();
            }
        });
    }

    private void scheduleFrameTimeout(int timeoutMillis) {
        handler.postDelayed(frameReadyTask, timeoutMillis);
    }

    private void cancelFrameTimeout() {
        // Clearing the flag as well keeps a timeout that already fired from ending the next wait
        // at once.
        handler.removeCallbacks(frameReadyTask);
        frameReady = false;
    }

    private final Runnable frameReadyTask = new Runnable() {
        @Override
        public void run() {
            frameReady = true;
        }
    };

    private void setupLayout() {
        int bottomHeight;

        topLayout.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.GONE);
        // Video area takes one third of the screen height; on a 1920 px tall screen this gives 640
        // px.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        bottomHeight = height / 3;

        ViewGroup.LayoutParams videoParams = videoContainer
                .getLayoutParams();
        videoParams.height = bottomHeight;
    }

    // Returns the current frame, whether a frame arrived or the timeout passed first
    public int waitForFrame() {
        scheduleFrameTimeout(timeoutMillis);

        while (playbackState.currentFrame == (playbackState.targetFrame)) {
            if (frameReady) {
                frameReady = false;
                return playbackState.currentFrame;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        cancelFrameTimeout();
        playbackState.currentFrame = playbackState.targetFrame;
        return playbackState.currentFrame;
    }

    /**
     * Waits like waitForFrame. On timeout it re-enables notifications and returns currentFrame
     * unchanged. Otherwise it turns elapsed time into a frame index, and returns -1 when the movie
     * can't be found or the index reaches the last frame.
     */
    public int readFrame(Long startTime, int type) {
        scheduleFrameTimeout(timeoutMillis);

        while (playbackState.currentFrame == playbackState.targetFrame) {
            if (frameReady) {
                frameReady = false;
                cameraSession.setNotifications(true);
                return playbackState.currentFrame;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        cancelFrameTimeout();

        playbackState.currentFrame = playbackState.targetFrame;
        int targetFrame;

        // Determine target frame based on elapsed time
        MovieFile movie = playbackState.decoder
                .getMovie(playbackState.fileName, type);
        if (movie == null) {
            return -1;
        }
        // The product is cast to int before integer division: 2500 ms elapsed at 30 fps gives
        // 75000 / 1000 = 75.
        targetFrame = (int) ((System.currentTimeMillis() - startTime)
                * movie.getFrameRate()) / 1000;

        // With 100 frames, indexes up to 98 are played and 99 or more ends playback, so the last
        // frame is never requested here.
        if (targetFrame < movie.getFrameCount() - 1) {
            playbackState.currentFrame = targetFrame;
        } else {
            return -1;
        }
        return playbackState.currentFrame;
    }

    /**
     * Computes the next frame for formats 0 and 3 and sends the request. The following frame is
     * requested by a new FrameReader started from onCommandResult, not by a loop here.
     */
    class FrameReader implements Runnable {

        @Override
        public void run() {
            int targetFrame = readFrame(playbackState.startTime,
                    playbackState.dataType);

            // End of movie, or movie missing. Playback is marked finished and the play button is
            // shown on the UI thread, so a later tap restarts through prepareMovie.
            if (targetFrame == -1) {
                playbackState.playing = false;
                playbackState.finished = true;
                ViewMovieActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playPauseButton.setVisibility(View.VISIBLE);
                    }
                });
                return;
            } else {
                if (playbackState.playing) {
                    Log.e("=>", "readFrameFromOpenFile ");
                    int mode = playbackState.decoder.getRotation(
                            playbackState.fileName, playbackState.dataType);
                    // The frame index is split into a block of 100 and an offset within it: frame
                    // 275 gives segment 2 and offset 75.
                    int segment = targetFrame / 100;
                    playbackState.segment = segment;
                    cameraSession.sendExtendedConfig(38,
                            targetFrame, mode, targetFrame
                                    % 100);
                    playbackState.frameTime = System.currentTimeMillis();
                    // currentFrame already equals this value after readFrame, so the next loader
                    // waits until onRawFrame increments currentFrame past it.
                    playbackState.targetFrame = targetFrame;
                    Log.e("=>", String.valueOf(targetFrame));

                } else {
                    // Nothing was requested, so no frame is awaited: a resume requests at once.
                    playbackState.targetFrame = -1;
                }
            }

        }
    }

    /**
     * For format 1, waits for the previous frame or the timeout and then requests more data by the
     * movie's timestamp and rotation, as long as playback is still on.
     */
    class FrameWaiter implements Runnable {

        @Override
        public void run() {
            int currentFrame = waitForFrame();
            MovieFile movie = playbackState.decoder
                    .getMovie(playbackState.fileName, playbackState.dataType);
            int rotate = playbackState.decoder.getRotation(
                    playbackState.fileName, playbackState.dataType);

            // Marks playback finished and stops taps on the video area from pausing.
            if (currentFrame == -1) {
                playbackState.playing = false;
                playbackState.finished = true;
                videoContainer.setClickable(false);
                return;
            }

            if (playbackState.playing) {
                cameraSession.sendTimedConfig(39,
                        (int) movie.getTimestamp(), rotate);
            }
        }
    }

    /**
     * Every value is handled as a failure: the session is reset, playback stops, the error dialog
     * is shown and the loading dialog is closed.
     */
    @Override
    public void onValueReceived(int value) {
        cameraSession.resetSession();
        playbackState.playing = false;
        showErrorDialog();
        dismissLoadingDialog();
    }

    @Override
    public synchronized void onRawFrame(final int type, final int sequence,
                                        final int index, final int passCode, final byte[] frameData) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (type) {
                    // Shows at most one queued bitmap per message and closes the loading dialog
                    // once the first frame is on screen.
                    case 38:
                        cameraSession.setNotifications(true);
                        CameraClient.getInstance().decodeFrame(frameData);

                        // Display the next frame in the queue, if available
                        if (!CameraLink.getFrameQueue().isEmpty()) {
                            Bitmap bitmap = (Bitmap) CameraLink.getFrameQueue().poll();
                            BitmapDrawable frame = new BitmapDrawable(
                                    getResources(), bitmap);
                            videoContainer.setBackgroundDrawable(frame);
                            playbackState.currentFrame++;
                            dismissLoadingDialog();
                        }
                        break;

                    case 39:
                        CameraClient.getInstance().decodeFrame(frameData);

                        // Drains the whole queue. Each bitmap advances currentFrame, and only the
                        // last one stays visible.
                        while (!CameraLink.getFrameQueue().isEmpty()) {
                            Bitmap bitmap = (Bitmap) CameraLink.getFrameQueue().poll();
                            BitmapDrawable frame = new BitmapDrawable(
                                    getResources(), bitmap);
                            videoContainer.setBackgroundDrawable(frame);
                            playbackState.currentFrame++;
                            dismissLoadingDialog();
                        }
                        break;

                }
            }
        });
    }

    @Override
    public synchronized void onCommandResult(final int code, int result) {

        // Results that arrive after onPause are dropped, so no loader is started while the
        // activity is in the background.
        if (playbackState.detached) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    // While playing, requests the frame at currentFrame again, using the same
                    // command for each format as the loader threads send. Other formats send
                    // nothing.
                    case 65573:
                        if (playbackState.playing) {
                            MovieFile movie = playbackState.decoder
                                    .getMovie(playbackState.fileName,
                                            playbackState.dataType);
                            int rotate = playbackState.decoder
                                    .getRotation(playbackState.fileName,
                                            playbackState.dataType);
                            int type = movie.getFormat();

                            switch (type) {
                                case 1:
                                    cameraSession.sendTimedConfig(
                                            39,
                                            (int) movie.getTimestamp(), rotate);
                                    break;

                                case 0:
                                case 3:
                                    playbackState.segment = playbackState.currentFrame / 100;
                                    cameraSession.sendExtendedConfig(
                                            38,
                                            playbackState.currentFrame, rotate,
                                            playbackState.currentFrame % 100);
                                    playbackState.frameTime = System
                                            .currentTimeMillis();
                                    playbackState.targetFrame = playbackState.currentFrame;
                                    break;
                            }
                        }
                        break;

                    // Both codes start the next loader thread, which keeps the frame request cycle
                    // going.
                    case 65574:
                        startFrameLoader();
                        break;

                    case 65575:
                        startFrameLoader();
                        break;
                }

            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Resume. The paused span is added to startTime, so with a start at 10000, a pause at
            // 15000 and a resume at 18000, startTime becomes 13000 and elapsed time picks up at
            // 5000 ms.
            case R.id.pause_button:
                showLoadingDialog();
                playbackState.playing = true;
                playPauseButton.setVisibility(View.GONE);
                if (playbackState.pauseTime != null) {
                    playbackState.startTime += (System.currentTimeMillis() - playbackState.pauseTime);
                }
                // A finished movie is restarted from frame 0 through prepareMovie, which resets
                // startTime anyway.
                if (!playbackState.finished) {
                    startFrameLoader();
                } else {
                    prepareMovie();
                }
                break;

            // Tapping the video pauses playback. Loaders still running see playing false and send
            // no further request.
            case R.id.video_container:
                playbackState.playing = false;
                playPauseButton.setVisibility(View.VISIBLE);
                playbackState.pauseTime = System.currentTimeMillis();
                break;

            case R.id.center_button:
                thumbnailAdapter.refreshItem(0);
                break;

            case R.id.right_button:
                thumbnailAdapter.refreshItem(1);
                break;

            // The playback label leaves preview mode and the live label enters it.
            case R.id.playback_label:
                setPreviewMode(false);
                break;
            case R.id.live_label:
                setPreviewMode(true);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 16:9 height from the current width: 1920 px wide gives 1080 px. Both orientations use
        // this same formula, and only the toolbar's visibility differs.
        int videoHeightFull = (int) (metrics.widthPixels / 16.f * 9.f);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.detail_toolbar).setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = videoContainer
                    .getLayoutParams();
            layoutParams.height = videoHeightFull;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.detail_toolbar).setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = videoContainer
                    .getLayoutParams();
            layoutParams.height = videoHeightFull;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before bindViews, and bindViews must run before the steps that
        // use its fields. readIntentExtras sets movieFile before onResume can lead to
        // prepareMovie.
        setContentView(R.layout.activity_detail);

        noOpSetup();
        setupToolbar();
        bindViews();
        bindClickListeners();
        setupIcons();
        setupLayout();
        setupRecycler();

        actionButton.setText(R.string.delete_selected);

        disableActionButton();
        readIntentExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * cameraSession is created only after the service connects, so onPause stops it only when it
     * exists.
     */
    @Override
    protected void onPause() {
        super.onPause();

        playbackState.playing = false;
        // Makes onCommandResult ignore late results while the service is unbound.
        playbackState.detached = true;

        if (cameraSession != null) {
            cameraSession.stop();
        }
        // Paired with the bindService in onResume, which runs on every resume.
        unbindService(bleConnection);

    }

    @Override
    protected void onResume() {
        super.onResume();
        playbackState.detached = false;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Each bind leads to onServiceConnected, which builds a new session and restarts the movie
        // from frame 0.
        bindService(gattServiceIntent, bleConnection, BIND_AUTO_CREATE);
        CameraLink.setCallback(this);

    }

    private final ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothLeService bluetoothService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            if (bluetoothService != null) {
                bluetoothService.setBleCallback(bleCallback);
                cameraSession = new BleCommander();
                cameraSession.attachService(bluetoothService);
                cameraSession.setListener(ViewMovieActivity.this);
                prepareMovie();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private final BleCallback bleCallback = new BleCallback() {

        @Override
        public void onRssiRead(String deviceAddress, int rssi, int scanRecord) {
            Log.e("LiveViewActivityTest", "deviceAddress : " + deviceAddress
                    + " , rssi : " + rssi);

        }

        @Override
        public void onCharacteristicFound() {
            Log.e("ConnectingActivity", "onDeviceCharacteristicFound");
        }

        // Only disconnect and disconnecting act: they show an error dialog whose confirm button
        // just closes it. Connected and connecting are logged only.
        @Override
        public void onConnectionStateChanged(String deviceAddress, int status) {
            Log.e("LiveViewActivityTest", "deviceAddress : " + deviceAddress
                    + " , state : " + status);


            switch (status) {
                case BluetoothProfile.STATE_CONNECTED:

                    break;
                case BluetoothProfile.STATE_CONNECTING:

                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                case BluetoothProfile.STATE_DISCONNECTING:
                    String title = getResources().getString(R.string.error);
                    String msg = getResources().getString(
                            R.string.live_view_exit_msg);
                    // The dialog is built on the activity context.
                    new MessageDialog(ViewMovieActivity.this, title, msg, false) {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.bt_confirm:
                                    close();
                                    break;
                            }
                        }
                    }.show();

                    break;
            }
        }

        @Override
        public void onDeviceFound(String name, String mac, int rssi, int deviceType,
                      byte[] scanRecord, ParcelUuid[] uuids) {

        }

    };
}
