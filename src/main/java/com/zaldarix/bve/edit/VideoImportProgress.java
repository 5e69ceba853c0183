/*
 * Copies each progress report onto the task's dialog: the info text as the title, a fixed
 * processing message, and the progress truncated to an int.
 */
package com.zaldarix.bve.edit;

import com.zaldarix.bve.R;

import app.media.VideoProjectManager;

class VideoImportProgress implements VideoProjectManager.ProgressListener {

    final VideoImportTask task;

    VideoImportProgress(VideoImportTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(String info, float progress) {
        task.dialog.setTitle(info);
        task.dialog.setMessageRes(R.string.processing);
        task.dialog.setProgress((int) progress);
    }

}
