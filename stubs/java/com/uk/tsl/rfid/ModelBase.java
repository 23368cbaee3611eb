/*
 * Stand-in for the TSL SDK's ModelBase (not served): base of the app's reader models; holds the
 * commander, posts messages to the screen's Handler and runs tasks in the background.
 */
package com.uk.tsl.rfid;

import android.os.Handler;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

/**
 * Messages reach the Handler as what MESSAGE_NOTIFICATION (2) with the String as obj.
 */
public class ModelBase {

    public static final int MESSAGE_NOTIFICATION = 2;

    protected Handler mHandler;
    private AsciiCommander mCommander;
    private boolean mTaskRunning;

    public AsciiCommander getCommander() {
        return mCommander;
    }

    public void setCommander(AsciiCommander commander) {
        mCommander = commander;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    protected void sendMessageNotification(String message) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NOTIFICATION, message));
        }
    }

    /**
     * Runs the task on a background thread.
     *
     * @throws ModelException while the previous task is still running
     */
    protected synchronized void performTask(final Runnable task) throws ModelException {
        if (mTaskRunning) {
            throw new ModelException("A task is already running");
        }
        mTaskRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (ModelBase.this) {
                        mTaskRunning = false;
                    }
                }
            }
        }, "ModelBase task").start();
    }
}
