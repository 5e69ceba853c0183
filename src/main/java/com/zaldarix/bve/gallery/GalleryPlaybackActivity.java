/*
 * Full-screen viewer for one gallery item, driven by the TYPE_KEY and FILE_PATH_KEY extras that
 * the library screen sets. Type 0 decodes the file into a zoomable PhotoView, and type 1 plays it
 * through a VideoPlayer that the VideoSurfaceView hands back once its surface is ready. The
 * confirm button asks before opening the editor with the same file as an image or video import.
 * The player is stopped on pause and restarted on resume only if it was playing, and it is
 * released on destroy.
 */
package com.zaldarix.bve.gallery;

import base.BaseActivity;
import app.media.ProjectUtils;
import app.media.StorageManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;

import media.player.VideoPlayer;
import video.VideoSurfaceView;

import com.zaldarix.bve.R;

import uk.co.senab.photoview.PhotoView;

public class GalleryPlaybackActivity extends BaseActivity implements View.OnClickListener {

    private PhotoView photoView;
    private VideoSurfaceView videoView;
    private VideoPlayer player;
    /**
     * Set in onPause only when playback was running, so onResume restarts only the playback this
     * screen stopped.
     */
    private boolean stoppedOnPause;


	/**
	 * Both views start hidden, and dispatchMode shows one of them. The surface view is built in
	 * code with match-parent params (-1) and added at index 0, so it is drawn beneath the
	 * container's other children.
	 */
	private void bindViews() {
        photoView = (PhotoView)findViewById(R.id.photo_view);
        photoView.setVisibility(View.GONE);
        videoView = new VideoSurfaceView(this, null);
        videoView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        ((RelativeLayout) findViewById(R.id.video_container)).addView(videoView, 0);
        videoView.setVisibility(View.GONE);
	}

	/**
	 * Type 2 goes to prepareImageMode. Any type other than 0, 1 or 2, including the -1 default
	 * when TYPE_KEY is absent, makes no view visible.
	 */
	private void dispatchMode(int type) {

		switch(type) {
		case 2:
			prepareImageMode();
			break;
		case 1:
			playVideo();
			break;
            case 0:
            showImage();
            break;
		}
	}

    private void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.gallery_toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


	private void bindConfirm() {

		findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read from the launching intent at click time; for any type other than 0 or 1 the
				// click returns without a dialog.
				final int type = getIntent().getIntExtra("TYPE_KEY", -1);

                if (type != 1 &&
                        type != 0) {
                    return;
                }


                AlertDialog alertDialog = new AlertDialog.Builder(GalleryPlaybackActivity.this)
                        .setTitle(R.string.overwrite_title)
                        .setMessage(R.string.make_sure_overwrite_clip)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String importType;
                                // Type 0 is imported as an image and type 1 as a video.
                                if (type == 0) {
                                    importType = "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_IMAGE";
                                } else {
                                    importType = "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO";
                                }
                                Intent intent = getIntent();
                                String filePath = intent.getStringExtra("FILE_PATH_KEY");
                                ProjectUtils.openEditor(GalleryPlaybackActivity.this, importType, filePath);

                                finish();

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();



			}
		});

	}

	/**
	 * Reads width, height and rotation from the file at FILE_PATH_KEY and swaps width and height
	 * for 90 or 270 degrees. For example, a 1920x1080 stream with rotation 90 yields width 1080
	 * and height 1920. Integer.valueOf throws NumberFormatException when a value is missing or not
	 * numeric.
	 */
	private void readVideoMetadata() {

		// Grab FILE_PATH_KEY from intent
		Intent intent = getIntent();
		String filePath = intent.getStringExtra("FILE_PATH_KEY");

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(filePath);
		String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

		String widthResult;
		String heightResult;

		// Swap width and height for video rotated by 90 or 270 degrees
		if (rotation != null && (Integer.valueOf(rotation)==270 || Integer.valueOf(rotation)==90)) {
			widthResult = height;
			heightResult = width;
		} else {
			widthResult = width;
			heightResult = height;
		}

		Integer.valueOf(widthResult);
		Integer.valueOf(heightResult);
	}

	private void prepareImageMode() {
	}

    /**
     * BitmapFactory.decodeFile returns null when the file cannot be decoded.
     */
    private void showImage() {

        photoView.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("FILE_PATH_KEY");

        // Set bitmap to image view
        Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
        photoView.setImageBitmap(myBitmap);
    }

	/**
	 * Playback starts only after the surface view reports that init is complete. The listener is
	 * registered before videoView.init so that report is not missed.
	 */
	private void playVideo() {
		final String filePath = getIntent().getStringExtra("FILE_PATH_KEY");
		videoView.setVisibility(View.VISIBLE);
		videoView.setOnInitComplete(new VideoSurfaceView.OnInitCompleteListener() {
			@Override
			public void onInitComplete(Surface surface, VideoPlayer videoPlayer) {
				// A later callback while a player is already held is ignored, so the running
				// player keeps its source and state.
				if (player != null) {
					return;
				}
				player = videoPlayer;
				try {
					player.setDataSource(filePath);
					player.prepare();
					player.play();
				} catch (IOException | IllegalArgumentException e) {
					e.printStackTrace();
					new AlertDialog.Builder(GalleryPlaybackActivity.this)
							.setTitle("PLAYBACK FAIL")
							.setMessage("Player can not play this video")
							.setPositiveButton("OK", null)
							.show();
				}
			}
		});
		videoView.init();
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	/**
	 * Landscape hides the toolbar and bottom controls, and portrait shows them again. For videos,
	 * the rotation-aware size is then read again.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            findViewById(R.id.gallery_toolbar).setVisibility(View.GONE);
			findViewById(R.id.bottom_controller_container).setVisibility(View.GONE);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
           // portrait

            findViewById(R.id.gallery_toolbar).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_controller_container).setVisibility(View.VISIBLE);
        }

		int type = getIntent().getIntExtra("TYPE_KEY", -1);

		if (type == 1) {
			readVideoMetadata();
		}

    }

	/**
	 * StorageManager clears temp files before the mode is chosen; the mode comes from TYPE_KEY and
	 * is -1 when that extra is absent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);

		setupToolbar();

		bindViews();
		bindConfirm();
        StorageManager.getInstance().clearTempFiles();
        dispatchMode(getIntent().getIntExtra("TYPE_KEY", -1));

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
		}
	}

	/**
	 * Only a playing player is stopped, and stoppedOnPause records that it was.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (player != null && player.isPlaying()) {
			player.stop();
			stoppedOnPause = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (stoppedOnPause && player != null) {
			stoppedOnPause = false;
			player.play();
		}
	}
}
