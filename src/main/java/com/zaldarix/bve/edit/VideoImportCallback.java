/*
 * Receives the result of a video import. On success it closes the dialog if the activity is alive
 * and the dialog is shown, then passes the project to onVideoLoaded. On failure it retitles the
 * dialog and shows the error message when there is one.
 */
package com.zaldarix.bve.edit;

import com.zaldarix.bve.R;

import app.media.Project;
import app.media.VideoProjectManager;

class VideoImportCallback implements VideoProjectManager.ProjectListener {

    final VideoImportTask task;

    VideoImportCallback(VideoImportTask task) {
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
        task.dialog.setTitle(task.activity.getString(R.string.msg_verification_failed));
        if(error != null) {
            task.dialog.setMessage(error.getMessage());
        }
    }

}
