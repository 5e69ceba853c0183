package com.zaldarix;

import android.app.Application;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.media.StorageManager;
import app.media.VideoProjectManager;
import util.CrashHandler;

public class application extends Application {
    /** Swaps camera names and times for fixed placeholders (see app.camera.ItemEntry). */
    public static boolean demoMode;
    private static application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        StorageManager.getInstance().init(this);
        StorageManager.getInstance().copyMusic();
        VideoProjectManager.getInstance().setContext(this);
        CrashHandler.getInstance().init(this);
        CrashHandler.getInstance().setCrashDir(StorageManager.getInstance().getCrashLogsPath());
    }

    public static application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** A day or date, in the phone's time zone, of a time given in seconds since 1970. */
    public static String formatDate(String pattern, long seconds) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /** A duration given in seconds, e.g. "mm:ss". */
    public static String formatTime(String pattern, long seconds) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }
}
