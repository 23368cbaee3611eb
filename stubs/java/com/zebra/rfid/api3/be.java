/*
 * Part of the stand-in for the Zebra RFID API3 SDK (not served): turns a failed result of a call
 * to the reader into the exception the caller gets.
 */
package com.zebra.rfid.api3;

import android.util.Log;

final class be {

    private be() {
    }

    /**
     * @param handle    the handle of the reader called
     * @param operation the call, e.g. "RadioFirmwareUpdate.UpdateStatus"
     * @param result    its result
     * @param throwIt   true to throw for a failed result; false only logs it
     * @throws InvalidUsageException      for a wrong argument or handle
     * @throws OperationFailureException for any other failure
     */
    static void a(int handle, String operation, RFIDResults result, boolean throwIt)
            throws InvalidUsageException, OperationFailureException {
        if (result == RFIDResults.RFID_API_SUCCESS) {
            return;
        }
        if (!throwIt) {
            Log.w("RFIDReader", operation + " on reader " + handle + ": " + result);
            return;
        }
        if (result == RFIDResults.RFID_API_PARAM_ERROR || result == RFIDResults.RFID_API_PARAM_OUT_OF_RANGE
                || result == RFIDResults.RFID_API_INVALID_HANDLE) {
            throw new InvalidUsageException(operation, result.toString());
        }
        throw new OperationFailureException(result, operation);
    }
}
