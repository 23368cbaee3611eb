/*
 * Stand-in for the Zebra RFID API3 SDK's RFIDReader (not served): one handheld RFID/barcode reader
 * reached over Bluetooth by its address, through a BluetoothTransport to the stand-in
 * ReaderDevice.
 */
package com.zebra.rfid.api3;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Calls are answered before they return; the events they cause (tags, barcodes, battery level,
 * inventory start and stop) reach the listeners on the main Looper, in order. Transmit power is
 * in tenths of dBm, 0 to 300.
 *
 * The trigger: pressTrigger() stands for a press and release of the reader's trigger. The reader
 * reports HANDHELD_TRIGGER_PRESSED and, after the listeners have handled it (e.g. started an
 * inventory), HANDHELD_TRIGGER_RELEASED; what the trigger reads is up to the listener.
 */
public class RFIDReader {

    private static final Map<Integer, RFIDReader> sConnected = new HashMap<Integer, RFIDReader>();
    private static int sNextHandle = 1;

    private final String mAddress;
    private final BluetoothTransport mTransport = new BluetoothTransport();
    private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<String>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<RfidEventsListener> mListeners = new CopyOnWriteArrayList<RfidEventsListener>();
    private volatile boolean mConnected;
    private int mHandle;
    private final RadioFirmwareUpdate mRadioFirmwareUpdate = new RadioFirmwareUpdate();
    /** The radio firmware update progress in percent, from the reader's last "FIRMWARE" line. */
    volatile int mUpdatePercentage;

    /** @param address the reader's Bluetooth address */
    public RFIDReader(String address) {
        mAddress = address;
        mTransport.SetQueue(mAnswers);
    }

    public String getHostName() {
        return mAddress;
    }

    public void connect() throws InvalidUsageException, OperationFailureException {
        if (mAddress == null) {
            throw new InvalidUsageException("RFIDReader.connect - address", "ERROR_PARAMETER_NULL");
        }
        if (mConnected) {
            return;
        }
        if (!mTransport.Connect(mAddress)) {
            throw new OperationFailureException(RFIDResults.RFID_COMM_OPEN_ERROR, "RFIDReader.connect");
        }
        synchronized (sConnected) {
            mHandle = sNextHandle++;
            sConnected.put(mHandle, this);
        }
        mConnected = true;
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        mTransport.Disconnect();
        synchronized (sConnected) {
            sConnected.remove(mHandle);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Adds a listener (once). */
    public void addEventsListener(RfidEventsListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeEventsListener(RfidEventsListener listener) {
        mListeners.remove(listener);
    }

    /** @param power the transmit power in tenths of dBm, 0 to 300 */
    public void setTransmitPower(int power) throws InvalidUsageException, OperationFailureException {
        be.a(mHandle, "RFIDReader.setTransmitPower", send("POWER " + power), true);
    }

    /** Asks for the battery level, reported by a BATTERY_EVENT. */
    public void requestBatteryStatus() throws InvalidUsageException, OperationFailureException {
        be.a(mHandle, "RFIDReader.requestBatteryStatus", send("BATTERY"), true);
    }

    /** Starts an inventory: the tags in the field are reported once each, until stopInventory(). */
    public void performInventory() throws InvalidUsageException, OperationFailureException {
        be.a(mHandle, "RFIDReader.performInventory", send("INVENTORY START"), true);
    }

    public void stopInventory() throws InvalidUsageException, OperationFailureException {
        be.a(mHandle, "RFIDReader.stopInventory", send("INVENTORY STOP"), true);
    }

    /** Scans with the scan engine; a barcode decoded is reported by eventBarcodeNotify. */
    public void scanBarcode() throws InvalidUsageException, OperationFailureException {
        be.a(mHandle, "RFIDReader.scanBarcode", send("BARCODE"), true);
    }

    /** Updates of the reader's radio firmware and their status (calls fail while disconnected). */
    public RadioFirmwareUpdate getRadioFirmwareUpdate() {
        mRadioFirmwareUpdate.handle = mHandle;
        return mRadioFirmwareUpdate;
    }

    /** The trigger pressed and released (see the class comment). */
    public void pressTrigger() {
        if (!mConnected) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RfidEventsListener listener : mListeners) {
                    listener.eventStatusNotify(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED, 0);
                }
                postStatus(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED, 0);
            }
        });
    }

    /** The connected reader with this handle, or null. */
    static RFIDReader forHandle(int handle) {
        synchronized (sConnected) {
            return sConnected.get(handle);
        }
    }

    /** Sends a command line to the reader and posts the events in its answer. */
    synchronized RFIDResults send(String command) {
        try {
            mTransport.WriteData(command);
        } catch (IOException e) {
            return RFIDResults.RFID_NOT_CONNECTED;
        }
        RFIDResults result = RFIDResults.RFID_API_SUCCESS;
        String line;
        while ((line = mTransport.ReadData()) != null) {
            String[] words = line.split(" ", 2);
            String value = words.length > 1 ? words[1] : "";
            if (words[0].equals("ERR")) {
                result = RFIDResults.valueOf(value);
            } else if (words[0].equals("TAG")) {
                final TagData tag = new TagData(value);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RfidEventsListener listener : mListeners) {
                            listener.eventReadNotify(tag);
                        }
                    }
                });
            } else if (words[0].equals("BARCODE")) {
                final String barcode = value;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RfidEventsListener listener : mListeners) {
                            listener.eventBarcodeNotify(barcode);
                        }
                    }
                });
            } else if (words[0].equals("BATTERY")) {
                postStatus(STATUS_EVENT_TYPE.BATTERY_EVENT, Integer.parseInt(value));
            } else if (words[0].equals("FIRMWARE")) {
                mUpdatePercentage = Integer.parseInt(value);
            } else if (words[0].equals("EVENT")) {
                postStatus(STATUS_EVENT_TYPE.valueOf(value), 0);
            }
        }
        return result;
    }

    private void postStatus(final STATUS_EVENT_TYPE type, final int value) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RfidEventsListener listener : mListeners) {
                    listener.eventStatusNotify(type, value);
                }
            }
        });
    }
}
