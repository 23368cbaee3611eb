package com.valtarex.adapters;

import android.app.Activity;
import android.util.Log;

/**
 * Process-wide crash logger. Set installs it once as the default uncaught-exception handler; it
 * logs the crash with the name of the activity that called Set last and then hands the exception
 * on to the handler that was installed before it, so the normal crash behaviour still happens.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    private final Thread.UncaughtExceptionHandler previous;
    private volatile String activityName = "";

    private ExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /**
     * Safe to call from every activity's onCreate: an already installed handler is reused, so the
     * chain does not grow with each call.
     */
    public static synchronized void Set(Activity activity) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        ExceptionHandler handler;
        if (current instanceof ExceptionHandler) {
            handler = (ExceptionHandler) current;
        } else {
            handler = new ExceptionHandler(current);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        if (activity != null) {
            handler.activityName = activity.getClass().getName();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Log.e(TAG, "Uncaught exception in thread \"" + thread.getName() + "\" (last activity: "
                    + activityName + ")", ex);
        } catch (Throwable ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
