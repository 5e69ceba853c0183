/*
 * Lets the user pick a video from the device gallery and passes an MP4 on to the editor. pickVideo
 * starts the gallery picker with request code 0. onActivityResult then resets the shared video
 * project, turns the returned URI into a file path, and either opens the editor or shows a not-MP4
 * message. A result for request code 1 with result code 1 is handed to this activity's caller, and
 * then the activity finishes.
 */
package com.zaldarix.bve.mymedia;

import app.dialog.MessageDialog;

import android.content.Intent;
import android.provider.MediaStore;

import app.gallery.MediaManager;

import app.media.VideoProjectManager;

import analytics.AnalyticsTracker;

import com.zaldarix.application;

import util.FileUtils;

import callback.DialogCallback;

import java.util.Objects;

import base.BaseActivity;
import com.zaldarix.R;

public abstract class MediaPickerActivity extends BaseActivity
{
    public void pickVideo()
    {
        // Request code 0 marks a video picked from the gallery
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (intent != null && requestCode  == 0) {
            // The shared project is reset before the extension is checked, so it is cleared even
            // when the file is then rejected.
            VideoProjectManager.getInstance().reset();

            Objects.toString(intent.getData());

            FileUtils.getFilePathFromUri(application.getAppContext() ,intent.getData());
            String path = FileUtils.getFilePathFromUri(application.getAppContext() ,intent.getData());
            // When FileUtils cannot resolve the URI to a file path, the URI's own path is used
            // instead.
            if (path == null)
            {
                path = intent.getData().getPath();
            }

            // The check ignores case, so "clip.MP4" opens the editor while "clip.mov" shows the
            // dialog.
            if (path.toLowerCase().endsWith(".mp4"))
            {
                MediaManager.openEditor(this, "com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_VIDEO", path, 1);
            }
            else
            {
                String title = getResources().getString(R.string.not_mp4_title);
                String text = getResources().getString(R.string.not_mp4_message);
                // Both callbacks are empty, so the dialog only informs the user; confirming or
                // cancelling does nothing more.
                new MessageDialog(MediaPickerActivity.this, title, text, false, new DialogCallback() {
                    @Override
                    public void onConfirm(String input) {
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
            }
        }
        else if (requestCode == 1 && resultCode == 1)
        {
            // Result code 1 is passed back to this activity's caller before closing, so the
            // outcome moves one screen further back.
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics is set up again on every resume, using the base context.
        AnalyticsTracker.init(getBaseContext());
    }
}
