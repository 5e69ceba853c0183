package com.zaldarix.bve.edit;

import app.dialog.ProgressDialog;
import app.media.VideoProjectManager;

import java.io.IOException;

/**
 * The one-second sleep delays the import; an interrupt only logs and the import still runs.
 * IOException from the import is only logged, so no error is shown.
 */
class VideoImportTask implements Runnable {

    final EditActivity activity;
    final String path;
    final ProgressDialog dialog;

    VideoImportTask(EditActivity activity, String path, ProgressDialog dialog) {
        this.activity = activity;
        this.path = path;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        VideoProjectManager.getInstance().markRunning();
        try {
            VideoProjectManager.getInstance().importVideo(path, new VideoImportCallback(this), new VideoImportProgress(this));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
