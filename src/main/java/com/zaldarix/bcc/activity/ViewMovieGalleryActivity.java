/*
 * Drives a gallery screen for a camera reached over Bluetooth LE. Once the bound
 * BluetoothLeService connects, a BleCommander sends requests and reports command results to
 * onCommandResult and data packets to onRawFrame. Both callbacks hop to the UI thread and issue
 * the next request, which chains three flows: a per-file info scan, thumbnail loading by
 * ThumbnailLoader, and frame fetching for selected files. Frames are fetched in batches of up to
 * 20 by FrameFeeder, or as one read by VideoFrameLoader. Loader threads poll the shared
 * PlaybackState every 10 ms, a Handler-posted flag ends each wait, and the exiting flag controls
 * result handling and unbinding.
 */
package com.zaldarix.bcc.activity;

import app.camera.CameraClient;
import app.camera.MovieFile;
import bluetooth.BleCallback;
import base.BaseActivity;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.camera.protocol.CameraState;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import fragments.MovieTypeFragment;
import fragments.ViewMovieTimeFragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implements CommandListener so BleCommander results and data packets arrive here; the same
 * instance is registered with CameraLink in onResume.
 */
public class ViewMovieGalleryActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, CommandListener {

    private TextView listTab;
    private TextView videoTab;
    private ViewMovieGalleryActivity.ControlsListener controlsListener;
    private BleCommander movieController;
    /**
     * Package-private so ProgressDialogTask and ProgressKeyListener can create, show and dismiss
     * it. Null means no loading dialog exists; dismissProgressDialog resets it to null, so the
     * next show builds a fresh dialog.
     */
    LoadingDialog progressDialog;
    /**
     * Created by showTransferDialog; updateProgress writes to it without a null check, so it must
     * exist before the 65570–65572 result branches run.
     */
    private ProgressDialog transferDialog;
    private Handler uiHandler;
    /**
     * Raised by timeoutRunnable and polled by the wait loops in waitForFrame, waitForNextFrame and
     * loadThumbnailFile. A loop clears it when it consumes a timeout, and cancelTimeout clears it
     * after a successful wait.
     */
    private boolean timedOut;
    private final int CONNECT_TIMEOUT_MS;
    /**
     * Shared between the UI thread and the loader threads; see PlaybackState.
     */
    ViewMovieGalleryActivity.PlaybackState state;
    private final ServiceConnection serviceConnection;
    private final BleCallback deviceCallback;
    /**
     * Only raises timedOut; it never interrupts a thread, so a waiting loop notices it at its next
     * 10 ms poll.
     */
    private final Runnable timeoutRunnable;
    /**
     * Runs 3 seconds after restartRecording and completes the restart. It stops the encoder,
     * deletes the temp file and zeroes the counters and queues. It then clears seeking, so
     * end-of-batch results can request frames again.
     */
    private final Runnable resetRunnable;

    public ViewMovieGalleryActivity() {
        // Bound to the main looper, so the timeout and reset runnables run on the UI thread even
        // when they are scheduled from loader threads.
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.timedOut = false;
        this.CONNECT_TIMEOUT_MS = 5000;
        this.state = new ViewMovieGalleryActivity.PlaybackState();
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Each connection builds a new BleCommander wired to the service, with this
                // activity as its listener, and replaces the service's BLE callback with
                // deviceCallback.
                BluetoothLeService bluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
                if (bluetoothLeService != null) {
                    bluetoothLeService.setBleCallback(ViewMovieGalleryActivity.this.deviceCallback);
                    ViewMovieGalleryActivity.this.movieController = new BleCommander();
                    ViewMovieGalleryActivity.this.movieController.attachService(bluetoothLeService);
                    ViewMovieGalleryActivity.this.movieController.setListener(ViewMovieGalleryActivity.this);
                    // The first connection (serviceBound still false) shows the transfer dialog
                    // and requests status H to start the scan; later reconnections resume directly
                    // with checkFileInfo.
                    if (!ViewMovieGalleryActivity.this.state.serviceBound) {
                        ViewMovieGalleryActivity.this.state.serviceBound = true;
                        ViewMovieGalleryActivity.this.showTransferDialog(ViewMovieGalleryActivity.this.getResources().getString(R.string.fetch_info), ViewMovieGalleryActivity.this.getResources().getString(R.string.please_wait));
                        ViewMovieGalleryActivity.this.stopMovieController();
                    } else {
                        ViewMovieGalleryActivity.this.checkFileInfo();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        // Receives link events from the service. Only connection-state changes act, by warning the
        // user; the other callbacks just log or do nothing.
        this.deviceCallback = new BleCallback() {
            @Override
            public void onDeviceFound(String deviceAddress, String name, int rssi, int state, byte[] vector, ParcelUuid[] array) {
            }

            @Override
            public void onCharacteristicFound() {
                Log.e("ConnectingActivity", "onDeviceCharacteristicFound");
            }

            @Override
            public void onConnectionStateChanged(String deviceAddress, int state) {
                Log.e("LiveViewActivityTest", "deviceAddress : " + deviceAddress + " , state : " + state);
                // States 0 and 3 show the lost_signal warning; confirming only closes the dialog
                // and does not finish the activity.
                if (state == 0 || state == 3) {
                    String title = ViewMovieGalleryActivity.this.getResources().getString(R.string.warning);
                    String text = ViewMovieGalleryActivity.this.getResources().getString(R.string.lost_signal);
                    (new MessageDialog(ViewMovieGalleryActivity.this, title, text, false) {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.bt_confirm:  this.close();
                            }
                        }
                    }).show();
                }
            }

            @Override
            public void onRssiRead(String deviceAddress, int rssi, int state) {
                Log.e("LiveViewActivityTest", "deviceAddress : " + deviceAddress + " , rssi : " + rssi);
            }
        };
        // Only flips the flag; the loops that are waiting pick it up on their own.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                ViewMovieGalleryActivity.this.timedOut = true;
            }
        };
        this.resetRunnable = new Runnable() {
            @Override
            public void run() {
                // The handler already runs on the main looper, so runOnUiThread executes this body
                // immediately.
                ViewMovieGalleryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewMovieGalleryActivity.this.state.dataManager.stopEncoder();
                        (new File(ViewMovieGalleryActivity.this.state.tempFilePath)).delete();
                        ViewMovieGalleryActivity.this.state.frameIndex = 0;
                        ViewMovieGalleryActivity.this.state.lastFrameIndex = 0;
                        ViewMovieGalleryActivity.this.state.endFrameIndex = 0;
                        ViewMovieGalleryActivity.this.state.pendingFrames = 0;
                        // Both CameraLink queues are emptied again, so packets that arrived during
                        // the 3-second delay are not fed to the next transfer.
                        CameraLink.getFrameQueue().clear();
                        CameraLink.getEventQueue().clear();
                        ViewMovieGalleryActivity.this.state.seeking = false;
                        ViewMovieGalleryActivity.this.dismissProgressDialog();
                    }
                });
            }
        };
    }

    /**
     * Only sends requestStatusH; movieController must already exist, which onServiceConnected
     * ensures before calling this.
     */
    private void stopMovieController() {
        this.movieController.requestStatusH();
    }

    /**
     * Shows the gallery once the scan ends. If list 100 exists and the container is empty, a list
     * fragment is created; otherwise the existing fragment is detached and reattached so its view
     * is rebuilt with the new data.
     */
    private void showGalleryFragment() {
        if (this.state.dataManager.getFiles(100) != null) {
            Fragment fragment = this.getFragmentManager().findFragmentById(R.id.tabContentLay);
            FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            if (fragment == null) {
                this.showListFragment();
                return;
            }
            ft.detach(fragment);
            ft.attach(fragment);
            ft.commitAllowingStateLoss();
        } else {
            // Without list 100, a fixed error is shown that finishes the activity on confirm, and
            // both tab icons are hidden.
            this.showErrorDialog("相機中無影像檔案", true);
            this.listTab.setVisibility(View.GONE);
            this.videoTab.setVisibility(View.GONE);
        }

    }

    /**
     * commitAllowingStateLoss lets the swap go through after the activity saved its state. Any
     * exception from the transaction is swallowed, so a failed swap leaves the old fragment in
     * place.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        try {
            this.getFragmentManager().beginTransaction();
            ft.replace(R.id.tabContentLay, fragment);
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
        }
    }

    /**
     * Both tab icons and the segmented radio group are routed to this activity's onClick and
     * onCheckedChanged.
     */
    private void setupListeners() {
        this.listTab.setOnClickListener(this);
        this.videoTab.setOnClickListener(this);
        SegmentedGroup segmented = (SegmentedGroup) this.findViewById(R.id.tabs);
        segmented.setOnCheckedChangeListener(this);
    }

    /**
     * Warns with the cancel_live_view text; confirming passes a null result to the dialog's
     * listener, if one is set, before closing.
     */
    private void showCancelDialog() {
        String title = this.getResources().getString(R.string.warning);
        String text = this.getResources().getString(R.string.cancel_live_view);
        (new MessageDialog(this, title, text, false) {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bt_confirm:

                        if (this.listener != null) {
                            this.listener.onResult((String) null);
                        }

                        this.close();
                }

            }
        }).show();
    }

    /**
     * Posts ProgressDialogTask so loader threads can call this. A false cancellable makes the back
     * key do nothing while the dialog is up.
     */
    private void showProgressDialog(String message, boolean cancellable) {
        this.runOnUiThread(new ProgressDialogTask(this, cancellable, message));
    }

    /**
     * shouldFinish is captured by the anonymous dialog, so confirming can also finish the activity
     * after the dialog closes.
     */
    private void showErrorDialog(String errMsg, final boolean shouldFinish) {
        String title = this.getResources().getString(R.string.warning);
        (new MessageDialog(this, title, errMsg, false) {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bt_confirm:

                        if (this.listener != null) {
                            this.listener.onResult((String) null);
                        }

                        this.close();
                        if (shouldFinish) {
                            ViewMovieGalleryActivity.this.finish();
                        }
                }

            }
        }).show();
    }

    private void scheduleReset(int delayMillis) {
        this.uiHandler.postDelayed(this.resetRunnable, (long) delayMillis);
    }

    /**
     * All waits share one flag: whichever loop is polling sees the timeout. cancelTimeout removes
     * every pending post of the runnable before clearing the flag.
     */
    private void scheduleTimeout(int timeoutMillis) {
        this.uiHandler.postDelayed(this.timeoutRunnable, (long) timeoutMillis);
    }

    /**
     * Called after a successful wait, so a still-pending timeout cannot fire into the next wait.
     */
    private void cancelTimeout() {
        this.uiHandler.removeCallbacks(this.timeoutRunnable);
        this.timedOut = false;
    }

    /**
     * Grid mode shows the controls and trashIcon and hides hiIcon; list mode is the reverse.
     * controlsListener must have been set through setControlsListener before this runs.
     */
    private void updateViewVisibility() {
        if (state.gridMode) {
            controlsListener.setControlsVisible(true);
            listTab.setVisibility(View.GONE);
            videoTab.setVisibility(View.VISIBLE);
        } else {
            controlsListener.setControlsVisible(false);
            listTab.setVisibility(View.VISIBLE);
            videoTab.setVisibility(View.GONE);
        }
    }

    /**
     * Works through selected files one at a time. getSelectedFile picks the first selected file
     * with frames and sendText40 asks for it. The 65576 result removes that file and calls back
     * here, so the loop ends when no selected file is left.
     */
    private void openSelectedFile() {
        MovieFile file = getSelectedFile(state.fileListType);
        if (file != null) {
            movieController.sendText40(file.getFileName());
            return;
        }
        // With no file left, leaves grid mode, refreshes the list fragment and restarts thumbnail
        // loading without waiting. If list 100 is missing, the fixed error is shown instead.
        if (state.dataManager.getFiles(100) != null) {
            state.gridMode = false;
            updateViewVisibility();
            Fragment fragment = getFragmentManager().findFragmentById(R.id.tabContentLay);
            if (fragment != null && fragment instanceof ViewMovieTimeFragment) {
                ((ViewMovieTimeFragment) fragment).refreshData();
            }
            Thread thread = new Thread(new ThumbnailLoader(true));
            thread.start();
        } else {
            showErrorDialog("相機中無影像檔案", true);
            listTab.setVisibility(View.GONE);
            videoTab.setVisibility(View.GONE);
        }
    }

    /**
     * One step of the info scan. findCurrentFileName picks the first file whose source type
     * matches CameraState.timestamp, and sendText36 asks for it; the 65572, 65582 and 65587 result
     * branches lead back here. When no file matches, the transfer dialog closes, the gallery
     * appears and thumbnail loading starts.
     */
    private void checkFileInfo() {
        String currentFile = this.findCurrentFileName();
        Thread miscThread;
        if (currentFile != null) {
            Log.e("checkFileInfoState =>", currentFile);
            this.state.dataManager.setCurrentFile(currentFile);
            this.movieController.sendText36(currentFile);
        } else {
            Log.e("checkFileInfoState =>", "null");
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewMovieGalleryActivity.this.dismissTransferDialog();
                    ViewMovieGalleryActivity.this.showGalleryFragment();

                }
            });
            // ThumbnailLoader(true) skips waiting on the current file and goes straight to the
            // first file without a thumbnail.
            miscThread = new Thread(new ThumbnailLoader(true));
            miscThread.start();
        }
    }

    /**
     * Handles results 65570 and 65571. Without a pending refresh it requests status I. With
     * CameraClient.refreshRequested set, it consumes the flag and restarts the info scan,
     * resetting transfer progress to 0 of totalFileCount.
     */
    private void handleFileListChange() {
        if (!CameraClient.refreshRequested) {
            movieController.requestStatusI();
        } else {
            CameraClient.refreshRequested = false;
            String currentFile = findCurrentFileName();
            if (currentFile != null) {
                state.dataManager.setCurrentFile(currentFile);
                movieController.sendText36(currentFile);
                ViewMovieGalleryActivity.PlaybackState playbackState = state;
                // totalFileCount is the size of list 100 when the scan starts; the 65572 branch
                // divides processedCount by it to get the percentage.
                playbackState.totalFileCount = playbackState.dataManager.getFiles(100).size();
                state.processedCount = 0;
                dismissProgressDialog();
                updateProgress(0);
            } else {
                dismissProgressDialog();
                checkFileInfo();
            }
        }
    }

    /**
     * Runs on results 65574 and 65575. In thumbnail mode it starts ThumbnailLoader(false), which
     * first waits for the current file's thumbnail. In playback mode only format type 1 starts
     * VideoFrameLoader, because types 0 and 3 are fed by requestFrameRead.
     */
    private synchronized void startFileThumbnailRead() {
        if (state.playMode.equals(CameraClient.MODE_THUMBNAIL)) {
            Thread thread = new Thread(new ThumbnailLoader(false));
            thread.start();
            Log.e("runGetFileThumbnail =>", "start");
        } else if (state.playMode.equals(CameraClient.MODE_PLAYBACK)) {
            MovieFile movieFile = state.dataManager.getMovie(state.selectedFileName, state.fileListType);
            if (movieFile.getType() == 1) {
                Thread thread = new Thread(new VideoFrameLoader());
                thread.start();
            }
        }
    }

    /**
     * Called from results 65585 (false) and 65588 (true) when no restart is in progress. Only
     * playback of format types 0 and 3 starts a FrameFeeder, which blocks on its own thread until
     * the current batch is complete.
     */
    private void requestFrameRead(boolean requestFrames) {
        if (state.playMode.equals(CameraClient.MODE_PLAYBACK)) {
            MovieFile movieFile = state.dataManager.getMovie(state.selectedFileName, state.fileListType);
            int formatType = movieFile.getType();
            if (formatType == 0 || formatType == 3) {
                Thread thread = new Thread(new FrameFeeder(requestFrames));
                thread.start();
            }
        }
    }

    /**
     * Playback step for the next selected file, run on the UI thread. Type 0 and 3 files get an
     * output path from prepareFile, and clearing videoStopped lets addFrame accept their frames.
     * sendText37 then opens the file, and openedCount advances for the n/m label.
     */
    private void openFile() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MovieFile movieFile = ViewMovieGalleryActivity.this.getSelectedFile(ViewMovieGalleryActivity.this.state.fileListType);
                if (movieFile != null) {
                    int formatType = movieFile.getType();
                    switch (formatType) {
                        case 0:
                            ViewMovieGalleryActivity.this.state.tempFilePath = ViewMovieGalleryActivity.this.state.dataManager.prepareFile(movieFile, 0, false);
                            ViewMovieGalleryActivity.this.state.videoStopped = false;
                            break;
                        case 3:
                            // External type 3 files are prepared like type 0; other type 3 files
                            // pass true as the third argument.
                            if (movieFile.isExternal()) {
                                ViewMovieGalleryActivity.this.state.tempFilePath = ViewMovieGalleryActivity.this.state.dataManager.prepareFile(movieFile, 0, false);
                            } else {
                                ViewMovieGalleryActivity.this.state.tempFilePath = ViewMovieGalleryActivity.this.state.dataManager.prepareFile(movieFile, 0, true);
                            }

                            ViewMovieGalleryActivity.this.state.videoStopped = false;
                            break;
                        default:
                            break;
                    }

                    Log.e("openFile", movieFile.getFileName());
                    ViewMovieGalleryActivity.this.movieController.sendText37(movieFile.getFileName());
                    ViewMovieGalleryActivity.this.state.openedCount = ViewMovieGalleryActivity.this.state.openedCount + 1;
                } else {
                    // With no selected file left, playback ends, the fragment's progress is
                    // cancelled and thumbnail loading resumes.
                    ViewMovieGalleryActivity.this.state.gridMode = false;
                    ViewMovieGalleryActivity.this.updateViewVisibility();
                    Fragment fragment = ViewMovieGalleryActivity.this.getFragmentManager().findFragmentById(R.id.tabContentLay);
                    if (fragment != null && fragment instanceof ViewMovieTimeFragment) {
                        ((ViewMovieTimeFragment) fragment).cancelProgress();
                    }

                    Thread thread = new Thread(new ThumbnailLoader(true));
                    thread.start();
                }

            }
        });
    }

    /**
     * Tabs are hidden until CameraState.ready is set; this method only hides them and never shows
     * them again.
     */
    private void hideViews() {
        if (!CameraState.ready) {
            this.listTab.setVisibility(View.GONE);
            this.videoTab.setVisibility(View.GONE);
        }

    }

    /**
     * hiIcon is held as listTab and trashIcon as videoTab; updateViewVisibility and onClick rely
     * on this pairing.
     */
    private void findViews() {
        this.listTab = ((TextView) this.findViewById(R.id.hiIcon));
        this.videoTab = ((TextView) this.findViewById(R.id.trashIcon));
    }

    /**
     * Takes one unit from the shared CameraLink queues, writes it to the encoder and advances
     * frameIndex, which a waiting FrameFeeder compares with the batch end. Nothing happens while
     * videoStopped is true or once frameIndex reaches the file's frame count.
     */
    private synchronized void addFrame(int type, int originCommand) {
        MovieFile movieFile = this.state.dataManager.getMovie(this.state.selectedFileName, this.state.fileListType);
        if (!this.state.videoStopped) {
            switch (type) {
                case 0:
                    // Video (type 0) needs a queued bitmap. It is written, but frameIndex moves
                    // only for commands 41 and 36; video from command 40 leaves the index for the
                    // matching audio packet to advance.
                    if (!CameraLink.getFrameQueue().isEmpty() && this.state.frameIndex < movieFile.getFrameCount()) {
                        Bitmap bitmap = (Bitmap) CameraLink.getFrameQueue().poll();
                        Log.e("ViewMovie =>", "addVideoEncoder");
                        if (bitmap != null) {
                            this.state.dataManager.writeVideoFrame(bitmap);
                        }

                        if (originCommand == 41 || originCommand == 36) {
                            Fragment fragment = this.getFragmentManager().findFragmentById(R.id.tabContentLay);
                            if (fragment != null && fragment instanceof ViewMovieTimeFragment) {
                                // Percent done, counting the current frame: frameIndex 49 of 200
                                // frames gives 50*100/200 = 25.
                                int progress = (this.state.frameIndex + 1) * 100 / movieFile.getFrameCount();
                                ((ViewMovieTimeFragment) fragment).updateProgressWithTitle(progress, this.state.selectedFileName, String.valueOf(this.state.openedCount) + "/" + String.valueOf(this.state.selectableCount));
                                Log.e("ViewMovie =>", Integer.toString(this.state.frameIndex));
                                Log.e("getFrameNum =>", Integer.toString(movieFile.getFrameCount()));
                            }

                            this.state.frameIndex++;
                        }
                    }
                    break;
                case 1:
                    // Audio (type 1) is taken only for command 40, and this branch is what
                    // advances frameIndex for command-40 data.
                    if (originCommand == 40 && !CameraLink.getEventQueue().isEmpty() && this.state.frameIndex < movieFile.getFrameCount()) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap((byte[]) CameraLink.getEventQueue().poll());
                        Log.e("ViewMovie", "addAudioFrame");
                        if (byteBuffer != null) {
                            // Only the file's last frame (index frameCount-1) is written with the
                            // end flag true; with 200 frames that is index 199.
                            if (this.state.frameIndex < movieFile.getFrameCount() - 1) {
                                Log.e("addAudioFrame", String.valueOf(byteBuffer.array().length));
                                this.state.dataManager.writeAudioFrame(byteBuffer, false);
                            } else {
                                Log.e("addAudioFrame", String.valueOf(byteBuffer.array().length));
                                this.state.dataManager.writeAudioFrame(byteBuffer, true);
                            }
                        }

                        Fragment fragment = this.getFragmentManager().findFragmentById(R.id.tabContentLay);
                        if (fragment != null && fragment instanceof ViewMovieTimeFragment) {
                            int progress = (this.state.frameIndex + 1) * 100 / movieFile.getFrameCount();
                            ((ViewMovieTimeFragment) fragment).updateProgressWithTitle(progress, this.state.selectedFileName, String.valueOf(this.state.openedCount) + "/" + String.valueOf(this.state.selectableCount));
                            Log.e("ViewMovie =>", Integer.toString(this.state.frameIndex));
                            Log.e("getFrameNum =>", Integer.toString(movieFile.getFrameCount()));
                        }

                        this.state.frameIndex++;
                    }
            }

        }
    }

    /**
     * Posted to the UI thread so loader threads may call it. Nulling the field makes the next
     * ProgressDialogTask build a new dialog and key listener.
     */
    private void dismissProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

            }
        });
    }

    /**
     * Only hides the dialog; the object is kept, so updateProgress can still write to it.
     */
    private void dismissTransferDialog() {
        if (this.transferDialog != null && this.transferDialog.isShowing()) {
            this.transferDialog.dismiss();
        }

    }

    /**
     * 100 is also the list type hard-coded in the gallery, scan and tab checks, so they all read
     * the same list.
     */
    private void setDefaultListType() {
        this.state.fileListType = 100;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        // Up navigation marks the activity as exiting before finishing, so onPause stops the
        // controller and unbinds the service.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewMovieGalleryActivity.this.state.exiting = true;
                ViewMovieGalleryActivity.this.finish();
            }
        });
    }

    /**
     * Puts a new list fragment in the container, hiding the tabs first unless the camera is ready.
     */
    private void showListFragment() {
        this.hideViews();
        this.replaceFragment(new ViewMovieTimeFragment());
    }

    private void showVideoFragment() {
        this.replaceFragment(new MovieTypeFragment());
    }

    public void setControlsListener(ViewMovieGalleryActivity.ControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    /**
     * Shows the percentage with the selected file name as the message.
     */
    public void updateProgress(int progress) {
        this.transferDialog.setProgress(progress);
        this.transferDialog.setMessage(this.state.selectedFileName);
    }

    public void setExiting(boolean exiting) {
        this.state.exiting = exiting;
    }

    /**
     * Builds a new transfer dialog on each call. The cancel action and the back key (code 4) both
     * mark the activity as exiting, release the shared CameraClient and finish.
     */
    public void showTransferDialog(String title, String message) {
        this.transferDialog = new ProgressDialog(this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                ViewMovieGalleryActivity.this.state.exiting = true;
                CameraClient.getInstance().release();
                ViewMovieGalleryActivity.this.finish();
            }
        });
        this.transferDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == 4) {
                    ViewMovieGalleryActivity.this.state.exiting = true;
                    CameraClient.getInstance().release();
                    ViewMovieGalleryActivity.this.finish();
                }

                // Returning true consumes every key, so only back has an effect.
                return true;
            }
        });
        // The cancel button and footer are hidden, so back is the only way out; progress shows
        // with a percent hint.
        this.transferDialog.setCancelVisibility(View.GONE);
        this.transferDialog.hideTitle();
        this.transferDialog.setTitle(title);
        this.transferDialog.setMessage(message);
        this.transferDialog.setHint("%");
        this.transferDialog.setFooterVisibility(View.GONE);
        this.transferDialog.show();
    }

    /**
     * Switches to list mode and starts the selected-file loop in openSelectedFile.
     */
    public void startThumbnailMode() {
        this.state.playMode = CameraClient.MODE_LIST;
        this.openSelectedFile();
    }

    /**
     * Stops the controller and switches to playback. It then counts selected files with frames
     * (the m of the n/m label, with n reset to 0) and opens the first of them.
     */
    public void startPlayback() {
        this.movieController.stop();
        this.state.playMode = CameraClient.MODE_PLAYBACK;
        this.state.countSelectable();
        this.openFile();
    }

    /**
     * Any value notification resets the controller session, warns that live view is cancelled and
     * closes the transfer dialog.
     */
    @Override
    public void onValueReceived(int notify) {
        this.movieController.resetSession();
        this.showCancelDialog();
        this.dismissTransferDialog();
    }

    /**
     * Handles each data packet on the UI thread. For ids 36, 40 and 41, frameCount is the frame's
     * number within the current 100-frame segment, so a packet is kept only when it equals
     * frameIndex - segmentIndex*100. Duplicates and out-of-order packets fail that test and are
     * dropped.
     */
    @Override
    public void onRawFrame(final int id, final int subId, final int frameIndex, final int frameCount, final byte[] imageData) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (id) {
                    case 34:
                    case 35:
                        Log.e("getThumbnailSuccess", String.valueOf(frameIndex));
                        // Thumbnail packets (34 and 35) re-enable notifications, store the image
                        // at position frameIndex of the current list and tell the list fragment
                        // which item changed.
                        ViewMovieGalleryActivity.this.movieController.setNotifications(true);
                        CameraClient.getInstance().saveThumbnail(frameIndex, imageData, ViewMovieGalleryActivity.this.state.fileListType);
                        Fragment fragment = ViewMovieGalleryActivity.this.getFragmentManager().findFragmentById(R.id.tabContentLay);
                        if (fragment != null && fragment instanceof ViewMovieTimeFragment) {
                            ((ViewMovieTimeFragment) fragment).notifyDataChanged(frameIndex);
                        }
                        break;
                    case 36:
                        // Only accept the frame the encoder is waiting for
                        if (frameCount + ViewMovieGalleryActivity.this.state.segmentIndex * 100 == ViewMovieGalleryActivity.this.state.frameIndex) {
                            CameraClient.getInstance().writeFrame(imageData);
                            ViewMovieGalleryActivity.this.addFrame(0, id);
                        }
                        break;
                    case 37:
                        MovieFile movieFile = ViewMovieGalleryActivity.this.state.dataManager.getMovie(ViewMovieGalleryActivity.this.state.selectedFileName, ViewMovieGalleryActivity.this.state.fileListType);
                        // Id 37 data is saved as a file under the movie's name, and frameIndex is
                        // bumped once; waitForFrame in VideoFrameLoader watches for that change.
                        CameraClient.getInstance().saveFile(imageData, movieFile.getFileName(), ViewMovieGalleryActivity.this.getContentResolver());
                        ViewMovieGalleryActivity.this.state.frameIndex++;
                        Fragment fragment2 = ViewMovieGalleryActivity.this.getFragmentManager().findFragmentById(R.id.tabContentLay);
                        if (fragment2 != null && fragment2 instanceof ViewMovieTimeFragment) {
                            ((ViewMovieTimeFragment) fragment2).updateProgressMessage(ViewMovieGalleryActivity.this.state.selectedFileName, String.valueOf(ViewMovieGalleryActivity.this.state.openedCount) + "/" + String.valueOf(ViewMovieGalleryActivity.this.state.selectableCount));
                        }
                        break;
                    case 40:
                        if (frameCount + ViewMovieGalleryActivity.this.state.segmentIndex * 100 == ViewMovieGalleryActivity.this.state.frameIndex) {
                            // subId 0 goes to writeFrame and subId 1 to writeAudio; both are then
                            // passed to addFrame with the subId as its type.
                            switch (subId) {
                                case 0:
                                    CameraClient.getInstance().writeFrame(imageData);
                                    ViewMovieGalleryActivity.this.addFrame(subId, id);
                                    break;
                                case 1:
                                    CameraClient.getInstance().writeAudio(imageData);
                                    ViewMovieGalleryActivity.this.addFrame(subId, id);
                            }
                        }
                        break;
                    case 41:
                        if (frameCount + ViewMovieGalleryActivity.this.state.segmentIndex * 100 == ViewMovieGalleryActivity.this.state.frameIndex) {
                            CameraClient.getInstance().writeFrame(imageData);
                            ViewMovieGalleryActivity.this.addFrame(0, id);
                        }
                }

            }
        });
    }

    /**
     * Main dispatcher for command results, ignored once exiting. Each result is posted to the UI
     * thread and mostly triggers the next request, which chains the scan, thumbnail and playback
     * flows. movieFile is the selected file, looked up by name.
     */
    @Override
    public synchronized void onCommandResult(final int msgType, final int errorCode) {
        Log.e("errorCode = ", String.valueOf(errorCode));
        if (!this.state.exiting) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MovieFile movieFile = ViewMovieGalleryActivity.this.state.dataManager.getMovie(ViewMovieGalleryActivity.this.state.selectedFileName, ViewMovieGalleryActivity.this.state.fileListType);
                    Log.e("onUpdateSuccess", "onUpdateSuccess");
                    switch (msgType) {
                        case 65570:
                        case 65571:
                            // Results 65570 and 65571 both drive the file-list refresh.
                            ViewMovieGalleryActivity.this.handleFileListChange();
                            return;
                        case 65572:
                            ViewMovieGalleryActivity.this.state.processedCount = ViewMovieGalleryActivity.this.state.processedCount + 1;
                            // Scan progress: 3 of 12 files processed gives 300/12 = 25 percent.
                            ViewMovieGalleryActivity.this.updateProgress(ViewMovieGalleryActivity.this.state.processedCount * 100 / ViewMovieGalleryActivity.this.state.totalFileCount);
                            if (movieFile == null) {
                                ViewMovieGalleryActivity.this.checkFileInfo();
                                return;
                            }

                            int movieType = movieFile.getType();
                            // Format types 0 and 3 need one more request (sendText46) for the same
                            // file; other types, and a missing file, move the scan on through
                            // checkFileInfo.
                            if (movieType != 0) {
                                if (movieType != 3) {
                                    ViewMovieGalleryActivity.this.checkFileInfo();
                                    return;
                                }
                            }

                            ViewMovieGalleryActivity.this.movieController.sendText46(ViewMovieGalleryActivity.this.state.selectedFileName);
                            return;
                        case 65573:
                            Log.e("onUpdateSuccess", "FILE_OPEN");
                            // The open result counts only when the returned code equals the
                            // selected movie's id; results for any other file are ignored.
                            if (movieFile.getId() == errorCode) {
                                if (ViewMovieGalleryActivity.this.state.playMode.equals(CameraClient.MODE_THUMBNAIL)) {
                                    int frameIndex = ViewMovieGalleryActivity.this.state.dataManager.getHandle(ViewMovieGalleryActivity.this.state.selectedFileName, ViewMovieGalleryActivity.this.state.fileListType);
                                    int formatType = movieFile.getType();
                                    // In thumbnail mode a type 1 file is read with command 35 and
                                    // types 0 and 3 with command 34; those packets come back in
                                    // onRawFrame's thumbnail branch.
                                    switch (formatType) {
                                        case 1:
                                            ViewMovieGalleryActivity.this.movieController.sendTimedConfig(35, (int) movieFile.getId(), frameIndex);
                                            Log.e("readFileFormOpenFile", String.valueOf(frameIndex));
                                            break;
                                        default:
                                            if (formatType != 0 && formatType != 3) {
                                                break;
                                            }

                                            ViewMovieGalleryActivity.this.movieController.sendExtendedConfig(34, 0, frameIndex, 0);
                                            Log.e("readFrameFromOpenFile", String.valueOf(frameIndex));
                                    }
                                } else if (ViewMovieGalleryActivity.this.state.playMode.equals(CameraClient.MODE_PLAYBACK)) {
                                    Fragment fragment = ViewMovieGalleryActivity.this.getFragmentManager().findFragmentById(R.id.tabContentLay);
                                    if (fragment != null && fragment instanceof ViewMovieTimeFragment) {
                                        ((ViewMovieTimeFragment) fragment).updateProgressTitle(ViewMovieGalleryActivity.this.state.selectedFileName, String.valueOf(ViewMovieGalleryActivity.this.state.openedCount) + "/" + String.valueOf(ViewMovieGalleryActivity.this.state.selectableCount));
                                    }

                                    int frameIndex3 = ViewMovieGalleryActivity.this.state.dataManager.getHandle(ViewMovieGalleryActivity.this.state.selectedFileName, ViewMovieGalleryActivity.this.state.fileListType);
                                    int formatType3 = movieFile.getType();
                                    switch (formatType3) {
                                        case 0:
                                            // First batch of a type 0 file. getSelectedFile zeroed
                                            // frameIndex and endFrameIndex, so segmentIndex is 0
                                            // and up to 20 frames are requested from frame 0: 20
                                            // for a 130-frame file, 12 for a 12-frame file.
                                            ViewMovieGalleryActivity.this.state.segmentIndex = ViewMovieGalleryActivity.this.state.frameIndex / 100;
                                            ViewMovieGalleryActivity.this.state.pendingFrames = ViewMovieGalleryActivity.this.computeFrameCount(ViewMovieGalleryActivity.this.state.fileListType, ViewMovieGalleryActivity.this.state.frameIndex);
                                            ViewMovieGalleryActivity.this.movieController.sendScheduleConfig(41, ViewMovieGalleryActivity.this.state.endFrameIndex, ViewMovieGalleryActivity.this.state.pendingFrames, frameIndex3, ViewMovieGalleryActivity.this.state.endFrameIndex % 100);
                                        // Type 0 falls through to here and stops; type 2 starts no
                                        // read.
                                        case 2:
                                        default:
                                            break;
                                        case 1:
                                            ViewMovieGalleryActivity.this.movieController.sendTimedConfig(37, (int) movieFile.getId(), frameIndex3);
                                            // Type 1 records the index before its single 37 read,
                                            // so waitForFrame can tell when frameIndex moves past
                                            // it.
                                            ViewMovieGalleryActivity.this.state.lastFrameIndex = ViewMovieGalleryActivity.this.state.frameIndex;
                                            break;
                                        case 3:
                                            ViewMovieGalleryActivity.this.state.segmentIndex = ViewMovieGalleryActivity.this.state.frameIndex / 100;
                                            ViewMovieGalleryActivity.this.state.pendingFrames = ViewMovieGalleryActivity.this.computeFrameCount(ViewMovieGalleryActivity.this.state.fileListType, ViewMovieGalleryActivity.this.state.frameIndex);
                                            // External type 3 files use command 41; other type 3
                                            // files use the alternate command 40, the only stream
                                            // whose onRawFrame branch handles audio.
                                            if (movieFile.isExternal()) {
                                                ViewMovieGalleryActivity.this.movieController.sendScheduleConfig(41, ViewMovieGalleryActivity.this.state.endFrameIndex, ViewMovieGalleryActivity.this.state.pendingFrames, frameIndex3, ViewMovieGalleryActivity.this.state.endFrameIndex % 100);
                                            } else {
                                                ViewMovieGalleryActivity.this.movieController.sendAlternateScheduleConfig(40, ViewMovieGalleryActivity.this.state.endFrameIndex, ViewMovieGalleryActivity.this.state.pendingFrames, frameIndex3, ViewMovieGalleryActivity.this.state.endFrameIndex % 100);
                                            }
                                    }
                                }
                            }
                            return;
                        case 65574:
                            ViewMovieGalleryActivity.this.startFileThumbnailRead();
                            Log.e("FILE_READ", "FILE_READ");
                            return;
                        case 65575:
                            ViewMovieGalleryActivity.this.startFileThumbnailRead();
                            Log.e("FILE_READ_FRAME", "FILE_READ_FRAME");
                            return;
                        case 65576:
                            // Removes the handled file from the data manager and continues the
                            // selected-file loop.
                            ViewMovieGalleryActivity.this.state.dataManager.removeFile(ViewMovieGalleryActivity.this.state.selectedFileName);
                            ViewMovieGalleryActivity.this.openSelectedFile();
                            return;
                        default:
                            switch (msgType) {
                                case 65582:
                                    // Non-external type 3 files get one more request (sendText51);
                                    // everything else continues the info scan.
                                    if (movieFile.getType() != 3 || movieFile.isExternal()) {
                                        ViewMovieGalleryActivity.this.checkFileInfo();
                                        return;
                                    }

                                    ViewMovieGalleryActivity.this.movieController.sendText51(ViewMovieGalleryActivity.this.state.selectedFileName);
                                    return;
                                case 65585:
                                    // End-of-batch results start a FrameFeeder for the next batch
                                    // unless restartRecording has set seeking; 65585 repeats
                                    // command 41 and 65588 repeats command 40.
                                    if (!ViewMovieGalleryActivity.this.state.seeking) {
                                        ViewMovieGalleryActivity.this.requestFrameRead(false);
                                    }

                                    break;
                                case 65587:
                                    ViewMovieGalleryActivity.this.checkFileInfo();
                                    return;
                                case 65588:
                                    if (!ViewMovieGalleryActivity.this.state.seeking) {
                                        ViewMovieGalleryActivity.this.requestFrameRead(true);
                                    }

                                    return;
                            }

                    }

                }
            });
        }
    }

    /**
     * Aborts playback on the UI thread. It sets seeking so batch results stop requesting frames
     * and shows a non-cancellable dialog. It stops the controller, blocks addFrame through
     * videoStopped and zeroes the counters and queues. Then it returns to thumbnail loading and
     * list mode; resetRunnable completes the restart 3 seconds later.
     */
    public void restartRecording() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewMovieGalleryActivity.this.state.seeking = true;
                ViewMovieGalleryActivity.this.showProgressDialog(ViewMovieGalleryActivity.this.getResources().getString(R.string.video_format_conversion), false);
                ViewMovieGalleryActivity.this.scheduleReset(3000);
                ViewMovieGalleryActivity.this.movieController.stop();
                ViewMovieGalleryActivity.this.state.videoStopped = true;
                ViewMovieGalleryActivity.this.state.frameIndex = 0;
                ViewMovieGalleryActivity.this.state.lastFrameIndex = 0;
                ViewMovieGalleryActivity.this.state.endFrameIndex = 0;
                ViewMovieGalleryActivity.this.state.pendingFrames = 0;
                CameraLink.getFrameQueue().clear();
                CameraLink.getEventQueue().clear();
                Thread thread = new Thread(new ThumbnailLoader(true));
                thread.start();
                ViewMovieGalleryActivity.this.state.gridMode = false;
                ViewMovieGalleryActivity.this.updateViewVisibility();
            }
        });
    }

    /**
     * Returns the first file in the given list that is selected and has at least one frame, or
     * null. As a side effect it makes that file current and zeroes the four frame counters and
     * both CameraLink queues, so each call starts a fresh transfer.
     */
    public MovieFile getSelectedFile(int listType) {
        Log.e("ViewMovieDataManager", "getIsSelectFile");
        List movieList = this.state.dataManager.getFiles(listType);
        if (movieList != null && movieList.size() > 0) {
            for (int i = 0; i < movieList.size(); ++i) {
                if (((MovieFile) movieList.get(i)).isSelected() && ((MovieFile) movieList.get(i)).getFrameCount() > 0) {
                    this.state.selectedFileName = ((MovieFile) movieList.get(i)).getFileName();
                    this.state.frameIndex = 0;
                    this.state.lastFrameIndex = 0;
                    this.state.endFrameIndex = 0;
                    this.state.pendingFrames = 0;
                    CameraLink.getFrameQueue().clear();
                    CameraLink.getEventQueue().clear();
                    return (MovieFile) movieList.get(i);
                }
            }
        }

        return null;
    }

    // Returns -1 once new data has arrived, or the current frame index when the wait timed out.
    public int waitForFrame() {
        // Waits up to 5 seconds for frameIndex to move away from lastFrameIndex, which onRawFrame
        // does for id 37 data.
        this.scheduleTimeout(5000);

        while (this.state.frameIndex == this.state.lastFrameIndex) {
            if (this.timedOut) {
                this.timedOut = false;
                int accumulate = this.state.frameIndex;
                return accumulate;
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        this.cancelTimeout();
        // On success frameIndex returns to lastFrameIndex; on timeout the unchanged index is
        // returned instead, and VideoFrameLoader sends the read again.
        this.state.frameIndex = this.state.lastFrameIndex;
        return -1;
    }

    /**
     * super.onBackPressed finishes the activity, but onPause runs later, so setting exiting here
     * still makes onPause stop the controller and unbind.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.state.exiting = true;
    }

    /**
     * Both choices require list 100. Movie shows MovieTypeFragment in list mode with hiIcon
     * hidden; List restores the tab icon that matches gridMode and shows a new list fragment.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        List movieList = this.state.dataManager.getFiles(100);
        switch (checkedId) {
            case R.id.radioMovie:
                if (movieList != null) {
                    this.state.gridMode = false;
                    this.updateViewVisibility();
                    this.listTab.setVisibility(View.GONE);
                    this.showVideoFragment();
                }
                break;
            case R.id.radioList:
                if (movieList != null) {
                    if (this.state.gridMode) {
                        this.videoTab.setVisibility(View.VISIBLE);
                    } else {
                        this.listTab.setVisibility(View.VISIBLE);
                    }

                    this.showListFragment();
                }
            default:
        }

    }

    /**
     * trashIcon leaves grid mode and turns off delete and share in the list fragment; hiIcon
     * enters grid mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trashIcon:
                this.state.gridMode = false;
                this.updateViewVisibility();
                Fragment fragment = getFragmentManager().findFragmentById(R.id.tabContentLay);
                if (fragment != null && fragment instanceof ViewMovieTimeFragment) {
                    ViewMovieTimeFragment timeFragment = (ViewMovieTimeFragment) fragment;
                    timeFragment.setDeleteEnabled(false);
                    timeFragment.setShareEnabled(false);
                }
                break;
            case R.id.hiIcon:
                this.state.gridMode = true;
                this.updateViewVisibility();
            default:
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during long transfers; binding to the service waits until onResume.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_movie_browser);
        this.setupToolbar();
        this.findViews();
        this.setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        CameraClient.getInstance().stopEncoder();
        CameraClient.getInstance().release();
        // Unbinds only when onPause has not already done it, that is, when the activity resumed
        // but was not marked exiting.
        if (this.state.resumed && !this.state.exiting) {
            this.unbindService(this.serviceConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an exiting activity stops the controller and unbinds; a plain pause keeps the BLE
        // session bound. movieController stays null if the service never connected.
        if (this.state.exiting) {
            if (this.movieController != null) {
                this.movieController.stop();
            }
            this.unbindService(this.serviceConnection);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds on the first resume, or after an exit was flagged, and resets exiting and the list
        // type. The binding is undone by onPause when exiting, or by onDestroy otherwise.
        if (!this.state.resumed || this.state.exiting) {
            this.state.resumed = true;
            this.state.exiting = false;
            this.setDefaultListType();
            Intent bindIntent = new Intent(this, BluetoothLeService.class);
            this.bindService(bindIntent, this.serviceConnection, BIND_AUTO_CREATE);
            // Registers this activity as CameraLink's callback each time the service is bound.
            CameraLink.setCallback(this);
        }

    }

    // Waits until the requested batch has arrived; returns the next start frame, or -1 when the file is done.
    public int waitForNextFrame(int listType) {
        this.scheduleTimeout(20000);

        // Ends when frameIndex reaches the batch end endFrameIndex + pendingFrames, e.g. 40 + 20 =
        // 60; a timeout returns the current frameIndex so FrameFeeder requests again from there.
        while (this.state.frameIndex != this.state.endFrameIndex + this.state.pendingFrames) {
            if (this.timedOut) {
                this.timedOut = false;
                return this.state.frameIndex;
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        this.cancelTimeout();
        // Steps back to the last frame received. For a 130-frame file, reaching 60 gives 59, which
        // is below 129, so 60 is returned as the next start. Reaching 130 gives 129, which is not
        // below 129, so -1 ends the file.
        --this.state.frameIndex;
        MovieFile movieFile = this.state.dataManager.getMovie(this.state.selectedFileName, listType);
        if (movieFile == null) {
            return -1;
        } else if (this.state.frameIndex < movieFile.getFrameCount() - 1) {
            this.state.frameIndex = this.state.frameIndex + 1;
            return this.state.frameIndex;
        } else {
            return -1;
        }
    }

    /**
     * Size of the next batch from currentFrame: the frames left, capped at 20; -1 when the
     * selected file is not found.
     */
    public int computeFrameCount(int listType, int currentFrame) {
        MovieFile movieFile = this.state.dataManager.getMovie(this.state.selectedFileName, listType);
        if (movieFile == null) {
            return -1;
        } else {
            int remaining = movieFile.getFrameCount() - currentFrame;
            // A 130-frame file gives 20 at frame 60 and 10 at frame 120.
            return remaining < 20 ? remaining : 20;
        }
    }

    /**
     * Returns the first file in list 100 whose source type equals CameraState.timestamp and makes
     * it the selected file; null when none matches or the list is empty.
     */
    public String findCurrentFileName() {
        List movieList = this.state.dataManager.getFiles(100);
        if (movieList != null && movieList.size() > 0) {
            for (int i = 0; i < movieList.size(); ++i) {
                if (((MovieFile) movieList.get(i)).getSourceType() == CameraState.timestamp) {
                    this.state.selectedFileName = ((MovieFile) movieList.get(i)).getFileName();
                    return this.state.selectedFileName;
                }
            }
        }

        return null;
    }

    /**
     * Picks the next file that needs a thumbnail. Unless aborted is true, it first waits for the
     * selected file to become ready. A timeout marks the file pending (unless exiting) and
     * re-enables notifications. In thumbnail mode, the first file that is not ready becomes
     * selected and its name is returned. Null means no such file, an empty list, exiting or
     * another mode.
     */
    public String loadThumbnailFile(boolean aborted, int listType) {
        List movieList = this.state.dataManager.getFiles(listType);
        // Cleared on entry and set again just before a name is returned.
        this.state.loopAborted = false;
        if (movieList != null && movieList.size() > 0) {
            MovieFile selectedMovie = this.state.dataManager.getMovie(this.state.selectedFileName, listType);
            if (!aborted) {
                // Types 0 and 3 wait 2 s and type 1 waits 5 s. Other types post no timeout, so
                // their loop ends only when the file is ready or another timeout fires.
                if (selectedMovie.getType() != 0 && selectedMovie.getType() != 3) {
                    if (selectedMovie.getType() == 1) {
                        this.scheduleTimeout(5000);
                    }
                } else {
                    this.scheduleTimeout(2000);
                }

                while (!selectedMovie.isReady()) {
                    if (!this.timedOut) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        this.timedOut = false;
                        if (!this.state.exiting) {
                            selectedMovie.setPending(true);
                        }

                        this.movieController.setNotifications(true);
                        break;
                    }
                }

                this.cancelTimeout();
            }

            // playMode is compared by reference with the constant that ThumbnailLoader has just
            // assigned, so switching to playback or list mode in the meantime stops the scan.
            if (!this.state.exiting && !this.state.loopAborted && this.state.playMode == CameraClient.MODE_THUMBNAIL) {
                for (int i = 0; i < movieList.size(); ++i) {
                    MovieFile movie = (MovieFile) movieList.get(i);
                    if (movie != null && !movie.isReady()) {
                        this.state.selectedFileName = movie.getFileName();
                        if (this.state.exiting || this.state.loopAborted) {
                            return null;
                        }

                        this.state.loopAborted = true;
                        return this.state.selectedFileName;
                    }
                }
            }
        }

        return null;
    }

    /**
     * updateViewVisibility calls this with true in grid mode and false otherwise; the
     * implementation comes from setControlsListener.
     */
    public interface ControlsListener {
        void setControlsVisible(boolean visible);
    }

    /**
     * Background step between playback batches. It waits for the current batch, then either
     * requests the next one or, at the end of the file, stops the encoder, clears the file's
     * downloading flag and opens the next selected file.
     */
    class FrameFeeder implements Runnable {
        boolean forward;

        FrameFeeder(boolean forward) {
            this.forward = forward;
        }

        @Override
        public void run() {
            int nextAvailable = ViewMovieGalleryActivity.this.waitForNextFrame(ViewMovieGalleryActivity.this.state.fileListType);
            int framesPending = ViewMovieGalleryActivity.this.computeFrameCount(ViewMovieGalleryActivity.this.state.fileListType, nextAvailable);
            // At nextAvailable 100 of a 130-frame file, segmentIndex becomes 1, endFrameIndex 100,
            // 20 frames are pending and the last argument is 100 % 100 = 0; onRawFrame then
            // expects packets numbered 0 to 19.
            if (nextAvailable != -1) {
                int frameIndex = ViewMovieGalleryActivity.this.state.dataManager.getHandle(ViewMovieGalleryActivity.this.state.selectedFileName, ViewMovieGalleryActivity.this.state.fileListType);
                ViewMovieGalleryActivity.this.state.segmentIndex = nextAvailable / 100;
                ViewMovieGalleryActivity.this.state.endFrameIndex = nextAvailable;
                ViewMovieGalleryActivity.this.state.pendingFrames = framesPending;
                // true (from result 65588) repeats the alternate command-40 request; false (65585)
                // repeats the command-41 request.
                if (this.forward) {
                    ViewMovieGalleryActivity.this.movieController.sendAlternateScheduleConfig(40, ViewMovieGalleryActivity.this.state.endFrameIndex, ViewMovieGalleryActivity.this.state.pendingFrames, frameIndex, ViewMovieGalleryActivity.this.state.endFrameIndex % 100);
                } else {
                    ViewMovieGalleryActivity.this.movieController.sendScheduleConfig(41, ViewMovieGalleryActivity.this.state.endFrameIndex, ViewMovieGalleryActivity.this.state.pendingFrames, frameIndex, ViewMovieGalleryActivity.this.state.endFrameIndex % 100);
                }

                // Marks where this batch started.
                ViewMovieGalleryActivity.this.state.lastFrameIndex = nextAvailable;
            } else {
                // End of file: the encoder is stopped on the UI thread before openFile moves on.
                ViewMovieGalleryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewMovieGalleryActivity.this.state.videoStopped = true;
                        ViewMovieGalleryActivity.this.state.dataManager.stopEncoder();
                        Log.e("readFrameFromOpenFile :", "stopVideoEncoder");
                        MovieFile movieFile = ViewMovieGalleryActivity.this.state.dataManager.getMovie(ViewMovieGalleryActivity.this.state.selectedFileName, ViewMovieGalleryActivity.this.state.fileListType);
                        movieFile.setDownloading(false);
                        ViewMovieGalleryActivity.this.openFile();

                    }
                });
            }

        }
    }

    /**
     * Background step for type 1 files. It waits for the id 37 data; if the data arrived, the file
     * stops downloading and openFile moves on, and after a timeout the 37 read is sent again.
     */
    class VideoFrameLoader implements Runnable {
        VideoFrameLoader() {
        }

        @Override
        public void run() {
            int nextFrame = ViewMovieGalleryActivity.this.waitForFrame();
            MovieFile movieFile = ViewMovieGalleryActivity.this.state.dataManager.getMovie(ViewMovieGalleryActivity.this.state.selectedFileName, ViewMovieGalleryActivity.this.state.fileListType);
            int frameIndex = ViewMovieGalleryActivity.this.state.dataManager.getHandle(ViewMovieGalleryActivity.this.state.selectedFileName, ViewMovieGalleryActivity.this.state.fileListType);
            if (nextFrame != -1) {
                ViewMovieGalleryActivity.this.movieController.sendTimedConfig(37, (int) movieFile.getId(), frameIndex);
            } else {
                movieFile.setDownloading(false);
                ViewMovieGalleryActivity.this.openFile();
            }

        }
    }

    /**
     * Thumbnail scan step on a background thread. It forces thumbnail mode, asks loadThumbnailFile
     * for the next file without a thumbnail and opens it with sendText37; when none is left, the
     * list adapter is refreshed. waitBeforeLoad is passed as the aborted flag, so true skips
     * waiting on the current file.
     */
    class ThumbnailLoader implements Runnable {
        boolean waitBeforeLoad;

        ThumbnailLoader(boolean waitBeforeLoad) {
            this.waitBeforeLoad = waitBeforeLoad;
        }

        @Override
        public void run() {
            ViewMovieGalleryActivity.this.state.playMode = CameraClient.MODE_THUMBNAIL;
            String fileToLoad = ViewMovieGalleryActivity.this.loadThumbnailFile(this.waitBeforeLoad, ViewMovieGalleryActivity.this.state.fileListType);
            // Checked again after the wait, because the activity may have started exiting or
            // switched modes in the meantime.
            if (!ViewMovieGalleryActivity.this.state.exiting && ViewMovieGalleryActivity.this.state.playMode == CameraClient.MODE_THUMBNAIL) {
                if (fileToLoad != null) {
                    Log.e("openFileThumbnail", fileToLoad);
                    ViewMovieGalleryActivity.this.movieController.sendText37(fileToLoad);
                } else {
                    Fragment list = ViewMovieGalleryActivity.this.getFragmentManager().findFragmentById(R.id.tabContentLay);
                    if (list != null && list instanceof ViewMovieTimeFragment) {
                        ((ViewMovieTimeFragment) list).notifyAdapterChanged();
                    }
                }
            }

        }
    }

    /**
     * Read and written directly by both the UI thread and the loader threads.
     */
    static class PlaybackState {
        public boolean gridMode;
        /**
         * List type passed to getFiles and getMovie; onResume sets it to 100.
         */
        public int fileListType;
        public String selectedFileName;
        /**
         * Next frame expected during a transfer; addFrame advances it, and so does id 37 data.
         */
        public int frameIndex;
        /**
         * Start index of a type 1 read for waitForFrame, or start of the latest batch requested by
         * FrameFeeder.
         */
        public int lastFrameIndex;
        /**
         * Size of the current batch, at most 20 (from computeFrameCount).
         */
        public int pendingFrames;
        /**
         * First frame of the current batch.
         */
        public int endFrameIndex;
        /**
         * Batch start divided by 100; packet numbers restart at 0 in each 100-frame segment.
         */
        public int segmentIndex;
        public String tempFilePath = "";
        /**
         * The shared CameraClient instance, used as the data manager for lists, encoder and files.
         */
        CameraClient dataManager = CameraClient.getInstance();
        /**
         * While true, addFrame ignores data; it starts true, and openFile clears it for type 0 and
         * 3 files.
         */
        public boolean videoStopped = true;
        /**
         * Set on any user exit; it stops result handling and makes onPause unbind.
         */
        public boolean exiting = false;
        public boolean resumed = false;
        /**
         * True from restartRecording until resetRunnable runs; meanwhile batch results start no
         * FrameFeeder.
         */
        public boolean seeking = false;
        public boolean serviceBound = false;
        private boolean loopAborted = false;
        public int totalFileCount = 0;
        public int processedCount = 0;
        /**
         * Number of selected files with frames, shown as m in the n/m label.
         */
        public int selectableCount = 0;
        /**
         * Files opened so far in playback, shown as n in the n/m label.
         */
        public int openedCount = 0;
        /**
         * Compared with CameraClient mode constants, by equals in most places and by reference in
         * loadThumbnailFile and ThumbnailLoader.
         */
        public String playMode = "";

        public PlaybackState() {
        }

        /**
         * Counts selected files with at least one frame in the current list and resets
         * openedCount, so the n/m label restarts at 0.
         */
        public void countSelectable() {
            this.selectableCount = 0;
            this.openedCount = 0;
            List movieList = this.dataManager.getFiles(this.fileListType);
            if (movieList != null && movieList.size() > 0) {
                for (int i = 0; i < movieList.size(); ++i) {
                    if (((MovieFile) movieList.get(i)).isSelected() && ((MovieFile) movieList.get(i)).getFrameCount() > 0) {
                        ++this.selectableCount;
                    }
                }
            }

        }
    }
}
