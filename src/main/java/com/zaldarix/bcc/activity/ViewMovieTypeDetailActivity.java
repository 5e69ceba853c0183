/*
 * Lists the camera's movie files of one data type, loads their thumbnails over Bluetooth LE, and
 * lets the user delete selected files or save them to the phone. A bound BluetoothLeService drives
 * a BleCommander. Its replies return through onCommandResult and onRawFrame, which decide the next
 * request from the mode and the counters in PlaybackState. Background threads wait on those
 * counters. A main-looper Handler sets a shared timeout flag, and the threads poll that flag every
 * 10 ms. The service is bound in onResume and released in onPause or onDestroy, depending on the
 * exiting flag.
 */
package com.zaldarix.bcc.activity;

import app.camera.MovieFile;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import callback.DialogCallback;
import listener.ItemClickListener;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.camera.protocol.CameraState;

import app.camera.CameraClient;
import bluetooth.BleCallback;

import theme.ThemeColors;

import base.BaseActivity;

import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.ViewMovieContainer;
import com.zaldarix.bcc.service.BluetoothLeService;
import com.zaldarix.bcc.view.BottomButton;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Acts as the click handler for the two edit labels and two bottom buttons, the item listener for
 * the movie grid, and the command listener that BleCommander reports camera replies to.
 */
public class ViewMovieTypeDetailActivity extends BaseActivity implements View.OnClickListener,
        ItemClickListener,
        CommandListener {

    private ViewMovieContainer movieContainer;
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private BottomButton firstButton;
    private BottomButton secondButton;

    /**
     * Set once in loadIntentData from the file manager for the chosen type; stays null when the
     * intent type is not 0, 1 or 3.
     */
    private List movieList; // MovieFile
    private BleCommander movieController;
    /**
     * Bound to the main looper, so the timeout and reset tasks run on the UI thread while the
     * worker threads poll the flags they change.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by timeoutTask and polled by the busy-wait loops; one flag is shared by every wait, so
     * cancelTimeout must clear it before the next wait starts.
     */
    private boolean timeoutFlag = false;
    private final int timeoutMillis = 5000;

    private LoadingDialog progressDialog;
    private ProgressDialog transferDialog;

    private PlaybackState state = new PlaybackState();

    /**
     * Holds the progress of the current thumbnail or transfer job; it is read and written from the
     * UI thread and from the loader threads without locking.
     */
    private static class PlaybackState
    {
        public int dataType;
        /**
         * Absolute index of the next frame expected from the camera; onFrameReceived and the type
         * 1 save path advance it.
         */
        public int frameIndex;
        /**
         * Snapshot of frameIndex taken when a request is sent; waitForNextFrame compares against
         * it to see whether the camera answered.
         */
        public int savedFrameIndex;
        /**
         * A transfer proceeds in batches of at most 20 frames: batchStart is the first absolute
         * frame of the batch, batchNumber is that frame divided by 100, and batchSize is the frame
         * count requested.
         */
        public int batchStart;
        public int batchNumber;
        public int batchSize;
        public String fileName;

        CameraClient fileManager = CameraClient.getInstance();
        /**
         * While true, onFrameReceived drops incoming frames; openCurrentFile clears it for types 0
         * and 3, and a cancel or end of transfer sets it again.
         */
        public boolean stopped = true;
        /**
         * Set before leaving the screen (back, toolbar up, opening a movie); onPause then stops
         * the commander and unbinds, and onResume rebinds when it sees it set.
         */
        public boolean exiting = false;
        public boolean bound = false;
        /**
         * True for the 3 seconds after a cancel, so late 65588 and 65585 replies start no new
         * batch until resetTask clears it.
         */
        public boolean reset = false;
        public String mode = "";
        public String currentPath = "";
        /**
         * Marks that a thumbnail loader has already claimed a file to open; findNextThumbnail
         * clears it on entry and returns null if it is set again during its wait.
         */
        public boolean updatePending = false;
        /**
         * fileCount and openCount form the "opened/total" title of the transfer dialog, for
         * example "2/3" while the second of three selected files is saved.
         */
        public int fileCount = 0;
        public int openCount = 0;

        /**
         * Counts the files that are selected and have at least one frame, the same test
         * getSelectedFile uses. It also resets openCount, so it must run before openCurrentFile
         * starts a new save.
         */
        public void countFiles() {
            fileCount = 0;
            openCount = 0;
            List files = fileManager.getMovieFiles(dataType);

            if (files != null && files.size() > 0) {
                for (int i = 0; i < files.size(); i++) {
                    if (((MovieFile) files.get(i)).isSelected() && ((MovieFile) files.get(i)).getFrameCount() > 0) {
                        fileCount++;
                    }
                }
            }
        }
    }


    /**
     * 實例化 {@link ViewMovieTypeDetailActivity} 物件。
     */
    public ViewMovieTypeDetailActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_view_movie_type_detail);
        initToolbar();
        bindViews();
        setListeners();
        loadIntentData();
    }

    /**
     * onPause already unbinds when exiting is set, so the unbind here is skipped in that case to
     * avoid unbinding the connection twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        movieContainer.clearSelection();
        CameraClient.getInstance().stopWriting();
        if(state.bound && !state.exiting) {
            state.bound = false;
            unbindService(serviceConnection);
        }
    }

    /**
     * When the screen is left through an exit path, the camera command is stopped and the service
     * is released here; otherwise the binding is kept across the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        movieContainer.detach();
        if(state.exiting) {
            if(movieController != null) {
                movieController.stop();
            }
            unbindService(serviceConnection);
        }
    }

    /**
     * Binds when there is no binding yet, or when the last pause released it because exiting was
     * set. Clearing exiting here lets a return from the movie viewer start a new session.
     */
    @Override
    protected void onResume() {
        super.onResume();
        movieContainer.setListener(this);
        if(!state.bound || state.exiting) {
            state.bound = true;
            state.exiting = false;
            Intent bindIntent = new Intent(this, BluetoothLeService.class);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
            CameraLink.setCallback(this);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Each connection builds a new BleCommander wired to this activity and starts a thumbnail
        // pass from the first incomplete file; nothing is sent before this point.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (mBluetoothLeService != null) {
                mBluetoothLeService.setBleCallback(callback);
                movieController = new BleCommander();
                movieController.attachService(mBluetoothLeService);
                movieController.setListener(ViewMovieTypeDetailActivity.this);
                new Thread(new ThumbnailLoader(true)).start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };


    private final BleCallback callback = new BleCallback() {

        @Override
        public void onDeviceFound(String address, String name, int rssi, int type, byte[] scanRecord, ParcelUuid[] uuids) {
        }

        // Both disconnect states show a message dialog; its confirm button only closes that
        // dialog.
        @Override
        public void onConnectionStateChanged(String deviceAddress, int state){


            Log.e("LiveViewActivityTest","deviceAddress : " + deviceAddress+" , state : "+ state);
            switch (state){
                case BluetoothGatt.STATE_DISCONNECTED:
                case BluetoothGatt.STATE_DISCONNECTING:{
                    String title = getResources().getString(R.string.title_dialog_default);
                    String message = getResources().getString(R.string.hint_close_app);
                    MessageDialog dialog = new MessageDialog(ViewMovieTypeDetailActivity.this, title, message, false) {
                        @Override
                        public void onClick(View view) {
                            switch(view.getId()) {
                                case R.id.bt_confirm:
                                    close();
                                    break;
                            }
                        }
                    };
                    dialog.show();

                }break;


            }

        }

        @Override
        public void onRssiRead(String deviceAddress, int rssi, int status) {
            Log.e("LiveViewActivityTest","deviceAddress : " + deviceAddress+" , rssi : "+ rssi);

        }

        @Override
        public void onCharacteristicFound() {
            Log.e("ConnectingActivity","onDeviceCharacteristicFound");
        }


    };


    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        state.exiting = true;
                        finish();
                    }
                }
        );
    }

    private void bindViews() {
        primaryLabel = (TextView) findViewById(R.id.primary_label);
        secondaryLabel = (TextView) findViewById(R.id.secondary_label);
        movieContainer = (ViewMovieContainer) findViewById(R.id.movie_container);
        firstButton = (BottomButton) findViewById(R.id.button_primary);
        secondButton = (BottomButton) findViewById(R.id.button_secondary);
    }

    private void setListeners() {
        primaryLabel.setOnClickListener(this);
        secondaryLabel.setOnClickListener(this);
        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);
    }

    /**
     * Reads the title resource and the data type from the intent extras. The extras must be
     * present, because the bundle is used without a null check.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        int titleID = bundle.getInt("title");
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        titleLabel.setText(titleID);

        int type = bundle.getInt("type");
        switch (type) {
            case 0:
                movieList = state.fileManager.getMovieFiles(0);
                state.dataType = 0;
                break;
            case 1:
                movieList = state.fileManager.getMovieFiles(1);
                state.dataType = 1;
                break;
            case 3:
                movieList = state.fileManager.getMovieFiles(3);
                state.dataType = 3;
                break;
            // Other types leave movieList null, so the grid is never filled and the buttons keep
            // their layout defaults.
            default:
        }

        if(movieList != null) {
            movieContainer.setItems(movieList, false);

            firstButton.setText(R.string.button_delete);
            setFirstButtonState(false);


            secondButton.setText(R.string.button_save_movie);
            setSecondButtonState(false);

            // Without a ready camera the edit and cancel labels are hidden, so no selection mode
            // can be entered.
            if(!CameraState.ready) {
                primaryLabel.setVisibility(View.GONE);
                secondaryLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In edit mode a tap only toggles a selection, and both buttons are enabled while at least one
     * file is selected. Outside edit mode a tap opens the viewer for that position, but only when
     * the camera is ready.
     */
    @Override
    public void onItemClick(int id, int position) {
        if(movieContainer.isEditable()) {
            if(movieContainer.getSelectedCount() == 0) {
                setFirstButtonState(false);
                setSecondButtonState(false);
            } else {
                setFirstButtonState(true);
                setSecondButtonState(true);
            }
        } else {
            if(CameraState.ready) {
                // Marks the exit so onPause releases the service before the viewer takes the link;
                // onResume rebinds on return.
                state.exiting = true;
                openMovieActivity(ViewMovieActivity.class, position);
            }
        }
    }

    /**
     * Called for a value reply from the camera; the commander session is reset, the transfer
     * dialog is dropped and the failure message is shown.
     */
    @Override
    public void onValueReceived(int subcode) {
        movieController.resetSession();
        showCancelDialog();
        dismissTransferDialog();
    }

    /**
     * Synchronized and posted to the UI thread, so replies are handled one at a time in arrival
     * order. Replies after exiting is set are ignored. The current file is looked up again from
     * fileName for every reply.
     */
    @Override
    public synchronized void onCommandResult(final int command, final int value) {
        if(state.exiting) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, state.dataType);

                switch (command) {
                    // Reply to an open request (sendText37). It is acted on only when the value
                    // equals the id of the file named in fileName. Thumbnail mode then asks for
                    // preview data with code 42, 43 or 44 for types 0, 1 and 3.
                    case 65573:
                        if (selectedFile.getId() == value) {
                            if (state.mode.equals(CameraClient.MODE_THUMBNAIL)) {
                                int fileID = state.fileManager.getFileId(state.fileName, state.dataType);

                                switch (selectedFile.getType()) {
                                    case 0:{
                                        movieController.sendExtendedConfig(42, 0, fileID, 0);
                                        Log.e("readFrameFromOpenFile_t", String.valueOf(fileID));
                                    }break;

                                    case 1:{
                                        movieController.sendTimedConfig(43, (int)selectedFile.getId(), fileID);
                                        Log.e("readFileFormOpenFile_t", String.valueOf(fileID));
                                    }break;

                                    case 3:{
                                        movieController.sendExtendedConfig(44, 0, fileID, 0);
                                        Log.e("readFrameFromOpenFile_t", String.valueOf(fileID));
                                    }break;

                                }
                            } else if (state.mode.equals(CameraClient.MODE_TRANSFER)) {
                                updateProgress(0);
                                int fileID = state.fileManager.getFileId(state.fileName, state.dataType);
                                switch (selectedFile.getType()) {
                                    case 0:{
                                        // For example, with frameIndex 0 and a 45-frame file,
                                        // batchNumber is 0 and batchSize is 20, so frames 0 to 19
                                        // are requested with an offset of 0 within the hundred.
                                        state.batchNumber = state.frameIndex / 100;
                                        state.batchSize = getBatchSize(state.dataType, state.frameIndex);

                                        movieController.sendScheduleConfig(41, state.batchStart,
                                                state.batchSize, fileID, state.batchStart % 100);
                                    }break;

                                    case 1:{
                                        movieController.sendTimedConfig(37, (int)selectedFile.getId(), fileID);
                                        // waitForNextFrame returns -1 once frameIndex moves past
                                        // this snapshot, which happens when the file arrives in
                                        // onRawFrame case 37.
                                        state.savedFrameIndex = state.frameIndex;
                                    }break;

                                    case 3:{
                                        state.batchNumber = state.frameIndex / 100;
                                        state.batchSize = getBatchSize(state.dataType, state.frameIndex);

                                        if (selectedFile.isRaw()) {
                                            movieController.sendScheduleConfig(41, state.batchStart,
                                                    state.batchSize, fileID, state.batchStart % 100);
                                        } else {
                                            movieController.sendAlternateScheduleConfig(40, state.batchStart,
                                                    state.batchSize, fileID, state.batchStart % 100);
                                        }
                                    }break;

                                }
                            }

                        }break;

                    // Replies 65588 and 65585 start the next batch reader, in encoded mode (code
                    // 40) and in plain mode (code 41) respectively, unless a cancel is still
                    // settling.
                    case 65588:{
                        if (state.reset) {
                            break;
                        }
                        requestFrames(true);
                    }break;

                    case 65585:{
                        if (state.reset) {
                            break;
                        }
                        requestFrames(false);

                    }break;

                    // Both replies continue whichever job is running: the next thumbnail in
                    // thumbnail mode, or the type 1 completion wait in transfer mode.
                    case 65574:{

                        resumeTransfer();
                    }break;
                    case 65575:{
                        resumeTransfer();
                    }break;

                    // Reply to a delete request; after the local copy and index are updated,
                    // refreshView sends the next delete or finishes the clear.
                    case 65576:{
                        state.fileManager.deleteFile(state.fileName);
                        state.fileManager.refreshIndex();
                        refreshView();
                    }break;
                }
            }
        });
    }

    /**
     * Returns the first file of the given type that is selected and has frames, or null. As a side
     * effect it makes that file current and zeroes all frame and batch counters.
     */
    public MovieFile getSelectedFile(int type) {
        Log.e("ViewMovieDataManager", "getIsSelectFile");
        List files = state.fileManager.getMovieFiles(type);

        if(files != null && files.size() >0) {
            for (int i=0; i < files.size(); i++) {
                if(((MovieFile) files.get(i)).isSelected() && ((MovieFile) files.get(i)).getFrameCount() > 0 ) {
                    state.fileName = ((MovieFile) files.get(i)).getName();
                    state.frameIndex = 0;
                    state.savedFrameIndex = 0;
                    state.batchStart = 0;
                    state.batchSize = 0;
                    // Emptying the shared queues keeps leftover frames from the previous file out
                    // of the new output.
                    CameraLink.getFrameQueue().clear();
                    CameraLink.getEventQueue().clear();
                    return (MovieFile)files.get(i);
                }
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the exit after the superclass call, which is still before onPause runs, so the
        // pause releases the service.
        state.exiting = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.primary_label: {
                movieContainer.setEditable(true);
                primaryLabel.setVisibility(View.GONE);
                secondaryLabel.setVisibility(View.VISIBLE);
            }break;

            case R.id.secondary_label: {
                movieContainer.setEditable(false);
                movieContainer.clearSelection();
                primaryLabel.setVisibility(View.VISIBLE);
                secondaryLabel.setVisibility(View.GONE);
                setFirstButtonState(false);
                setSecondButtonState(false);
            }break;

            case R.id.button_primary: {
                showConfirmDialog();
            }break;

            // Stops any running command (such as a thumbnail fetch) before switching to transfer
            // mode. The mode must change before openCurrentFile so the 65573 reply is read as a
            // download.
            case R.id.button_secondary: {

                movieController.stop();
                showTransferDialog(getResources().getString(R.string.menu_view_save_hint));

                state.mode = CameraClient.MODE_TRANSFER;
                state.countFiles();
                openCurrentFile();
            }break;

            default:
        }
    }

    /**
     * Writes one received frame from the shared queues to the output and advances the progress. It
     * is synchronized so frames are appended in order, and it does nothing while stopped is set.
     */
    private synchronized void onFrameReceived(int imageType, int command) {
        MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, state.dataType);

        if(state.stopped) {
            return;
        }

        switch (imageType) {
            case 0:{
                if (!CameraLink.getFrameQueue().isEmpty()
                        && state.frameIndex < selectedFile.getFrameCount()) {

                    Bitmap bitmap = (Bitmap) CameraLink.getFrameQueue().poll();
                    if (bitmap != null) {
                        state.fileManager.writeBitmap(bitmap);
                    }
                    // Only replies 41 and 36 advance the counter in this branch; a type 0 frame
                    // that arrives under code 40 is written without moving frameIndex.
                    if (command == 41 || command == 36) {
                        updateProgress(100 * (state.frameIndex + 1) / selectedFile.getFrameCount());
                        state.frameIndex++; }
                }
            }break;

            case 1:{
                if (command == 40 && !CameraLink.getEventQueue().isEmpty()
                        && state.frameIndex < selectedFile.getFrameCount()) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(
                            (byte[]) CameraLink.getEventQueue().poll());

                    if (byteBuffer != null) {
                        // The last frame of the file is appended with the end flag true; for a
                        // 30-frame file, that is when frameIndex reaches 29.
                        if (state.frameIndex < selectedFile.getFrameCount() -1) {
                            state.fileManager.appendFrame(byteBuffer, false);
                        } else {
                            state.fileManager.appendFrame(byteBuffer, true);
                        }
                    }
                    // Progress counts the frame just written; for frame index 9 of 50 this gives
                    // 100 * 10 / 50 = 20 percent.
                    updateProgress(100 * (state.frameIndex + 1) / selectedFile.getFrameCount());
                    state.frameIndex++; }
            }break;

            default:
        }
    }

    /**
     * Dispatches raw data from the camera on the UI thread by command code. Frame codes are
     * accepted only for the exact frame expected next, so duplicates and out-of-order frames are
     * dropped.
     */
    @Override
    public void onRawFrame(int command, final int imageType, final int subcode, final int frameIndex, final byte[] data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (command) {
                    case 36:{
                        // The camera numbers frames within a block of 100; adding batchNumber *
                        // 100 gives the absolute index. For example, frame 20 in block 1 matches
                        // frameIndex 120.
                        if (frameIndex + state.batchNumber * 100 == state.frameIndex) {
                            CameraClient.getInstance().writeFrame(data);
                            onFrameReceived(0, command);
                        }
                    }break;

                    // Code 37 brings a whole type 1 video, which is saved under the file's name.
                    // Bumping frameIndex is what ends the FrameWaiter wait.
                    case 37:{
                        MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, state.dataType);
                        CameraClient.getInstance().saveVideoFile(data, selectedFile.getName(), getContentResolver());
                        state.frameIndex++;
                        updateProgress(100);
                    }break;

                    case 40:{
                        if (frameIndex + state.batchNumber * 100 == state.frameIndex) {
                            if (imageType == 0) {
                                CameraClient.getInstance().writeFrame(data);
                                onFrameReceived(imageType, command);
                            } else if (imageType == 1) {
                                CameraClient.getInstance().writeThumbnail(data);
                                onFrameReceived(imageType, command);
                            }
                        }
                    }break;

                    case 41:{
                        if (frameIndex + state.batchNumber * 100 == state.frameIndex) {
                            CameraClient.getInstance().writeFrame(data);
                            onFrameReceived(0, command);
                        }
                    }break;

                    // Thumbnail data is stored only when its code matches the list's type (42 for
                    // 0, 43 for 1, 44 for 3); notifications are switched back on and the grid is
                    // redrawn.
                    case 42: {
                        if (state.dataType == 0) {
                            movieController.setNotifications(true);
                            CameraClient.getInstance().writeFileData(subcode, data, state.dataType);

                            movieContainer.refresh();
                        }
                    }break;

                    case 43: {
                        if (state.dataType == 1) {
                            movieController.setNotifications(true);
                            CameraClient.getInstance().writeFileData(subcode, data, state.dataType);

                            movieContainer.refresh();
                        }
                    }break;

                    case 44: {
                        if (state.dataType == 3) {
                            movieController.setNotifications(true);
                            CameraClient.getInstance().writeFileData(subcode, data, state.dataType);

                            movieContainer.refresh();
                        }
                    }break;
                }
            }
        });
    }

    private void setFirstButtonState(boolean state) {
        if(state) {
            firstButton.setEnabled(true);
            firstButton.setIcon(R.drawable.ic_delete_enabled);
            firstButton.setTextColor(ThemeColors.getColorStateList(this, R.color.white));
        } else {
            firstButton.setEnabled(false);
            firstButton.setIcon(R.drawable.ic_delete_disabled);
            firstButton.setTextColor(ThemeColors.getColor(this, R.color.table_divider));
        }
    }

    private void setSecondButtonState(boolean state) {
        if(state) {
            secondButton.setEnabled(true);
            secondButton.setIcon(R.drawable.ic_save_enabled);
            secondButton.setTextColor(ThemeColors.getColorStateList(this, R.color.white));
        } else {
            secondButton.setEnabled(false);
            secondButton.setIcon(R.drawable.ic_save_disabled);
            secondButton.setTextColor(ThemeColors.getColor(this, R.color.table_divider));
        }
    }

    /**
     * Passes the file name and data type under the keys "file name" and "data type"; position
     * indexes movieList, which mirrors the grid.
     */
    private void openMovieActivity(Class cls, int position) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        Bundle bundle = new Bundle();
        bundle.putString("file name", ((MovieFile) movieList.get(position)).getName());
        bundle.putInt("data type", state.dataType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showConfirmDialog() {
        String title = getResources().getString(R.string.title_dialog_default);
        String message = getResources().getString(R.string.hint_clear_storage);

        MessageDialog dialog = new MessageDialog(this, title, message, true, new DialogCallback() {
            @Override
            public void onCancel() {
            }

            // Confirming shows the spinner and switches to clear mode; refreshView then deletes
            // one selected file per 65576 reply until none remain.
            @Override
            public void onConfirm(String note) {
                showProgress(null);
                state.mode = CameraClient.MODE_CLEAR;

                reloadFiles();
            }
        });
        dialog.hideTitle();
        dialog.show();
    }

    private void showCancelDialog() {
        String title = getResources().getString(R.string.title_dialog_default);
        String message = getResources().getString(R.string.hint_transfer_failed);

        MessageDialog dialog = new MessageDialog(this, title, message, false) {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                    case R.id.bt_confirm:
                        // notify the dialog's confirm callback, if one was set, before closing
                        if (listener != null) {
                            listener.onConfirm(null);
                        }
                        close();
                        break;
                }
            }
        };
        dialog.show();
    }

    private void reloadFiles() {
        refreshView();
    }

    /**
     * Opens the next file to save, or wraps up the transfer when none is left. It runs on the UI
     * thread because it touches views and is also called from worker threads.
     */
    private void openCurrentFile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MovieFile selectedFile = getSelectedFile(state.dataType);
                if(selectedFile != null) {
                    state.fileManager.stopWriting();
                    // Types 0 and 3 create an output path and reopen the frame gate. Non-raw type
                    // 3 files pass true for the encoded output. Type 1 needs neither, since its
                    // file arrives whole in code 37.
                    switch (selectedFile.getType()) {

                        case 0:{
                            state.currentPath = state.fileManager.createOutputPath(selectedFile,0, false);
                            state.stopped = false;
                        }break;

                        case 3:{
                            if (selectedFile.isRaw()) {
                                state.currentPath = state.fileManager.createOutputPath(selectedFile,0, false);
                            } else {
                                state.currentPath = state.fileManager.createOutputPath(selectedFile,0, true);
                            }
                            state.stopped = false;
                        }break;

                    }
                    Log.e("openFile", selectedFile.getName());
                    movieController.sendText37(selectedFile.getName());
                    state.openCount++;
                } else {
                    movieContainer.refresh();
                    movieContainer.setEditable(false);
                    movieContainer.clearSelection();
                    primaryLabel.setVisibility(View.VISIBLE);
                    secondaryLabel.setVisibility(View.GONE);
                    setFirstButtonState(false);
                    setSecondButtonState(false);
                    dismissTransferDialog();

                    new Thread(new ThumbnailLoader(true)).start();
                }

            }
        });
    }

    public void showTransferDialog(String title) {
        // Cancelling a save resets the UI and counters at once and restarts thumbnail loading; the
        // partial output file is removed later by resetTask.
        transferDialog = new ProgressDialog(this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                movieContainer.clearSelection();
                movieContainer.refresh();

                setFirstButtonState(false);
                setSecondButtonState(false);
                dismissTransferDialog();
                // reset blocks further batch requests until resetTask clears it 3 seconds later,
                // giving the camera time to stop before the output file is deleted.
                state.reset = true;
                showProgress(getResources().getString(R.string.hint_cancelling));
                postResetDelayed(3000);
                movieController.stop();
                state.stopped = true;
                state.frameIndex = 0;
                state.savedFrameIndex = 0;
                state.batchStart = 0;
                state.batchSize = 0;
                CameraLink.getFrameQueue().clear();
                CameraLink.getEventQueue().clear();

                new Thread(new ThumbnailLoader(true)).start();
                movieContainer.setEditable(false);
                primaryLabel.setVisibility(View.VISIBLE);
                secondaryLabel.setVisibility(View.GONE);
            }
        });

        transferDialog.setTitle(title);
        transferDialog.setMessage(getResources().getString(R.string.hint_wait));
        transferDialog.setHint("%");
        transferDialog.show();
    }

    /**
     * Safe to call from any thread since the work is posted to the UI thread; the single
     * LoadingDialog is created on first use and reused, and a null message keeps the previous
     * text.
     */
    private void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog == null) {
                    progressDialog = new LoadingDialog(ViewMovieTypeDetailActivity.this);
                }
                if(message != null) {
                    progressDialog.setMessage(message);
                }
                progressDialog.show();
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void dismissTransferDialog() {
        if(transferDialog != null && transferDialog.isShowing()) {
            transferDialog.dismiss();
        }
    }

    /**
     * Schedules timeoutTask on the main handler; the waiting thread sees the expiry only through
     * timeoutFlag.
     */
    private void postTimeoutDelayed(int time) {
        handler.postDelayed(timeoutTask, time);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
        timeoutFlag = false;
    }

    /**
     * Sets the flag only; the polling loop decides what a timeout means, such as a retry or
     * marking a thumbnail complete.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            timeoutFlag = true;
        }
    };

    private void postResetDelayed(int time) {
        handler.postDelayed(resetTask, time);
    }

    /**
     * Runs after a cancel. It stops writing, deletes the partial file at currentPath, zeroes the
     * counters, empties the queues, lifts the reset block and hides the "cancelling" spinner.
     */
    private final Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    state.fileManager.stopWriting();
                    new File(state.currentPath).delete();
                    state.frameIndex = 0;
                    state.savedFrameIndex = 0;
                    state.batchStart = 0;
                    state.batchSize = 0;
                    CameraLink.getFrameQueue().clear();
                    CameraLink.getEventQueue().clear();

                    state.reset = false;
                    dismissProgress();
                }
            });
        }
    };

    /**
     * One step of clearing storage. It asks the camera to delete the next selected file, or
     * restores the list when none is left. When the type-100 list lookup returns null the screen
     * closes.
     */
    private void refreshView() {
        MovieFile selectedFile = getSelectedFile(state.dataType);

        if (selectedFile != null) {
            Log.e("ViewMovieTypeDetail","file != null");
            movieController.sendText40(selectedFile.getName());
        } else {
            if(state.fileManager.getMovieFiles(100) != null){
                Log.e("ViewMovieTypeDetail","file = null");
                movieContainer.refresh();
                movieContainer.setEditable(false);
                movieContainer.clearSelection();
                primaryLabel.setVisibility(View.VISIBLE);
                secondaryLabel.setVisibility(View.GONE);
                setFirstButtonState(false);
                setSecondButtonState(false);
                dismissProgress();

                new Thread(new ThumbnailLoader(true)).start();


            }else{
                primaryLabel.setVisibility(View.GONE);
                secondaryLabel.setVisibility(View.GONE);

                finish();
            }

        }
    }

    /**
     * One thumbnail step on a worker thread. With restart false it first waits for the current
     * file to complete; it then opens the next incomplete file, or redraws the grid when none is
     * left.
     */
    class ThumbnailLoader implements Runnable
    {
        boolean restart;
        ThumbnailLoader(boolean start) {
            restart = start;
        }

        @Override
        public void run() {
            state.mode = CameraClient.MODE_THUMBNAIL;
            String path = findNextThumbnail(restart, state.dataType);

            // Another job, such as a save or a clear, may have changed the mode during the wait;
            // in that case no open request is sent.
            if(state.exiting || state.mode != CameraClient.MODE_THUMBNAIL) {
                return;
            }

            if(path != null) {
                Log.e("openFile_t", path);
                movieController.sendText37(path);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        movieContainer.refresh();
                    }
                });
            }
        }
    };

    /**
     * Waits on a worker thread for the type 1 file to arrive. On timeout it asks for it again;
     * once it arrives it moves on to the next selected file.
     */
    class FrameWaiter implements Runnable
    {
        FrameWaiter() {
        }

        @Override
        public void run() {

            final int frameIndex = waitForNextFrame();
            MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, state.dataType);
            int fileIndex = state.fileManager.getFileId(state.fileName, state.dataType);
            // A result other than -1 means five seconds passed without the file, so code 37 is
            // re-sent for the same file.
            if (frameIndex != -1) {
                movieController.sendTimedConfig(37, (int) selectedFile.getId(), fileIndex);
            } else {
                selectedFile.setDownloading(false);
                openCurrentFile();
            }
        }
    };



    /**
     * Waits for the current batch of a type 0 or 3 save to finish and requests the next one. The
     * encode flag chooses code 40 over 41. When the last batch is done, the transfer moves on to
     * the next file.
     */
    class FrameReader implements Runnable {
        boolean encode;

        FrameReader(boolean data) {
            encode = data;
        }

        @Override
        public void run() {

            final int frameIndex = advanceFrame(state.dataType);
            final int batchSize = getBatchSize(state.dataType, frameIndex);

            if (frameIndex != -1) {
                int fileIndex = state.fileManager.getFileId(state.fileName, state.dataType);
                state.batchNumber = frameIndex / 100;
                state.batchStart = frameIndex;
                state.batchSize = batchSize;

                // The same flag that chose this reader picks the request code, so a file continues
                // in the framing it started with.
                if (encode) {
                    movieController.sendAlternateScheduleConfig(40, state.batchStart,
                            state.batchSize, fileIndex, state.batchStart % 100);
                } else {
                    movieController.sendScheduleConfig(41, state.batchStart,
                            state.batchSize, fileIndex, state.batchStart % 100);
                }

                state.savedFrameIndex = frameIndex;
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        state.stopped = true;
                        state.fileManager.stopWriting();
                        Log.e("readFrameFromOpenFile :", "stopVideoEncoder");

                        MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, state.dataType);
                        selectedFile.setDownloading(false);
                        openCurrentFile();
                    }
                });
            }
        }
    };


    /**
     * Returns the name of the first file of the given type whose thumbnail is incomplete, or null.
     * With update false it first waits for the current file's thumbnail, and the timeout is 2 s
     * for types 0 and 3 and 5 s for type 1.
     */
    public String findNextThumbnail(boolean update, int type) {
        String path = null;
        List files = state.fileManager.getMovieFiles(type);
        state.updatePending = false;

        if (files != null && files.size() >0) {
            MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, type);

            // Only a continuation waits; a fresh pass (update true) skips straight to the scan.
            if(!update) {

                if (selectedFile.getType() == 0
                        || selectedFile.getType() == 3) {
                    postTimeoutDelayed(2000);
                } else if (selectedFile.getType() == 1) {
                    postTimeoutDelayed(timeoutMillis);
                }

                Log.e("getNeedUpdate","startTimer");
                while(selectedFile.isComplete() == false) {
                    if(!timeoutFlag) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // On timeout the file is marked complete so the scan below skips it
                        // instead of requesting it forever; this is not done when the screen is
                        // being left.
                        timeoutFlag = false;
                        if(!state.exiting) {
                            selectedFile.setComplete(true);
                        }
                        movieController.setNotifications(true);
                        break;
                    }
                }
                cancelTimeout();
                Log.e("getNeedUpdate","stopTimer");
            }

            // Stops here if the screen is closing, another loader has already claimed a file, or
            // the mode has left thumbnail loading.
            if(state.exiting || state.updatePending || state.mode != CameraClient.MODE_THUMBNAIL) {
                return null;
            }

            Log.e("mFinish", String.valueOf(state.updatePending));

            // The first incomplete file becomes current; updatePending records the claim before
            // the open request is sent.
            for (int i=0; i < files.size(); i++) {
                MovieFile file = (MovieFile) files.get(i);

                if (file != null && !file.isComplete()) {
                    path = file.getName();
                    state.fileName = file.getName();
                    Log.e("UpdateThumbnail_t", String.valueOf(i));

                    if(state.exiting|| state.updatePending) {
                        return null;
                    }
                    state.updatePending = true;
                    break;


                }

            }
        }
        return path;
    }


    /**
     * Blocks up to five seconds for frameIndex to move off savedFrameIndex. It returns the
     * unchanged index on timeout, or -1 once the file arrived, after restoring frameIndex to the
     * snapshot.
     */
    public int waitForNextFrame() {

        postTimeoutDelayed(timeoutMillis);

        while(state.frameIndex == state.savedFrameIndex) {

            if (!timeoutFlag) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // No cancelTimeout is needed on this path because the task has already fired;
                // clearing the flag makes it ready for the next wait.
                timeoutFlag = false;
                return state.frameIndex;
            }
        }
        cancelTimeout();
        state.frameIndex = state.savedFrameIndex;
        return -1;
    }

    /**
     * Blocks up to 20 seconds until the whole batch has arrived. On timeout it returns the current
     * index, so the caller asks again from the first missing frame. After a full batch it returns
     * the next start, or -1 when the file is complete.
     */
    public int advanceFrame(int type) {
        postTimeoutDelayed(4 * timeoutMillis);

        while(state.frameIndex != state.batchStart + state.batchSize) {
            if(!timeoutFlag) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                timeoutFlag = false;
                return state.frameIndex;
            }
        }
        cancelTimeout();
        // Stepping back one makes the test compare the last received frame. For 45 frames and a
        // batch from 20 of size 20, index 40 becomes 39 and 40 is returned. For a batch from 40 of
        // size 5, 44 is not below 44 and -1 is returned.
        state.frameIndex -= 1;
        MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, type);
        if(selectedFile == null) {
            return -1;
        } else if(state.frameIndex < (selectedFile.getFrameCount() - 1)) {
            state.frameIndex += 1;
            return state.frameIndex;
        } else {
            return -1;
        }
    }

    /**
     * Returns 20, or the frames left when fewer than 20 remain (45 frames from index 40 gives 5),
     * or -1 when the current file cannot be found.
     */
    public int getBatchSize(int type, int frameIndex) {
        int batchSize = 20;
        MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, type);
        if(selectedFile == null) {
            return -1;
        } else {
            if((selectedFile.getFrameCount() - frameIndex) < 20) {
                batchSize = selectedFile.getFrameCount() - frameIndex;
            }
        }
        return batchSize;
    }

    /**
     * Synchronized so two replies cannot start duplicate continuations at once; a transfer
     * continues here only for type 1, since types 0 and 3 advance through requestFrames.
     */
    private synchronized void resumeTransfer() {
        if (state.mode.equals(CameraClient.MODE_THUMBNAIL)) {
            new Thread(new ThumbnailLoader(false)).start();
        } else if (state.mode.equals(CameraClient.MODE_TRANSFER))  {
            MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, state.dataType);
            if(selectedFile.getType() == 1) {
                new Thread(new FrameWaiter()).start();
            }
        }
    }

    /**
     * Starts a batch reader only during a save of a type 0 or 3 file; other modes and types ignore
     * the reply.
     */
    private void requestFrames(boolean encode) {
        if (state.mode.equals(CameraClient.MODE_TRANSFER)) {
            MovieFile selectedFile = state.fileManager.getMovieFile(state.fileName, state.dataType);
            switch (selectedFile.getType()) {
                case 0:
                case 3:
                    new Thread(new FrameReader(encode)).start();
                    break;
            }
        }
    }

    /**
     * Needs transferDialog to exist, which holds during a save because showTransferDialog runs
     * before any transfer reply can arrive.
     */
    public void updateProgress(int percentage) {
        transferDialog.setTitle(String.valueOf(state.openCount) + "/" + String.valueOf(state.fileCount));
        transferDialog.setProgress(percentage);
        transferDialog.setMessage(state.fileName);
    }

}
