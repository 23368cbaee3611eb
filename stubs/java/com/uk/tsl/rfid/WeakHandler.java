/*
 * Stand-in for the TSL SDK's WeakHandler (not served): a main-thread Handler that holds its target
 * (a screen) weakly and passes it each message while it is alive.
 */
package com.uk.tsl.rfid;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> mTarget;

    public WeakHandler(T target) {
        super(Looper.getMainLooper());
        mTarget = new WeakReference<T>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        T target = mTarget.get();
        if (target != null) {
            handleMessage(msg, target);
        }
    }

    public abstract void handleMessage(Message msg, T target);
}
