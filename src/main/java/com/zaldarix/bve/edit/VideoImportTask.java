package com.zaldarix.bve.edit;

import app.dialog.ProgressDialog;
import app.media.VideoProjectManager;

import java.io.IOException;

/**
 * The one-second sleep delays the import; an interrupt only logs and the import still runs.
 * An IOException from the import resets the manager and is shown through the callback, as the
 * import's own errors are.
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
        final VideoImportCallback callback = new VideoImportCallback(this);
        try {
            VideoProjectManager.getInstance().importVideo(path, callback, new VideoImportProgress(this));
        } catch (final IOException e) {
            e.printStackTrace();
            VideoProjectManager.getInstance().reset();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onProjectError(e);
                }
            });
        }

    }
}
