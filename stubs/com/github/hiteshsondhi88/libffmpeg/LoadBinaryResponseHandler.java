package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for the libffmpeg wrapper's binary-load handler (stubs/, see README). */
public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
