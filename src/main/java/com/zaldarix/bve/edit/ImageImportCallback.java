/*
 * Receives the result of an image import started by ImageImportTask, reaching the activity and
 * progress dialog through the task's fields. On success it closes the dialog if it is still shown
 * and passes the project to onVideoLoaded. On failure it retitles the dialog with the error,
 * unless the activity is finishing.
 */
package com.zaldarix.bve.edit;

import com.zaldarix.bve.R;

import app.media.Project;
import app.media.VideoProjectManager;

class ImageImportCallback implements VideoProjectManager.ProjectListener {

    final ImageImportTask task;
    ImageImportCallback(ImageImportTask task) {
        this.task = task;
    }
    @Override
    public void onProjectReady(VideoProjectManager sharedInstance, Project project) {
        if (!task.activity.isFinishing() && task.dialog.isShowing()) {
            task.dialog.dismiss();
        }
        task.activity.onVideoLoaded(project);
    }

    @Override
    public void onProjectError(Exception error) {
        if (!task.activity.isFinishing()) {
            task.dialog.setTitle(task.activity.getString(R.string.msg_verification_failed));
            if(error != null) {
                task.dialog.setMessage(error.getMessage());
            }
        }
    }

}
