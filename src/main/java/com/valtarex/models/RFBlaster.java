/*
 * Wraps the ATRfidManager singleton reader. It loads the saved Bluetooth address from shared
 * preferences, sets it on the reader, attaches one event listener and, when asked, reconnects to
 * the most recent device. Reader callbacks and the access methods turn their results into Messages
 * posted to a caller-supplied Handler under three `what` codes: busy state, result text and status
 * text. Result text carries prefixes such as "ER:", "EX:" and "BC:". The static ACCESS_TYPE and
 * the isSingleRead flag are set by readSingleTag and readMemory and read back in the listener to
 * decide what a finished action does next. Nothing is delivered until setHandler is called,
 * because each send is skipped while the handler is null.
 */
package com.valtarex.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.atid.lib.ATRfidManager;
import com.atid.lib.ATRfidReader;
import com.atid.lib.barcode.type.BarcodeType;
import com.atid.lib.device.type.ConnectionState;
import com.atid.lib.rfid.event.ATRfidEventListener;
import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.atid.lib.rfid.params.MinMaxValue;
import com.atid.lib.rfid.params.SelectMaskParam;
import com.atid.lib.rfid.type.ActionState;
import com.atid.lib.rfid.type.CommandType;
import com.atid.lib.rfid.type.MaskActionType;
import com.atid.lib.rfid.type.MaskTargetType;
import com.atid.lib.rfid.type.MemoryBank;
import com.atid.lib.rfid.type.OperationMode;
import com.atid.lib.rfid.type.RemoteKeyState;
import com.atid.lib.rfid.type.ResultCode;
import com.atid.lib.rfid.type.SelectFlag;
import com.atid.lib.util.Version;
import com.valtarex.people.R;
import com.valtarex.sync.sharedRespository;

public class RFBlaster {

    /**
     * Used as the fallback for the key-action setting when loadConfig finds no saved value.
     */
    public static final boolean DEFAULT_KEY_ACTION = true;
    /**
     * The message `obj` is the new busy value boxed as a Boolean.
     */
    public static final int BUSY_STATE_CHANGED_NOTIFICATION = 1;
    /**
     * The message `obj` is a result string, such as a tag, "ER:"+code, "EX:"+power or "BC:"+data.
     */
    public static final int MESSAGE_NOTIFICATION = 2;
    /**
     * The message `obj` is a connection status string meant for display.
     */
    public static final int STATUS_NOTIFICATION = 3;
    private static final String LOG_PATH = "Log";
    private static final String LOG_PREFIX = "RFBlaster";
    /**
     * Offset over the EPC bank given to selection masks when the reader connects or disconnects
     * and when initMask() installs a mask.
     */
    private static final int EPC_OFFSET = 32;
    private static final int DEFAULT_OPERATION_TIME = 0;
    private static final int DEFAULT_BATTERY_INTERVAL = 10;
    private static final int DEFAULT_MASK_TYPE = 0;
    private static final String DEFAULT_DEVICE_ADDRESS = null;
    private static final int MAX_LOGO_TOUCH_COUNT = 5;
    /**
     * Serves both as the SharedPreferences file name and as the wake-lock tag, so renaming it
     * drops the saved device address.
     */
    private static final String TAG                            = "RFBlasterBluetoothDeviceActivity";
    /**
     * Size of the backup array in initMask(), which copies selection-mask slots 0 to 7 at most.
     */
    private static final int MAX_MASK = 8;

    private static final String KEY_DEVICE_ADDRESS              = "device_address";
    private static final String KEY_BATTERY_INTERVAL            = "battery_interval";
    private static final String KEY_MASK_TYPE                   = "mask_type";
    private static final String KEY_ACTION          			= "key_action";

    /**
     * Stays null if initATRfidReader returns early because Bluetooth is unsupported; every method
     * that reaches the reader needs it set.
     */
    private ATRfidReader mReader = null;

    private int mOperationTime;
    private int mBatteryInterval;
    private MaskType mMaskType;
    private String mMaskValue;
    private boolean mKeyAction;
    private String mDeviceAddress;
    private SelectFlag mBackupUseMask;
    private SelectMaskParam[] mBackupMasks;
    private int mLogoTouchCount;
    protected boolean mBusy;
    protected Handler mHandler;
    /**
     * Only read by initATRfidReader to decide whether to call connectMostRecentDevice.
     */
    public boolean IsReconnect;
    public boolean IsConnected = false;
    public boolean isSingleRead = false;
    public boolean isBarcode = false;
    /**
     * Set to 0 by inventory and initMask(offset, mask), 1 by readSingleTag and 2 by readMemory. It
     * is static, so every instance shares it.
     */
    public static int ACCESS_TYPE = 0;

    public MinMaxValue mPowerRange;
    private PowerManager.WakeLock wakeLock = null;

    ATRfidEventListener eventListener = new ATRfidEventListener() {

        @Override
        public void onStateChanged(ATRfidReader reader, ConnectionState state) {
            // Only Connected, Connecting, Listen and Disconnected are handled; any other state is
            // ignored.
            switch (state) {
                case Connected:
                    IsConnected = true;
                    // An empty mask turns off selection, enables continuous mode and sets
                    // operation time 0, so each new connection starts unfiltered.
                    initMask(EPC_OFFSET, "");
                    mDeviceAddress = mReader.getAddress();
                    // Saving the address here is what lets the next constructor pre-set it on the
                    // reader.
                    saveConfig();
                    try {
                        getReader().setUseKeyAction(true);
                    } catch (ATRfidReaderException e) {
                    }
                    sendStatusNotification("Connected to :\n" + mDeviceAddress);
                    break;

                case Connecting:
                case Listen:
                    sendStatusNotification("Connecting\nto reader");
                    break;

                // The firmware dialog appears only when the reader's last result is
                // NotSupportFirmware, and it is built on the stored context, so that context must
                // be able to show dialogs.
                case Disconnected:
                    if (mReader.getResultCode() == ResultCode.NotSupportFirmware) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.system_alert);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setMessage(R.string.not_support_firmware);
                        builder.setPositiveButton(R.string.action_ok, null);
                        builder.show();
                    }
                    IsConnected = false;
                    sendStatusNotification("Disconnected\nfrom reader");
                    break;
            }
        }

        @Override
        public void onReadedTag(ATRfidReader reader, ActionState state, String tag,
                                float outPower, float inPower) {
            // Drops the first four characters before posting, so "3000E280" is posted as "E280"; a
            // string shorter than four characters throws.
            sendMessageNotification(tag.substring(4));
        }

        @Override
        public void onAccessResult(ATRfidReader reader, ResultCode resultCode,
                                   ActionState state, String tag, String data, float outPower, float inPower) {
            // Single reads post the tag, trimmed the same way, or the result code's name.
            // Otherwise each result posts "EX:" plus out power and then asks for the next read
            // from EPC offset 2 with count 2, so results keep requesting reads.
            if(isSingleRead){
                if (resultCode == ResultCode.NoError) {
                    sendMessageNotification(tag.substring(4));
                } else {
                    sendMessageNotification(resultCode.toString());
                }
            }else {
                sendMessageNotification("EX:" + String.valueOf(outPower) );
                getReader().readMemory(MemoryBank.EPC, 2, 2);
            }
        }

        @Override
        public void onDetactBarcode(ATRfidReader reader, BarcodeType type, String codeId,
                                    String data) {
            // NoRead events are dropped, so only decoded barcodes reach the handler.
            if (type == BarcodeType.NoRead)
                return;
            sendMessageNotification("BC:" + data);
        }

        @Override
        public void onActionChanged(ATRfidReader reader, ActionState state) {
            switch (state) {
                case Stop:
                    // After a stop in readMemory mode (2), the same EPC read is issued again; its
                    // result code is not checked here.
                    if(ACCESS_TYPE == 2){
                        MemoryBank bank = MemoryBank.EPC;
                        ResultCode code = getReader().readMemory(bank, 2, 2);
                    }
                    break;

                case Inventory:
                    sendMessageNotification("Inventory");
                    // Resetting to 0 keeps a later Stop from restarting the memory read.
                    ACCESS_TYPE = 0;

                    break;
            }
        }

        @Override
        public void onCommandComplete(ATRfidReader reader, CommandType cmdType) {
        }

        @Override
        public void onRemoteKeyStateChanged(ATRfidReader reader, RemoteKeyState state) {
        }

        @Override
        public void onLoadTag(ATRfidReader reader, String data) {}

        @Override
        public void onDebugMessage(ATRfidReader reader, String message) {}
    };

    public ATRfidReader getReader() {
        return mReader;
    }

    private Context context;
    private Activity activity;
    /**
     * Fetches the singleton again and re-attaches the listener. It marks the object connected at
     * once, without waiting for a Connected state event.
     */
    public void createReader() {
        mReader = ATRfidManager.getInstance();
        mReader.setEventListener(eventListener);
        IsConnected = true;
    }
    /**
     * The context is cast to Activity, so any other Context type throws ClassCastException. This
     * constructor acquires a full wake lock that is only released by disconnectDevice(true).
     * loadConfig runs before initATRfidReader so that the saved address is set on the reader.
     */
    public RFBlaster(Context c){
        context = c;
        activity = (Activity)c;
        IsReconnect = false;
        mOperationTime = DEFAULT_OPERATION_TIME;
        mLogoTouchCount = 0;
        setupAlwaysWakeup();
        loadConfig();
        initATRfidReader();

    }
    /**
     * Same setup as the one-argument constructor, except that it takes no wake lock, and with
     * reconnect true it connects to the most recent device.
     */
    public RFBlaster(Context c, boolean reconnect){
        context = c;
        activity = (Activity)c;
        IsReconnect = reconnect;
        mOperationTime = DEFAULT_OPERATION_TIME;
        mLogoTouchCount = 0;
        loadConfig();
        initATRfidReader();
    }
    /**
     * Detaches this listener before tearing down the manager, so no more callbacks reach this
     * object.
     */
    public void destroyReader(){
        mReader.removeEventListener(eventListener);
        ATRfidManager.onDestroy();
    }

    /**
     * The manager needs the context before any other call. If Bluetooth is unsupported, a dialog
     * finishes the activity on OK or cancel, and the method returns without getting a reader.
     */
    private void initATRfidReader() {
        ATRfidManager.setContext(context);
        if(!ATRfidManager.isBluetoothSupported()){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.system_error);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.bluetooth_not_supported_message);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    activity.finish();
                }});
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog){
                    activity.finish();
                }
            });
            builder.show();
            return;
        }
        ATRfidManager.checkEnableBluetooth(context);
        mReader = ATRfidManager.getInstance();
        mReader.setAddress(mDeviceAddress);
        mReader.setEventListener(eventListener);
        // Without reconnect the reader only has its address set; no connection is started here.
        if(IsReconnect)ATRfidManager.connectMostRecentDevice();
    }

    /**
     * A rejected power value is reported to the handler as "ER:" plus the exception message
     * instead of being thrown.
     */
    public void setPowerGain(int power){
        try {
            getReader().setPowerGain(power);
        } catch (ATRfidReaderException e) {
            sendMessageNotification("ER:" + e.getMessage());
        }
    }

    /**
     * Always resets the mask type to the type for code 0 and returns at once while mMaskValue is
     * empty. With a non-empty value and SelectionMask type, it copies the reader's current
     * selection flag and masks, then installs mMaskValue in slot 0 over EPC from EPC_OFFSET.
     */
    public void initMask(){

        mMaskType =MaskType.valueOf(DEFAULT_MASK_TYPE);
        if (mMaskValue == null) {
            mMaskValue = "";
        }
        if(mMaskValue.equals("")) return;
        if(mMaskType == MaskType.SelectionMask) {
            try {
                mBackupUseMask = getReader().getUseSelectionMask();
            } catch (ATRfidReaderException e) {
                mBackupUseMask = SelectFlag.NotUsed;
            }
            if( mBackupUseMask != SelectFlag.NotUsed ) {
                mBackupMasks = new SelectMaskParam[MAX_MASK];
                // Copying stops at the first unused slot, so later entries stay null; a slot whose
                // read throws is also stored as null.
                for( int i = 0; i < MAX_MASK; i++ ) {
                    try {
                        if( getReader().usedSelectionMask(i) == false ) {
                            break;
                        }
                        mBackupMasks[i] = getReader().getSelectionMask(i);
                    } catch (ATRfidReaderException e) {
                        mBackupMasks[i] = null;
                    }
                }
            }
        } else {
            mBackupMasks = null;
            mBackupUseMask = SelectFlag.NotUsed;
        }
        try {
            getReader().setSelectionMask(0,
                    new SelectMaskParam(MaskTargetType.SL, MaskActionType.AB,
                            MemoryBank.EPC, EPC_OFFSET, mMaskValue));
            getReader().setUseSelectionMask(SelectFlag.SL);
        } catch (ATRfidReaderException e) {

        }
    }


    /**
     * Each reader call has its own try block, so one failure does not skip the later settings. A
     * null mask throws before any call is made. A non-empty mask goes in slot 0 with SL target and
     * AB action over EPC at the given offset.
     */
    public void initMask(int offset, String mask) {

        ACCESS_TYPE = 0;
        mMaskType = MaskType.SelectionMask;
        if (mask.equals("")) {
            try {
                getReader().setUseSelectionMask(SelectFlag.NotUsed);
            } catch (ATRfidReaderException e) {

            }
            try {
                getReader().setContinuousMode(true);
            } catch (ATRfidReaderException e) {

            }
            try {
                getReader().setOperationTime(0);
            } catch (ATRfidReaderException e) {

            }
            
        } else {
            try {
                getReader().setUseSelectionMask(SelectFlag.SL);
            } catch (ATRfidReaderException e) {

            }
            try {
                SelectMaskParam maskParam = new SelectMaskParam(
                        MaskTargetType.SL, MaskActionType.AB, MemoryBank.EPC,
                        offset, mask);
                getReader().setSelectionMask(0, maskParam);
                getReader().setUseSelectionMask(SelectFlag.SL);
            } catch (ATRfidReaderException e) {

            }
        }
    }

    /**
     * Puts the reader into a timed, single-shot read of EPC offset 2 with count 2, using an empty
     * access password and RSSI reporting. Setting ACCESS_TYPE to 2 and isSingleRead to false makes
     * the listener post "EX:" with power for each result and re-issue the read on every result and
     * on Stop.
     */
    public void readMemory(){
        ACCESS_TYPE = 2;
        isSingleRead = false;
        MemoryBank bank = MemoryBank.EPC;
        int offset = 2;
        int count = 2;

        try {
            getReader().setAccessPassword("");
        } catch (ATRfidReaderException e) {

        }
        try {
            getReader().setOperationTime(1000);
        } catch (ATRfidReaderException e) {

        }
        try {
            getReader().setReportRSSI(true);
        } catch (ATRfidReaderException e) {

        }
        try {
            getReader().setContinuousMode(false);
        } catch (ATRfidReaderException e) {

        }

        ResultCode code = getReader().readMemory(bank, offset, count);

        // Only a failed start is reported here; per-tag results arrive through onAccessResult.
        if (code != ResultCode.NoError) {
            sendMessageNotification("ER:" + code.toString());
        }
    }
    /**
     * Reads EPC offset 2 with count 6 within a 3000 operation time. With isSingleRead true, the
     * listener posts the trimmed tag on success or the result code's name on failure. A failed
     * start is not reported.
     */
    public void readSingleTag(){
        ACCESS_TYPE = 1;
        isSingleRead = true;
        MemoryBank bank = MemoryBank.EPC;
        int offset = 2;
        int count = 6;

        try {
            getReader().setAccessPassword("");
        } catch (ATRfidReaderException e) {

        }
        try {
            getReader().setOperationTime(3000);
        } catch (ATRfidReaderException e) {

        }
        try {
            getReader().setContinuousMode(false);
        } catch (ATRfidReaderException e) {

        }

        ResultCode code = getReader().readMemory(bank, offset, count);

        if (code != ResultCode.NoError) {

        }
    }

    public void onStart() {
        // Tags found by inventory arrive through onReadedTag; the Inventory action state also
        // resets ACCESS_TYPE.
        mReader.inventory();
    }

    public void onStop() {
        mReader.stop();
    }

    /**
     * The mask is cleared only while connected, before the link drops, so the reader goes back to
     * unfiltered continuous mode. The config is saved on every call. With finalize true, the
     * manager is destroyed and the wake lock released.
     */
    public void disconnectDevice(boolean finalize) {
        int offset = EPC_OFFSET;
        if(IsConnected)initMask(offset, "");
        mReader.disconnectDevice();
        saveConfig();
        if(finalize) {
            ATRfidManager.onDestroy();
            defaultWakeup();
        }
        sharedRespository.RFBlasterDevice = null;
    }

    public boolean isBusy() {
        return mBusy;
    }

    /**
     * A message is posted only when the value actually changes, so repeated calls with the same
     * state stay silent.
     */
    protected void setBusy(boolean busy) {
        if (mBusy != busy) {
            mBusy = busy;
            if (mHandler != null) {
                Message message = mHandler.obtainMessage(
                        BUSY_STATE_CHANGED_NOTIFICATION, mBusy);
                mHandler.sendMessage(message);
            }
        }
    }

    protected void sendMessageNotification(String text) {
        if(mHandler!=null) {
            Message message = mHandler.obtainMessage(MESSAGE_NOTIFICATION, text);
            mHandler.sendMessage(message);
        }
    }

    protected void sendStatusNotification(String text) {
        if(mHandler!=null) {
            Message message = mHandler.obtainMessage(STATUS_NOTIFICATION, text);
            mHandler.sendMessage(message);
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    private void loadConfig() {
        SharedPreferences preference = context.getSharedPreferences (TAG, Context.MODE_PRIVATE);
        mDeviceAddress = preference.getString(KEY_DEVICE_ADDRESS, DEFAULT_DEVICE_ADDRESS);
        mBatteryInterval = preference.getInt(KEY_BATTERY_INTERVAL, DEFAULT_BATTERY_INTERVAL);
        // A saved interval above 60 falls back to 10; values of 60 or less, including zero or
        // negatives, are kept.
        if (mBatteryInterval > 60) {
            mBatteryInterval = DEFAULT_BATTERY_INTERVAL;
        }
        mMaskType = MaskType.valueOf(preference.getInt(KEY_MASK_TYPE, DEFAULT_MASK_TYPE));
        mKeyAction = preference.getBoolean(KEY_ACTION, DEFAULT_KEY_ACTION);
    }

    private void saveConfig() {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DEVICE_ADDRESS, mDeviceAddress);
        editor.putInt(KEY_BATTERY_INTERVAL, mBatteryInterval);
        editor.putInt(KEY_MASK_TYPE, mMaskType.getCode());
        editor.putBoolean(KEY_ACTION, mKeyAction);
        // commit() writes synchronously on the calling thread, which here is the reader's callback
        // thread on Connected.
        editor.commit();
    }

    @SuppressLint("InvalidWakeLockTag")
    private void setupAlwaysWakeup() {
        // The guard keeps a second call from acquiring the lock twice, since one release would
        // then leave it held.
        if(wakeLock != null ) return;
        PowerManager manager = (PowerManager) context.getSystemService (Context.POWER_SERVICE);
        String tag = TAG;
        wakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag );
        wakeLock.acquire();
    }

    private void defaultWakeup() {
        // Safe to call repeatedly; the null check makes later calls do nothing.
        if( wakeLock == null ) return;
        wakeLock.release();
        wakeLock = null;
    }

    /**
     * The switch runs on a new thread that reads isBarcode when it runs; calls close together
     * start separate threads with no ordering between them.
     */
    public void ChangeMode(Boolean b){
        isBarcode = b;
        Thread thread = new Thread(mChangeBarcodeMode);
        thread.start();
    }

    public Runnable mChangeBarcodeMode = new Runnable() {

        public void run() {
            ResultCode resultCode = ResultCode.NoError;
            // Does nothing unless a connection was recorded by the Connected event or by
            // createReader.
            if(!IsConnected)return;
            try {
                // Newer firmware switches via operation mode, older via barcode mode
                if (Version.isLaster(0x0702050D)) {
                    try {
                        getReader().setOperationMode(isBarcode ? OperationMode.Barcode : OperationMode.Normal);
                    } catch (ATRfidReaderException e) {
                    }
                } else {
                    if (isBarcode) {
                        getReader().setBarcodeMode(true, 0);
                        resultCode = ResultCode.NoError;
                    } else {
                        getReader().setBarcodeMode(false, 0);

                        resultCode = ResultCode.NoError;
                    }
                }
                // Key action is re-enabled after either branch; an exception from setBarcodeMode
                // skips this step.
                getReader().setUseKeyAction(true);
            } catch (ATRfidReaderException e) {
            }
        }

    };
}
