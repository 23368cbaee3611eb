/*
 * Stand-in for the TSL ASCII protocol SDK's TransponderData (not served): one transponder of an
 * inventory or read response.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TransponderAccessErrorCode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TransponderBackscatterErrorCode;

public class TransponderData {

    private final String mEpc;
    private final Integer mRssi;
    private final byte[] mReadData;
    private final TransponderAccessErrorCode mAccessErrorCode;
    private final TransponderBackscatterErrorCode mBackscatterErrorCode;

    /**
     * @param epc                  the EPC as hex
     * @param rssi                 the signal strength in dBm, or null when not reported
     * @param readData             the memory read, or null when nothing was read
     * @param accessErrorCode      the access error, or null
     * @param backscatterErrorCode the transponder's error, or null
     */
    public TransponderData(String epc, Integer rssi, byte[] readData,
                           TransponderAccessErrorCode accessErrorCode,
                           TransponderBackscatterErrorCode backscatterErrorCode) {
        mEpc = epc;
        mRssi = rssi;
        mReadData = readData;
        mAccessErrorCode = accessErrorCode;
        mBackscatterErrorCode = backscatterErrorCode;
    }

    public String getEpc() {
        return mEpc;
    }

    /** The signal strength in dBm, or null when the command did not ask for it. */
    public Integer getRssi() {
        return mRssi;
    }

    public byte[] getReadData() {
        return mReadData;
    }

    public TransponderAccessErrorCode getAccessErrorCode() {
        return mAccessErrorCode;
    }

    public TransponderBackscatterErrorCode getBackscatterErrorCode() {
        return mBackscatterErrorCode;
    }
}
