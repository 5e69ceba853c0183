/*
 * Shows the activity's loading dialog on the UI thread. The first run creates a LoadingDialog with
 * a back-key handler and stores it in the activity's progressDialog field. Later runs reuse that
 * dialog, and a null message keeps the earlier text.
 */
package com.zaldarix.bcc.activity;

import app.dialog.LoadingDialog;

class ProgressDialogTask implements Runnable {
    final ViewMovieGalleryActivity activity;
    final boolean cancellable;
    final String message;

    ProgressDialogTask(ViewMovieGalleryActivity activity, boolean cancellable, String message) {
        this.activity = activity;
        this.cancellable = cancellable;
        this.message = message;
    }

    @Override
    public void run() {
        if (this.activity.progressDialog == null) {
            this.activity.progressDialog = new LoadingDialog(this.activity);
            this.activity.progressDialog.setOnKeyListener(new ProgressKeyListener(this));
        }

        if (this.message != null) {
            this.activity.progressDialog.setMessage(this.message);
        }

        this.activity.progressDialog.show();
    }
}
