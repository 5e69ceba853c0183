package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for the libffmpeg wrapper's command handler: callbacks of one ffmpeg run (stubs/, see README). */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
