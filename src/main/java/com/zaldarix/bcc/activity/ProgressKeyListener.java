/*
 * Key handler for the loading dialog. For a cancellable task, back (code 4) marks the activity as
 * exiting, finishes it and closes the dialog. Every key is consumed, so otherwise back does
 * nothing.
 */
package com.zaldarix.bcc.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ProgressKeyListener implements DialogInterface.OnKeyListener {
    final ProgressDialogTask task;

    ProgressKeyListener(ProgressDialogTask task) {
        this.task = task;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == 4 && this.task.cancellable) {
            this.task.activity.state.exiting = true;
            this.task.activity.finish();
            this.task.activity.progressDialog.dismiss();
        }

        return true;
    }
}
