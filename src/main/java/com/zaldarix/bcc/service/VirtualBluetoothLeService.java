/*
 * Android service that clients bind to: onBind returns the single LocalBinder instance created
 * with the service, and onUnbind calls release() before returning the superclass result.
 */
package com.zaldarix.bcc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class VirtualBluetoothLeService extends Service {
    private final IBinder binder = new LocalBinder();
    private int mStartCount = 0;

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        release();
        return super.onUnbind(intent);
    }

    public void release() {
    }
}
