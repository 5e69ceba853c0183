/*
 * Copies each progress report onto the task's dialog. It shows the dialog again if it was closed
 * while the activity is alive, then sets the phase text as the title and the progress value.
 */
package com.zaldarix.bve.edit;

import com.zaldarix.bve.R;

import app.media.VideoProjectManager;

class ImageImportProgress implements VideoProjectManager.ProgressListener {

    final ImageImportTask task;
    ImageImportProgress(ImageImportTask task) {
        this.task = task;
    }
    @Override
    public void onProgress(String phrase, float progress) {
        if (!task.dialog.isShowing() && !task.activity.isFinishing()) {
            task.dialog.show();
        }
        task.dialog.setTitle(phrase);
        task.dialog.setMessageRes(R.string.message_media_processing);
        // The cast truncates, so a progress of 42.9 shows as 42.
        task.dialog.setProgress((int) progress);
    }
}
