/*
 * Hosts the video editing screen: it builds the toolbar, player, tabs and thumbnails, then imports
 * the project file, video or image named in the launching intent and passes the loaded project to
 * the player and trim tab through onVideoLoaded. Imports run on background threads behind a
 * progress dialog; project loading posts its result with runOnUiThread, and video and image
 * imports report through the task, callback and progress classes in this package. While the screen
 * is open, a broadcast receiver registered in onCreate reacts to action IDs by stopping,
 * refreshing or reconfiguring the player. Rotation switches between a 16:9 normal layout and a
 * fullscreen layout, and leaving goes through a save-or-discard dialog that ends in
 * discardAndExit.
 */
package com.zaldarix.bve.edit;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;
import app.dialog2.ChoiceDialog;
import app.media.Project;
import app.media.StorageManager;
import app.media.VideoProjectManager;
import app.player.PlayerView;
import player.ThumbnailStrip;
import app.ui.TrimFragment;

import callback.DialogCallback;

import analytics.AnalyticsTracker;

import app.project.AudioSource.AudioMode;

import util.FileUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldarix.bve.R;
import com.zaldarix.bve.mymedia.MediaPickerActivity;
import com.zaldarix.helper.layout.IconSwitchButton;
import com.zaldarix.helper.layout.NonSwipeableViewPager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Extends MediaPickerActivity and is its own click listener for the save, share and reverse
 * buttons.
 */
public class EditActivity extends MediaPickerActivity implements View.OnClickListener{

    private static final String TAG = "EditActivity";
    /**
     * Created in code rather than inflated, and moved between playerContainer and the fullscreen
     * wrapper on rotation; it has at most one parent at a time.
     */
    private PlayerView player;
    private EditPagerAdapter pagerAdapter;

    /**
     * Built by createActionReceiver, registered at the end of onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver actionReceiver;
    private RelativeLayout playerContainer;
    private LinearLayout thumbnailStrip;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Button shareButton;
    private RelativeLayout controlsLayout;
    private IconSwitchButton reverseButton;
    private ImageView scrollLeftHint;
    private ImageView scrollRightHint;
    private Toolbar toolbar;
    private NonSwipeableViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Supplies the ten ImageViews placed into thumbnailStrip, and is replaced on every
     * populateThumbnails call.
     */
    private ThumbnailStrip thumbnailAdapter;

    private Boolean pendingFlag = false;

    /**
     * Deletes the project's storage folder only when no saved project exists under its id, so a
     * saved project's files remain. The id is read before cancel and reset run on the manager. The
     * player is released before the manager is reset, and the activity finishes with
     * RESULT_CANCELED.
     */
    private void discardAndExit() {
        String name = VideoProjectManager.getInstance().project.getProjectId();
        if(!VideoProjectManager.getInstance().hasSavedProject(name)) {
            File fromPath = new File(StorageManager.getInstance().getProjectPath(name));
            FileUtils.deleteRecursively(fromPath);
        }
        player.release();
        VideoProjectManager.getInstance().cancel();
        VideoProjectManager.getInstance().reset();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Must run after setContentView and before setupPlayer, setupTabs and showNormalPlayer,
     * because they all use the fields bound here, including the player created below.
     */
    private void bindViews() {
        controlsLayout = (RelativeLayout) findViewById(R.id.controlsLayout);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        reverseButton = (IconSwitchButton) findViewById(R.id.button_reverse_play);
        shareButton = (Button) findViewById(R.id.button_share);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        currentTimeView = (TextView) findViewById(R.id.timeline_seek_current);
        totalTimeView = (TextView) findViewById(R.id.timeline_seek_total);
        thumbnailStrip = (LinearLayout) findViewById(R.id.thumbnailContainer);

        findViewById(R.id.button_save).setOnClickListener(this);
        findViewById(R.id.button_save).setVisibility(View.INVISIBLE); // hide the save button
        findViewById(R.id.button_share).setOnClickListener(this);
        playerContainer = (RelativeLayout) findViewById(R.id.playerContainer);

        viewPager = (NonSwipeableViewPager) findViewById(R.id.container);

        // Create player
        player = new PlayerView(this, null);
        player.setWatermarkEnabled(true);
        // seekBar must already be bound when it is handed to the player here.
        player.setSeekBar(seekBar);

        scrollLeftHint = (ImageView) findViewById(R.id.edit_tab_scroll_left);
        scrollRightHint = (ImageView) findViewById(R.id.edit_tab_scroll_right);
    }

    /**
     * Tabs setup
     */
    public enum EditTab {
        /**
         * TRIM is the only tab constant, and its index 0 picks the trim page both in the pager
         * adapter and in the reselect check.
         */
        TRIM(0);
        private final int index;
        EditTab(int i) {
            this.index = i;
        }
    }
    /**
     * Relies on setupToolbar having installed the toolbar as the support action bar, because
     * getSupportActionBar is used below, and on bindViews for the tab, pager and reverse views.
     */
    private void setupTabs() {

        reverseButton.setSelected(VideoProjectManager.getInstance().isReversed());
        pagerAdapter = new EditPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager has created one tab per adapter page, so each tab can take
        // its custom view from the adapter at the same position.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getTabView(i));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false switches pages without the slide animation.
                viewPager.setCurrentItem(tab.getPosition(), false);
                FileUtils.hideKeyboard(EditActivity.this);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A reset is offered only when the trim tab is reselected while a trim is set.
                // Cancel selects the trim tab again, and confirm clears the trim through
                // initTrimTrack.
                if (tab.getPosition() == EditTab.TRIM.index && !VideoProjectManager.getInstance().hasNoTrim()) {
                    String title =  getResources().getString(R.string.notification);
                    String msg =  getResources().getString(R.string.notice_trim_reset);
                    MessageDialog dialog = new MessageDialog(EditActivity.this, title, msg, true , new DialogCallback() {
                        @Override
                        public void onCancel() {
                            tabLayout.getTabAt(EditTab.TRIM.index).select();
                        }

                        @Override
                        public void onConfirm(String one) {
                            initTrimTrack(VideoProjectManager.getInstance().getCurrentClip());
                        }

                    });
                    dialog.setConfirmText(getString(R.string.reset));
                    dialog.show();
                }
            }
        });


        tabLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {

                // This is the distance from the last child's right edge to the right edge of the
                // visible area. For example, with the last child's right edge at 900 and a width
                // of 600, scrollX 300 gives 0 and the right hint hides, while scrollX 100 gives
                // 200 and the hint shows.
                int offsetX = tabLayout.getChildAt(tabLayout.getChildCount() - 1).getRight() - (v.getWidth() + v.getScrollX());

                if (v.getScrollX() == 0) { // left border
                    if (scrollLeftHint.getVisibility() != View.GONE) {
                        scrollLeftHint.setVisibility(View.GONE);
                    }
                } else {
                    if (scrollLeftHint.getVisibility() == View.GONE) {
                        scrollLeftHint.setVisibility(View.VISIBLE);
                    }
                }

                if (offsetX == 0) { // right border
                    if (scrollRightHint.getVisibility() != View.GONE) {
                        scrollRightHint.setVisibility(View.GONE);
                    }
                } else {
                    if (scrollRightHint.getVisibility() == View.GONE) {
                        scrollRightHint.setVisibility(View.VISIBLE);
                    }
                }

                // Returning false lets the tab layout still handle the touch for scrolling and tab
                // selection.
                return false;
            }
        });
    }

    // -------------------------
    // Thumbnails
    // -------------------------
    private void populateThumbnails() {
        // Old views are cleared first so repeated calls do not stack thumbnails. The loop needs
        // the strip to provide views at indexes 0 through 9.
        thumbnailStrip.removeAllViewsInLayout();
        thumbnailAdapter = new ThumbnailStrip(getApplicationContext());
        for(int index = 0; index < 10; index++){
            ImageView imageView = (ImageView) thumbnailAdapter.thumbViews.get(index);
            thumbnailStrip.addView(imageView);
        }
    }

    // -------------------------
    // Navigation Toolbar
    // -------------------------
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the activity title before the toolbar becomes the action bar, so the toolbar
        // shows no default title.
        setTitle("");
        setSupportActionBar(toolbar);
        // The up indicator becomes a close icon. Pressing it reaches onOptionsItemSelected as
        // android.R.id.home and opens the exit dialog.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_close);

        titleView = (TextView)findViewById(R.id.title);
    }

    /**
     * Assumes the launching intent carries extras. Cancelling the dialog stops the manager and
     * closes the screen, and the task thread keeps the same dialog for progress and result.
     */
    private void importImage() {
        // read data from previous activity
        String filepath = getIntent().getExtras().getString("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY");

        final ProgressDialog dialog = new ProgressDialog(this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                VideoProjectManager.getInstance().cancel();
                finish();
            }
        });
        dialog.setTitle("   ");
        dialog.setMessageRes(R.string.message_media_processing);
        dialog.show();
        // run processing here
        new Thread(new ImageImportTask(this, filepath, dialog)).start();
    }

    // LOAD project file and Import Media
    private void importProject() {
        // Runs on a new thread; the manager calls run there, and every dialog change and
        // onVideoLoaded run on the UI thread.
        Log.e(TAG, "runImportProject: ");
        // read data from previous activity
        final String filepath = getIntent().getExtras().getString("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY");
        final ProgressDialog dialog = new ProgressDialog(this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                VideoProjectManager.getInstance().cancel();
                finish();
            }
        });
        dialog.setTitle(getString(R.string.msg_decompress));
        dialog.setMessageRes(R.string.message_media_processing);
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoProjectManager.getInstance().loadProject(filepath);
                    // Both calls run on the worker thread. If either throws, onVideoLoaded is
                    // skipped and the catch blocks below show the message instead.
                    VideoProjectManager.getInstance().validateProject();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed only while the activity is alive, but
                            // onVideoLoaded runs in either case.
                            if(!isFinishing() && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            onVideoLoaded(VideoProjectManager.getInstance().getCurrentClip());
                        }
                    });
                } catch (final IOException e){
                    // In both failure paths the dialog is changed on the UI thread, and the
                    // screen stays open showing the error.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setTitle(getString(R.string.msg_decompress_fail));
                            dialog.setMessage(e.getMessage());
                            dialog.show();
                        }
                    });
                } catch (final ClassNotFoundException e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setTitle(getString(R.string.msg_decompress_fail));
                            dialog.setMessage(e.getMessage());
                            dialog.show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Storage is checked before any progress is shown. If space is short, both dialog buttons
     * finish the activity and no import thread starts. onCreate catches and logs the declared
     * IOException.
     */
    private void importVideo() throws IOException {
        // read data from previous activity
        String filepath = getIntent().getExtras().getString("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY");
        // validate mem card space available
        if(!StorageManager.getInstance().hasSpaceForVideo(filepath, 1000000L)) {
            String title =  getResources().getString(R.string.notification);
            MessageDialog dialog = new MessageDialog(this, title, "Insufficient device storage", false, new DialogCallback() {
                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onConfirm(String one) {
                    finish();
                }
            });
            dialog.show();
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                VideoProjectManager.getInstance().cancel();
                finish();
            }
        });

        dialog.setTitle("   ");
        dialog.setMessageRes(R.string.message_media_processing);
        dialog.show();

        // run processing here
        new Thread(new VideoImportTask(this, filepath, dialog)).start();
    }

    /**
     * Unlike saveProjectChecked, a failure here is only logged and nothing is shown to the user.
     */
    private void saveProject(){
        try {
            VideoProjectManager.getInstance().saveProject();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the save succeeded and shows a notice on failure, so the share button and
     * exit dialog can stop before leaving.
     */
    private boolean saveProjectChecked(){
        try {
            VideoProjectManager.getInstance().saveProject();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            String title =  getResources().getString(R.string.notification);
            new MessageDialog(this, title, "Could not save the project", false).show();
            return false;
        }
    }

    private void createActionReceiver() {
        // Every branch compares the same actionID extra. A missing extra or an unknown ID matches
        // no branch and does nothing.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("com.zaldarix.bve.core.videoMaanager.setReverse()".equals(intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.actionID")))
                {
                    player.stop();
                    player.setReverse(VideoProjectManager.getInstance().isReversePlayback());

                    // Page 0 of the adapter must be a TrimFragment, or this cast throws.
                    TrimFragment fragment = (TrimFragment) pagerAdapter.getFragment(EditTab.TRIM.index);
                    fragment.resetRange();
                    fragment.updateTrimInfo();
                }else if("com.zaldarix.bve.core.videoMaanager.setTrim()".equals(intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.actionID")))
                {
                    player.stop();
                    player.refresh(VideoProjectManager.getInstance().isAudioMuted());

                    // For a short clip with track 0 enabled, the project falls back to its default
                    // track, and the start and end flags of track 0 are cleared.
                    if(VideoProjectManager.getInstance().isShortClip() && VideoProjectManager.getInstance().project.isTrackEnabled(0)) {
                        VideoProjectManager.getInstance().project.setDefaultTrack(true);
                        VideoProjectManager.getInstance().project.setTrackStart(false , 0);
                        VideoProjectManager.getInstance().project.setTrackEnd(false, 0);
                    }

                }else if("com.zaldarix.bve.core.videoMaanager.setMusicStatus()".equals(intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.actionID")))
                {
                    player.stop();
                    updateAudioSource();
                }else if("com.zaldarix.bve.core.videoMaanager.setSpeed()".equals(intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.actionID")))
                {
                    // A speed change clears both trim ends on the current clip before refreshing.
                    // The time labels are then rewritten here directly rather than through the
                    // player's time listener.
                    VideoProjectManager.getInstance().getCurrentClip().trimStartFrames = 0;
                    VideoProjectManager.getInstance().getCurrentClip().trimEndFrames = 0;
                    player.refresh(false);

                    long currentTime = player.getCurrentTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                    String currentTimeString = sdf.format(new Date(currentTime));
                    long totalTime = player.getTotalTime();
                    String totalTimeString = sdf.format(new Date(totalTime));
                    currentTimeView.setText(currentTimeString);
                    totalTimeView.setText(totalTimeString);

                    // This is the same short-clip fallback as in the trim branch.
                    if(VideoProjectManager.getInstance().isShortClip() && VideoProjectManager.getInstance().project.isTrackEnabled(0)) {
                        VideoProjectManager.getInstance().project.setDefaultTrack(true);
                        VideoProjectManager.getInstance().project.setTrackStart(false , 0);
                        VideoProjectManager.getInstance().project.setTrackEnd(false, 0);
                    }
                }else if("com.zaldarix.bve.core.videoMaanager.setTemplate()".equals(intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.actionID")))
                {
                    // A template change also redraws the player, while the text branch only
                    // refreshes it.
                    player.refresh(false);
                    player.redraw();
                }else if("com.zaldarix.bve.core.videoMaanager.setText()".equals(intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.actionID")))
                {
                    player.refresh(false);
                }else if("com.zaldarix.bve.core.videoMaanager.videoStop()".equals(intent.getStringExtra("com.zaldarix.bve.core.videoMaanager.actionID")))
                {
                    player.stop();
                }
            }
        };
    }

    /**
     * Must run after bindViews, which creates reverseButton and the player. onCreate hides the
     * reverse button right after this call.
     */
    private void setupPlayer() {
        reverseButton.setIcon(R.drawable.selector_reverse_play);
        reverseButton.setText(R.string.reverse_play);
        reverseButton.setIconSize(40, 40);
        reverseButton.setTextSize(10);
        reverseButton.setOnClickListener(this);

        // The listener receives strings that are already formatted, so the labels are set as they
        // are and the progress value is not used.
        player.setOnZaldarixPlayerListener(new PlayerView.PlaybackListener()
        {
                @Override
                public void onTimeChanged(String currentTimeString, String totalTimeString, Long progress)
                {
                    currentTimeView.setText(currentTimeString);
                    totalTimeView.setText(totalTimeString);
                }
        });
    }

    /**
     * Maps the manager's audio mode onto the player's two flags. NONE clears both, EMBEDED_AUDIO
     * plays the clip's own audio from its file, and BACKGROUND_MUSIC plays the separate track.
     * With background music but no track, the player keeps whatever audio path it already had.
     */
    private void updateAudioSource() {

        AudioMode mode = VideoProjectManager.getInstance().getAudioMode();
        switch (mode) {
            case NONE:
                player.setHasAudio(false);
                player.setIsOtherAudio(false);
                break;
            case EMBEDED_AUDIO:
                player.setHasAudio(true);
                player.setIsOtherAudio(false);
                player.setAudioFilePath(VideoProjectManager.getInstance().getCurrentClip().getFilePath());
                break;
            case BACKGROUND_MUSIC:
                player.setHasAudio(false);
                player.setIsOtherAudio(true);
                if(VideoProjectManager.getInstance().getAudioTrack() != null) {
                    player.setAudioFilePath(VideoProjectManager.getInstance().getAudioTrack().path);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Package-private so the import callbacks and importProject's UI-thread post can hand over a
     * loaded project. updateAudioSource runs last so its path, such as a background music track,
     * replaces the clip path set first.
     */
    final void onVideoLoaded(Project project) {
        player.setVideoObject(project);
        player.setAudioFilePath(project.getFilePath());
        player.setReverse(VideoProjectManager.getInstance().isReversePlayback());
        initTrimTrack(project);
        updateAudioSource();
    }

    /**
     * Does nothing for a null project. Otherwise it zeroes both trims in the manager, refreshes
     * the player, sets the trim fragment's range from 0 to the project length, and resets the
     * selection. The trim-reset dialog also calls it.
     */
    private void initTrimTrack(Project project) {
        if (project != null) {

            VideoProjectManager.getInstance().setLeadingTrim(0);
            VideoProjectManager.getInstance().setTrailingTrim(0);
            player.refresh(false);

            TrimFragment fragment = (TrimFragment) pagerAdapter.getFragment(EditTab.TRIM.index);
            fragment.setRangeValues(0, project.getLength());
            fragment.resetRange();
            fragment.updateTrimInfo();
        }
    }

    /**
     * Both DialogCallback methods are empty and the item listener below does all the work, so
     * closing the dialog without picking an item leaves the screen open.
     */
    private void showExitDialog(){

        String []items = new String[] {getString(R.string.save), getString(R.string.discard)};
        String title =  getResources().getString(R.string.notification);
        ChoiceDialog dialog = new ChoiceDialog(this, title, "", false, new DialogCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String one) {

            }
        });
        dialog.setItems(items, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Position 0 is Save and position 1 is Discard. Discard ends in discardAndExit, and
                // Save does too once it succeeds, so after a save its files are kept.
                boolean saved = position != 0 || saveProjectChecked();
                dialog.close();

                // When saving fails, the notice from saveProjectChecked remains, this dialog
                // closes and the editor stays open.
                if(saved) {
                    discardAndExit();
                }
            }
        });

        dialog.hideMessage();
        dialog.show();
    }

    // -----------------
    // Inherited Methods
    // -----------------
    @Override
    public void onClick(View v) {
        // Built on every click but used only by the share case.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.button_save : {
                saveProject();
                break;
            }
            case R.id.button_share : {
                // The player is released as soon as share is pressed, before the storage check and
                // the save.
                player.release();
                // The cast drops any fraction, and the result is scaled by 1,000,000. For example,
                // a size of 2.7 becomes 2 and is checked as 2,000,000, with 8,000,000 as the
                // second argument.
                long inputSize = (long) (VideoProjectManager.getInstance().project.getTrackSize(0));
                if(StorageManager.getInstance().hasSpaceForSize(inputSize * 1000000L, 8 * 1000 * 1000)) {
                    // ShareActivity opens only after a successful save, and request code 1 tags
                    // its result.
                    if(saveProjectChecked()) {
                        intent.setClass(this, ShareActivity.class);
                        startActivityForResult(intent, 1);
                    }
                } else {
                    String title =  getResources().getString(R.string.notification);
                    MessageDialog dialog = new MessageDialog(this, title, "Insufficient device storage", false, new DialogCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm(String one) {

                        }
                    });
                    dialog.show();
                }
                break;
            }
            case R.id.button_reverse_play : {
                // Flips the button's selected state and stores the new state as the manager's
                // reverse playback setting.
                v.setSelected(!v.isSelected());
                VideoProjectManager.getInstance().setReversePlayback(v.isSelected());
                break;
            }
        }
    }

    /**
     * Lets callers outside the activity point the player at another audio file.
     */
    public void setAudioFilePath(String filePath) {
        player.setAudioFilePath(filePath);
    }


    // -----------------
    // Override Methods
    // -----------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AnalyticsTracker.refresh(getBaseContext());
        // Only landscape and portrait switch layouts, so any other orientation keeps the current
        // layout. The player is redrawn in every case.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showFullscreenPlayer();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showNormalPlayer();
        }
        player.redraw();
    }

    /**
     * Moves the player into the containerWrapper view, sized to the screen width at 16:9 and
     * centered, and hides the controls, toolbar, menu bar, reverse button and share button.
     */
    private void showFullscreenPlayer() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // A view can have only one parent, so the player is detached before it is added again;
        // otherwise addView throws.
        if(player.getParent() != null) {
            ((ViewGroup)player.getParent()).removeView(player);
        }
        RelativeLayout container = (RelativeLayout)findViewById(R.id.containerWrapper);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.width = width;
        // The height is 16:9 of the width: a width of 1920 pixels gives 1920 / 16 * 9 = 1080
        // pixels.
        params.height = (int)((float)width  / 16f * 9f);
        // -1 is the value RelativeLayout treats as true for a rule like CENTER_IN_PARENT.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        container.setLayoutParams(params);
        player.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Index 0 puts the player beneath the container's other children.
        container.addView(player, 0);
        controlsLayout.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        findViewById(R.id.menu_bar).setVisibility(View.GONE);
        reverseButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
    }

    /**
     * Restores the normal layout. The reverse button is not made visible here, so it stays hidden
     * as onCreate left it.
     */
    private void showNormalPlayer() {
        if(player.getParent() != null) {
            ((ViewGroup)player.getParent()).removeView(player);
        }

        ViewGroup.LayoutParams params = playerContainer.getLayoutParams();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        params.width = width;
        // The same 16:9 rule applies here: a width of 1080 gives 1080 / 16 * 9 = 607.5, which is
        // truncated to 607.
        params.height = (int)((float)width  / 16f * 9f);
        playerContainer.setLayoutParams(params);
        player.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        playerContainer.addView(player, 0);
        controlsLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        findViewById(R.id.menu_bar).setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Setup runs in dependency order: the toolbar comes first for the action bar, then the views
     * and player, then the tabs. The tabs are set up before any import so that pagerAdapter exists
     * when onVideoLoaded uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // keep the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_edit);

        // Setup components
        setupToolbar();
        bindViews();
        setupPlayer();
        reverseButton.setVisibility(View.GONE);
        setupTabs();
        populateThumbnails();
        createActionReceiver();

        // Import Media
        VideoProjectManager.getInstance().cancel();
        // Together with the cancel above, this clears the shared manager so the import below
        // starts with no earlier job or project.
        VideoProjectManager.getInstance().reset();
        // getExtras must be non-null here. A null or unrecognised type imports nothing and leaves
        // the editor empty.
        String type = getIntent().getExtras().getString("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY");
        if (type != null && type.equals("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_PROJECT")) {
            importProject();
        } else if (type != null && type.equals("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO")) {
            try {
                importVideo();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (type != null && type.equals("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_IMAGE")) {
            importImage();
        }

        // Attaches the player to playerContainer; the player has no parent until this call or a
        // rotation.
        showNormalPlayer();
        // Registered last, once actionReceiver exists. The filter matches the single action under
        // which every receiver branch is chosen by its actionID extra.
        registerReceiver(actionReceiver, new IntentFilter("com.zaldarix.bve.core.videoMaanager"), RECEIVER_EXPORTED);
    }

    /**
     * Does not call super and writes nothing, so no state is stored in the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(actionReceiver);
        if(player != null) {
            player.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent to the exit dialog instead of closing the activity. Other keys
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's close icon arrives as android.R.id.home. After the dialog opens, the
            // item is still passed on to super.
            case android.R.id.home :
                showExitDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses with the activity and resumes in onResume.
        player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.resume();
    }
}
