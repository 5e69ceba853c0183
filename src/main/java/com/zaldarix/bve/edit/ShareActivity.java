/*
 * onCreate shows the progress dialog, picks a new file name, and runs exportVideo on a worker
 * thread, adding the project's audio track when one is set. ProgressListener shows the current
 * step and percentage in the dialog while it is open. On success the saved path is shown, the
 * share button is enabled and the result is set to 1; on error the exception's message is shown
 * instead. The share button sends the file through a system chooser as video/mp4.
 */
package com.zaldarix.bve.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldarix.bve.R;

import java.io.File;

import app.dialog.ProgressDialog;
import app.media.MediaItem;
import app.media.Project;
import app.media.StorageManager;
import app.media.VideoProjectManager;
import base.BaseActivity;

/**
 * Exports the edited project into the video folder with its progress shown, then offers the video to share.
 * A finished export answers 1, which closes the editor chain; cancel stops the export.
 */
public class ShareActivity extends BaseActivity {
    private TextView messageView;
    private Button shareButton;
    private ProgressDialog dialog;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        messageView = (TextView) findViewById(R.id.share_message);
        shareButton = (Button) findViewById(R.id.share_button);
        // The button stays disabled until the export succeeds, so videoPath then names a written
        // file.
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("video/mp4");
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
                startActivity(Intent.createChooser(send, getString(R.string.share)));
            }
        });
        dialog = new ProgressDialog(this, new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                // Canceling stops the export and leaves the screen without setting result 1.
                VideoProjectManager.getInstance().cancel();
                finish();
            }
        });
        dialog.setTitle(getString(R.string.exporting));
        dialog.setMessageRes(R.string.processing);
        dialog.show();
        // The path is chosen before the worker starts, so the export and the share button use the
        // same file.
        videoPath = StorageManager.getInstance().createVideoFileName();
        final VideoProjectManager manager = VideoProjectManager.getInstance();
        // The track is read before the worker starts; when it is null, the export gets no extra
        // audio list.
        final MediaItem track = manager.getAudioTrack();
        // the export cuts at the committed range, so the Trim page's pending trim is committed first
        manager.clearEdits();
        manager.markRunning();
        new Thread(new Runnable() {
            @Override
            public void run() {
                manager.exportVideo(videoPath, track == null ? null : new MediaItem[]{track}, true,
                        new VideoProjectManager.ProjectListener() {
                            @Override
                            public void onProjectReady(VideoProjectManager vm, Project clip) {
                                dismissDialog();
                                messageView.setText(getString(R.string.export_done) + "\n" + videoPath);
                                shareButton.setEnabled(true);
                                setResult(1);
                            }

                            @Override
                            public void onProjectError(Exception e) {
                                dismissDialog();
                                messageView.setText(getString(R.string.title_error) + ": " + e.getMessage());
                            }
                        }, new VideoProjectManager.ProgressListener() {
                            @Override
                            public void onProgress(String part, float percentage) {
                                // Updates that arrive after the dialog has been dismissed or
                                // canceled are ignored.
                                if (dialog.isShowing()) {
                                    dialog.setTitle(part);
                                    // The percentage is truncated, so 42.9 shows as 42.
                                    dialog.setProgress((int) percentage);
                                }
                            }
                        });
            }
        }).start();
    }

    private void dismissDialog() {
        // Skips the dismiss while the activity is finishing, for example after a cancel.
        if (!isFinishing() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
