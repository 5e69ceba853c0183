/*
 * Full-screen viewer for one media file passed in the intent. A "TYPE_KEY" of 2 shows an image in
 * a PhotoView; any other value plays the file as video through a VideoSurfaceView and its
 * VideoPlayer. A button bound to R.id.new_project offers to re-edit the file: it stops playback
 * and starts EditActivity with the same path and import type. The player is assigned only once the
 * surface reports it is ready, so each use of it checks for null. onPause stops it and records
 * that in stoppedOnPause so onResume can restart it, and onDestroy releases it. Landscape hides
 * the toolbar and the button bar.
 */
package com.zaldarix.bve.mymedia;

import app.dialog.MessageDialog;

import app.media.Project;
import app.media.StorageManager;
import app.media.VideoProjectManager;

import media.player.VideoPlayer;
import video.VideoSurfaceView;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldarix.bve.R;
import com.zaldarix.bve.edit.EditActivity;

import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

import callback.DialogCallback;

public class MyMediaPlaybackActivity extends MediaPickerActivity
  implements View.OnClickListener
{
  private PhotoView photoView;
  private RelativeLayout videoContainer;
  private VideoSurfaceView videoView;
  private VideoPlayer player;
  /**
   * True only between an onPause that stopped a playing player and the next onResume, so a player
   * that was not playing when paused stays stopped on resume.
   */
  private boolean stoppedOnPause;

  private void bindViews()
  {
    this.photoView = ((PhotoView)findViewById(R.id.photo_view));
    this.photoView.setVisibility(View.GONE);
    this.videoContainer = ((RelativeLayout)findViewById(R.id.video_container));

    this.videoView = new VideoSurfaceView(this, null);
    // -1 is MATCH_PARENT for both sizes; index 0 places the surface first among the container's
    // children, so it draws beneath the others.
    this.videoView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
    this.videoContainer.addView(this.videoView, 0);
    this.videoView.setVisibility(View.GONE);
  }

  private void initPlayback(int intentType)
  {
    // -1 (a missing extra) and every other type except 2 go to video.
    if (intentType == 2)
      showImage();
    else
      showVideo();
  }

  private void setupToolbar()
  {
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_close_b_s);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MyMediaPlaybackActivity.this.finish();
      }
    });
  }

  private void bindDeleteClick()
  {
    findViewById(R.id.new_project).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        final int type = MyMediaPlaybackActivity.this.getIntent().getIntExtra("TYPE_KEY", -1);
        // Only types 0, 1 and 2 can be re-edited; any other value, including the -1 default,
        // ignores the tap.
        if ((type != 1) && (type != 2) && (type != 0)) {
          return;
        }
        String title = MyMediaPlaybackActivity.this.getResources().getString(R.string.title_confirm);
        String message = MyMediaPlaybackActivity.this.getResources().getString(R.string.continue_re_edit);

        new MessageDialog(MyMediaPlaybackActivity.this, title, message, true, new DialogCallback()
        {
          @Override
          public void onCancel()
          {
          }

          @Override
          public void onConfirm(String message)
          {
            // player is still null for an image, or if the video surface never finished
            // initialising.
            if (MyMediaPlaybackActivity.this.player != null) {
              MyMediaPlaybackActivity.this.player.stop();
            }

            // Same mapping as playback: 2 imports as an image, and 0 and 1 import as video.
            String intentType = type == 2 ? "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_IMAGE" : "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO";
            String filePath = MyMediaPlaybackActivity.this.getIntent().getStringExtra("FILE_PATH_KEY");
            Intent intent = new Intent();
            intent.setClass(MyMediaPlaybackActivity.this, EditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY", filePath);
            bundle.putString("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY", intentType);
            intent.putExtras(bundle);
            MyMediaPlaybackActivity.this.startActivityForResult(intent, 1);
          }
        }).show();
      }
    });
  }

  private void showImage() {
    this.photoView.setVisibility(View.VISIBLE);
    String filePath = getIntent().getStringExtra("FILE_PATH_KEY");
    // decodeFile returns null when the path cannot be decoded, which leaves the PhotoView without
    // an image.
    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
    this.photoView.setImageBitmap(bitmap);
  }

  private void showVideo() {
    final String filePath = getIntent().getStringExtra("FILE_PATH_KEY");
    this.videoView.setVisibility(View.VISIBLE);
    this.videoView.setOnInitComplete(new VideoSurfaceView.OnInitCompleteListener()
    {
      @Override
      public void onInitComplete(Surface surface, VideoPlayer player) throws IOException {
        // Only the first init callback takes the player; later callbacks leave the stored player
        // in place.
        if (MyMediaPlaybackActivity.this.player == null) {
          MyMediaPlaybackActivity.this.player = player;
          VideoProjectManager projectManager = VideoProjectManager.getInstance();
          // VideoProjectManager wraps the file as a clip, and the player is fed the clip's path
          // rather than filePath directly.
          Project project = projectManager.createClip(filePath);
          // Both IOException and IllegalArgumentException are caught and stored here, so one null
          // check decides between playing and showing the failure dialog.
          Throwable exception = null;
          try {
            MyMediaPlaybackActivity.this.player.setDataSource(project.getPath());
            MyMediaPlaybackActivity.this.player.prepare();
          } catch (IOException e) {
            e.printStackTrace();
            exception = e;
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
            exception = e;
          }

          if (exception == null)
          {
            MyMediaPlaybackActivity.this.player.play();
            return;
          }

          new MessageDialog(MyMediaPlaybackActivity.this, "PLAYBACK FAIL", "Player can not play this video", false, new DialogCallback()
          {
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onConfirm(String message)
            {
            }
          }).show();
          // After a failure the re-edit button is disabled for the file that could not be played.
          MyMediaPlaybackActivity.this.findViewById(R.id.new_project).setEnabled(false);
        }
      }
    });
    // init is called after the listener is set, so onInitComplete is in place when the surface
    // becomes ready.
    this.videoView.init();
  }

  @Override
  public void onClick(View v) {
    v.getId();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // 2 and 1 are Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT; any other value
    // leaves the bars as they are.
    if (newConfig.orientation == 2) {
      findViewById(R.id.toolbar).setVisibility(View.GONE);
      findViewById(R.id.button_container).setVisibility(View.GONE);
    }
    else if (newConfig.orientation == 1) {
      findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
      findViewById(R.id.button_container).setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playback_activity);
    setupToolbar();
    bindViews();
    bindDeleteClick();
    // Temp files are cleared before playback starts, ahead of the createClip call for a video.
    StorageManager.getInstance().clearTempFiles();
    initPlayback(getIntent().getIntExtra("TYPE_KEY", -1));
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.player != null)
      this.player.release();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Only a player that is actually playing is stopped and flagged.
    if (this.player != null && this.player.isPlaying()) {
      this.player.stop();
      this.stoppedOnPause = true;
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (this.stoppedOnPause && this.player != null) {
      this.stoppedOnPause = false;
      this.player.play();
    }
  }
}
