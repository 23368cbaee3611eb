package com.valtarex.models;

import com.valtarex.people.R;
import com.uk.tsl.rfid.ModelBase;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.DateTimeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceStatusModel extends ModelBase {
    
    // Status message notifications
    public static final int BATTERY_VALUE_CHANGED_NOTIFICATION = 200;
    /**
     * Notification codes are consecutive from 200 (200, 201, 202, 203), so the handler can tell
     * the four apart by message code.
     */
    public static final int VERSION_STATUS_CHANGED_NOTIFICATION = BATTERY_VALUE_CHANGED_NOTIFICATION + 1;
    public static final int DATE_STATUS_CHANGED_NOTIFICATION = VERSION_STATUS_CHANGED_NOTIFICATION + 1;
    public static final int STATUS_UPDATE_COMPLETE_NOTIFICATION = DATE_STATUS_CHANGED_NOTIFICATION + 1;
    
    // Status values
    private BatteryStatusCommand mBatteryCommand;
    private VersionInformationCommand mVersionCommand;
    private DateTimeCommand mDateTimeCommand;
    private int mBatteryImageId = R.string.icon_battery0;
    /**
     * Indexed by (level + 5) / 10, which rounds to the nearest ten. For example, level 47 gives 52
     * / 10 = 5, which is icon_battery2, and level 100 gives index 10. A level of -1 is handled
     * before this table is used.
     */
    private static final int[] mBatteryImageLookup =
        {
            R.string.icon_battery0, R.string.icon_battery0,
            R.string.icon_battery1, R.string.icon_battery1,
            R.string.icon_battery2, R.string.icon_battery2,
            R.string.icon_battery3, R.string.icon_battery3,
            R.string.icon_battery4, R.string.icon_battery4, R.string.icon_battery4,
            R.string.icon_battery0 // Unknown
        };
    
    /**
     * Timer and Tasks to update the values on a periodic basis
     */
    private Timer mStatusUpdateTimer;
    private TimerTask mStatusUpdateTask;
    /**
     * Stored in milliseconds. It stays 0 until setBatteryStatusUpdatePeriod is called, and while
     * it is 0 no periodic task is scheduled.
     */
    private long mStatusUpdatePeriod = 0;
    
    private Runnable mUpdateBatteryStatusRunnable;
    private Runnable mUpdateStatusRunnable;
    
    private BatteryStatusCommand mDisconnectedBatteryCommand = new BatteryStatusCommand();
    private DateTimeCommand mDisconnectedDateTimeCommand = new DateTimeCommand();
    private VersionInformationCommand mDisconnectedVersionCommand = new VersionInformationCommand();
    
    /** Send a notification about the Battery command status
    *
    */
    private void postBatteryChangeNotification() {
    	if (mHandler != null) {
    		// Every battery notification is followed by the completion one. This makes completion
    		// arrive last on both the response path and the disconnected path.
    		mHandler.sendMessage(mHandler.obtainMessage(BATTERY_VALUE_CHANGED_NOTIFICATION));
			
			// Always post a final complete notification
			postStatusUpdateCompleteNotification();
        }
    }

    /** Send a notification about the Date Time Status command status
    *
    */
    private void postDateTimeStatusChangeNotification() {
    	if (mHandler != null) {
    		mHandler.sendMessage(mHandler.obtainMessage(DATE_STATUS_CHANGED_NOTIFICATION));
        }
    }

    /** Send a notification that the status update is complete
    *
    */
    private void postStatusUpdateCompleteNotification() {
    	if (mHandler != null) {
    		mHandler.sendMessage(mHandler.obtainMessage(STATUS_UPDATE_COMPLETE_NOTIFICATION));
        }
    }

    /** Send a notification about the Version command status
    *
    */
    private void postVersionStatusChangeNotification() {
    	if (mHandler != null) {
    		mHandler.sendMessage(mHandler.obtainMessage(VERSION_STATUS_CHANGED_NOTIFICATION));
        }
    }
    
    /** Base handler for all the status update tasks
    *
    */
    class getDeviceInfo implements Runnable {
        public void run() {
            // While disconnected, listeners are still notified so they can read the disconnected
            // command objects through the getters.
            if (getCommander().isConnected()) {
                // Version and date time are sent before battery because the battery response is
                // the one that posts the completion notification.
                getCommander().executeCommand(mVersionCommand);

                getCommander().executeCommand(mDateTimeCommand);

                getCommander().executeCommand(mBatteryCommand);
            }
            else {
                // With no connection the icon falls back to the empty battery.
                mBatteryImageId = R.string.icon_battery0;

                postVersionStatusChangeNotification();
                postDateTimeStatusChangeNotification();

                postBatteryChangeNotification();
            }
        }
    }
    
    /** perform the required tasks to update the battery level
    *
    */
    class BatteryHandler implements Runnable {
        public void run() {
            if (getCommander().isConnected()) {
                getCommander().executeCommand(mBatteryCommand);
            }
            else {
                mBatteryImageId = R.string.icon_battery0;

                postBatteryChangeNotification();
            }
        }
    }
    
    /** Schedule a timer task to update battery values on a regular basis. 
    * Does nothing when the period is zero.
    * Cancels any existing BatteryUpdateTask.
    */
    private void scheduleBatteryUpdateTask() {
        // The timer is null until start() runs. If the period is set before start, it is only
        // scheduled once start() calls this method.
        if ((mStatusUpdateTimer != null) && (mStatusUpdatePeriod > 0)) {
            // Cancelled first so that only one periodic task is running at a time.
            if (mStatusUpdateTask != null) {
                mStatusUpdateTask.cancel();
            }

            mStatusUpdateTask = new BatteryUpdateTask();
            // The first run is after 100 ms, then every mStatusUpdatePeriod ms.
            mStatusUpdateTimer.schedule(mStatusUpdateTask, 100, mStatusUpdatePeriod);
        }
    }

    /** Update the battery image from the battery level and post a notification
    *
    */
    class BatteryResponser implements ICommandResponseLifecycleDelegate {
        @Override
        public void responseBegan() {
        	// Do nothing
        }

        @Override
        public void responseEnded() {
            // A level of -1 means no level was reported, so the empty icon is shown.
            if (mBatteryCommand.getBatteryLevel() == -1) {
                mBatteryImageId = R.string.icon_battery0;
            }
            else {
                mBatteryImageId = mBatteryImageLookup[(mBatteryCommand.getBatteryLevel() + 5) / 10];
            }

            postBatteryChangeNotification();
        }
    }
    
    /** Return battery level by battery task
     *
     */
    public int getBatteryLevel()
    {
        return mBatteryCommand.getBatteryLevel();
    }

    /** Return battery image id by battery task
     *
     */
    public int getBatteryImageId() {
        return mBatteryImageId;
    }

    /** Return the Battery Status. If the controller is disconnected, a disconnected battery command is returned.
     * 
     * @return The current battery status or static disconnected battery status.
     */
    public final BatteryStatusCommand getBatteryStatus() {
        return getCommander().isConnected() ? mBatteryCommand : mDisconnectedBatteryCommand;
    }

    /** get the current period between battery status updates
     *
     * @return period in seconds.
     */
    public final long getBatteryStatusUpdatePeriod() {
        // Converts milliseconds back to seconds, e.g. 15000 becomes 15.
        return mStatusUpdatePeriod / 1000;
    }

    /** Return the Date Time Status. If the controller is disconnected, a disconnected Date Time command is returned.
     * 
     * @return The current Date Time status or static disconnected Date Time status.
     */
    public final DateTimeCommand getDateTimeStatus() {
        return getCommander().isConnected() ? mDateTimeCommand : mDisconnectedDateTimeCommand;
    }

    /** Return the Version Info. If the controller is disconnected, a disconnected version info command is returned.
     * 
     * @return The current version info or static disconnected version info.
     */
    public final VersionInformationCommand getVersionStatus() {
        return getCommander().isConnected() ? mVersionCommand : mDisconnectedVersionCommand;
    }

    /** Create required command objects and schedule the periodic battery updates.
     */
    public void start() {
        // Handlers and commands for battery status
        mBatteryCommand = new BatteryStatusCommand();
        // Each battery response updates the icon id and posts the battery and completion
        // notifications.
        mBatteryCommand.setResponseLifecycleDelegate(new BatteryResponser());

        mStatusUpdateTimer = new Timer("Status Updates");
        mUpdateBatteryStatusRunnable = new BatteryHandler();
        // This schedules nothing unless a period was set before start.
        scheduleBatteryUpdateTask();

        // Handlers and commands for version status
        mVersionCommand = new VersionInformationCommand();
        mVersionCommand.setResponseLifecycleDelegate(new VersionTransponder());

        // Handlers and commands for Date Time status 
        mDateTimeCommand = new DateTimeCommand();
        mDateTimeCommand.setResponseLifecycleDelegate(new DateTimeTransponder());

        mUpdateStatusRunnable = new getDeviceInfo();

        // Add the Commands as Responders for automatic processing
        getCommander().addResponder(mVersionCommand);
        getCommander().addResponder(mDateTimeCommand);
        getCommander().addResponder(mBatteryCommand);
    }

    /** Set the period between battery status updates
     *
     * @param period new period in seconds.
     */
    public final void setBatteryStatusUpdatePeriod(long period) {
        // The period is given in seconds with a minimum of 10. For example, 5 becomes 10000 ms and
        // 30 becomes 30000 ms.
        mStatusUpdatePeriod = (period < 10 ? 10 : period) * 1000;
        scheduleBatteryUpdateTask();
    }

    /** Stop the update timer and remove the command responders
     */
    public void stop() {
        // start() must have run first, otherwise the timer is null. A cancelled Timer cannot be
        // reused, so another start() is needed to create a new one.
        mStatusUpdateTimer.cancel();

        getCommander().removeResponder(mBatteryCommand);
        getCommander().removeResponder(mDateTimeCommand);
        getCommander().removeResponder(mVersionCommand);
    }
 
    /** Request a battery status update
    *
    */
    public void updateBatteryStatus() {
        // Both update requests, like the timer tasks, hand the work to StatusHandler's handler
        // instead of sending commands directly.
        StatusHandler.getHandler().run(mUpdateBatteryStatusRunnable);
    }

    /** Request a device status update (version, date time and battery)
     *
     */
    public void updateStatus() {
        StatusHandler.getHandler().run(mUpdateStatusRunnable);
    }
  
    /** Class to initiate a general battery status update
    *
    */
    class BatteryUpdateTask extends TimerTask {
        public void run() {
            // The timer thread does not execute commands itself. It passes the battery update on
            // to StatusHandler.
            StatusHandler.getHandler().run(mUpdateBatteryStatusRunnable);
        }
    }

    /**
     * Does the same work as BatteryUpdateTask, but is scheduled once rather than periodically.
     */
    class DelayedBatteryUpdateTask extends TimerTask {
        public void run() {
            StatusHandler.getHandler().run(mUpdateBatteryStatusRunnable);
        }
    }

    public void postDelayedBatteryStatusUpdate(long delayInMilliseconds)
    {
   	    // Fails with IllegalStateException after stop(), because the cancelled Timer rejects new
   	    // tasks.
   	    mStatusUpdateTimer.schedule(new DelayedBatteryUpdateTask(), delayInMilliseconds);
    }
    
    /** Act upon a response to a Date Time Status 
    * 
    */
    class DateTimeTransponder implements ICommandResponseLifecycleDelegate {
        @Override
        public void responseBegan() {
        	// Do nothing
        }

        @Override
        public void responseEnded() {
            // Perform any post status processing
            postDateTimeStatusChangeNotification();
        }
    }

    /** Act upon a response to a Version Info 
    * 
    */
    class VersionTransponder implements ICommandResponseLifecycleDelegate {
        @Override
        public void responseBegan() {
        	// Do nothing
        }

        @Override
        public void responseEnded() {
            // Perform any post status processing
            postVersionStatusChangeNotification();
        }

    }
    
}
