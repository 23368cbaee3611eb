package com.valtarex.models;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.valtarex.people.Application;
import com.zebra.rfid.api3.DeviceListActivity;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.TagData;

/**
 * The Zebra RFD8500 counterpart of RFBlaster (ATID) and TSLReader (TSL), made by each screen. The
 * connected reader is shared by all screens through Application.mConnectedReader, and its events
 * reach the screen in Application.mEventListener as handleMessage(what, text), on the main thread:
 * MESSAGE_NOTIFICATION (2) with a tag id, "BC:<barcode>", "Battery:<percent>", "Inventory" or
 * "ER:<error>", and STATUS_NOTIFICATION (3) with a status text. The reader's trigger reads tags,
 * or a barcode after ChangeMode(true).
 */
public class ZebraReader {

    public static final int REQUEST_SELECT_DEVICE = 120;
    public static final int MESSAGE_NOTIFICATION = 2;
    public static final int STATUS_NOTIFICATION = 3;

    /** Transmit power range of the RFD8500, in tenths of dBm (0 to 30 dBm). */
    public int minPowerLevel = 0;
    public int maxPowerLevel = 300;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** What the trigger reads; shared, like the reader. */
    private static boolean barcodeMode = false;

    /**
     * Passes the connected reader's events on to the current screen and makes the trigger read.
     * One instance for all screens, so that an event reaches the screen once.
     */
    private static final RfidEventsListener eventForwarder = new RfidEventsListener() {
        @Override
        public void eventReadNotify(TagData tag) {
            sendMessage(MESSAGE_NOTIFICATION, tag.getTagID());
        }

        @Override
        public void eventBarcodeNotify(String barcode) {
            sendMessage(MESSAGE_NOTIFICATION, "BC:" + barcode);
        }

        @Override
        public void eventStatusNotify(STATUS_EVENT_TYPE type, int value) {
            RFIDReader reader = Application.mConnectedReader;
            try {
                switch (type) {
                    case HANDHELD_TRIGGER_PRESSED:
                        if (reader != null) {
                            if (barcodeMode) {
                                reader.scanBarcode();
                            } else {
                                reader.performInventory();
                            }
                        }
                        break;
                    case HANDHELD_TRIGGER_RELEASED:
                        if (reader != null) {
                            reader.stopInventory();
                        }
                        break;
                    case BATTERY_EVENT:
                        sendMessage(MESSAGE_NOTIFICATION, "Battery:" + value);
                        break;
                    case INVENTORY_START_EVENT:
                        sendMessage(MESSAGE_NOTIFICATION, "Inventory");
                        break;
                    default:
                        break;
                }
            } catch (InvalidUsageException | OperationFailureException e) {
                sendMessage(MESSAGE_NOTIFICATION, "ER:" + e.getMessage());
            }
        }
    };

    private final Activity activity;

    /**
     * A reader connected from another screen goes on sending its events, now to the screen in
     * Application.mEventListener.
     */
    public ZebraReader(Activity activity) {
        this.activity = activity;
        if (Application.mConnectedReader != null) {
            Application.mConnectedReader.addEventsListener(eventForwarder);
        }
    }

    /**
     * Opens the reader picker; its result comes back to the activity with REQUEST_SELECT_DEVICE,
     * to be passed to connectToDevice.
     */
    public void selectDevice() {
        activity.startActivityForResult(new Intent(activity, DeviceListActivity.class), REQUEST_SELECT_DEVICE);
    }

    /**
     * Connects to the reader picked (replacing a reader connected before).
     *
     * @param data   the picker's result
     * @param secure not used: the reader is reached over its paired link either way
     */
    public void connectToDevice(Intent data, boolean secure) {
        String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        if (Application.mConnectedReader != null) {
            disconnectFromBluetoothDevice();
        }
        sendMessage(STATUS_NOTIFICATION, "Connecting\nto reader");
        RFIDReader reader = new RFIDReader(address);
        try {
            reader.connect();
        } catch (InvalidUsageException | OperationFailureException e) {
            sendMessage(MESSAGE_NOTIFICATION, "ER:" + e.getMessage());
            sendMessage(STATUS_NOTIFICATION, "Disconnected\nfrom reader");
            return;
        }
        reader.addEventsListener(eventForwarder);
        Application.mConnectedReader = reader;
        sendMessage(STATUS_NOTIFICATION, "Connected to :\n" + address);
    }

    public void disconnectFromBluetoothDevice() {
        RFIDReader reader = Application.mConnectedReader;
        if (reader == null) {
            return;
        }
        reader.removeEventsListener(eventForwarder);
        Application.mConnectedReader = null;
        try {
            reader.disconnect();
        } catch (InvalidUsageException | OperationFailureException e) {
            sendMessage(MESSAGE_NOTIFICATION, "ER:" + e.getMessage());
        }
        sendMessage(STATUS_NOTIFICATION, "Disconnected\nfrom reader");
    }

    /**
     * Stops the reader's events when the screen goes away; the next ZebraReader made starts them
     * again. The reader stays connected.
     */
    public void removeListener() {
        if (Application.mConnectedReader != null) {
            Application.mConnectedReader.removeEventsListener(eventForwarder);
        }
    }

    /** @param power transmit power in tenths of dBm, minPowerLevel to maxPowerLevel */
    public void updatePowerSetting(int power) {
        RFIDReader reader = Application.mConnectedReader;
        if (reader == null || !reader.isConnected()) {
            return;
        }
        try {
            reader.setTransmitPower(power);
        } catch (InvalidUsageException | OperationFailureException e) {
            sendMessage(MESSAGE_NOTIFICATION, "ER:" + e.getMessage());
        }
    }

    /** @param barcode true: the trigger scans a barcode; false: it reads tags */
    public void ChangeMode(boolean barcode) {
        barcodeMode = barcode;
    }

    /** The level arrives as a "Battery:<percent>" message. */
    public void GetBatteryStatus() {
        RFIDReader reader = Application.mConnectedReader;
        if (reader == null || !reader.isConnected()) {
            return;
        }
        try {
            reader.requestBatteryStatus();
        } catch (InvalidUsageException | OperationFailureException e) {
            sendMessage(MESSAGE_NOTIFICATION, "ER:" + e.getMessage());
        }
    }

    /** Posts a message to the screen in Application.mEventListener, on the main thread. */
    private static void sendMessage(final int what, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Application.mEventListener != null) {
                    Application.mEventListener.handleMessage(what, text);
                }
            }
        });
    }
}
