/*
 * Runnable for the thread started by EditActivity.importImage. It marks the shared manager as
 * running, then starts the image import with callback and progress listeners that report through
 * this task's activity and dialog fields.
 */
package com.zaldarix.bve.edit;

import app.dialog.ProgressDialog;
import app.media.VideoProjectManager;

class ImageImportTask implements Runnable {

    final EditActivity activity;
    final String path;
    final ProgressDialog dialog;

    ImageImportTask(EditActivity activity, String path, ProgressDialog dialog) {
        this.activity = activity;
        this.path = path;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        VideoProjectManager.getInstance().markRunning();
        VideoProjectManager.getInstance().importImage(path, new ImageImportCallback(this), new ImageImportProgress(this));
    }
}
