/*
 * Part of the stand-in for the Zebra RFID API3 SDK (not served): the radio firmware calls, made to
 * the connected reader behind a handle (RFIDReader.forHandle).
 */
package com.zebra.rfid.api3;

final class l {

    private l() {
    }

    /** Asks the reader for its radio firmware update status and fills status with it. */
    static RFIDResults a(int handle, UpdateStatus status) {
        RFIDReader reader = RFIDReader.forHandle(handle);
        if (reader == null) {
            return RFIDResults.RFID_API_INVALID_HANDLE;
        }
        RFIDResults result = reader.send("FIRMWARE STATUS");
        status.percentage = reader.mUpdatePercentage;
        return result;
    }

    /** Asks the reader to update its radio firmware from the update information. */
    static RFIDResults b(int handle, String softwareUpdateInfo) {
        RFIDReader reader = RFIDReader.forHandle(handle);
        return reader == null ? RFIDResults.RFID_API_INVALID_HANDLE : reader.send("FIRMWARE UPDATE " + softwareUpdateInfo);
    }
}
