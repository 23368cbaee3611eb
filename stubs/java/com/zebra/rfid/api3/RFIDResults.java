/*
 * Stand-in for the Zebra RFID API3 SDK's RFIDResults (not served): the result of a call to the
 * reader.
 */
package com.zebra.rfid.api3;

public enum RFIDResults {
    RFID_API_SUCCESS,
    RFID_API_PARAM_ERROR,
    RFID_API_PARAM_OUT_OF_RANGE,
    RFID_API_INVALID_HANDLE,
    RFID_API_COMMAND_NOT_SUPPORTED,
    RFID_COMM_OPEN_ERROR,
    RFID_NOT_CONNECTED
}
