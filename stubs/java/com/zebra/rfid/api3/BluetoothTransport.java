/*
 * Part of the stand-in for the Zebra RFID API3 SDK (not served): the Bluetooth link to the reader,
 * a TransportAbstract whose far end is the stand-in ReaderDevice.
 */
package com.zebra.rfid.api3;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * WriteData sends a command line; the reader's answer lines are put on the queue given to
 * SetQueue by the time WriteData returns, and ReadData takes them one by one (null when none is
 * left).
 */
final class BluetoothTransport extends TransportAbstract {

    private String mAddress;
    private ReaderDevice mDevice;
    private BlockingQueue<String> mQueue;

    @Override
    public synchronized boolean Connect(String address) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        mAddress = address;
        mDevice = new ReaderDevice();
        return true;
    }

    /** Connects again to the last address; the reader keeps its settings. */
    @Override
    public synchronized boolean ReConnect() {
        if (mAddress == null) {
            return false;
        }
        if (mDevice == null) {
            mDevice = new ReaderDevice();
        }
        return true;
    }

    @Override
    public synchronized void Disconnect() {
        mDevice = null;
    }

    @Override
    public synchronized void WriteData(String command) throws IOException {
        if (mDevice == null) {
            throw new IOException("Not connected");
        }
        mQueue.addAll(mDevice.answer(command));
    }

    @Override
    public String ReadData() {
        return mQueue.poll();
    }

    @Override
    public void SetQueue(BlockingQueue<String> apiResponseQue) {
        mQueue = apiResponseQue;
    }
}
