/*
 * Stand-in for the ATID SDK's ATRfidReaderException (not served): a reader setting or query
 * failed; the ResultCode says why (NotConnected without a connection).
 */
package com.atid.lib.rfid.exception;

import com.atid.lib.rfid.type.ResultCode;

public class ATRfidReaderException extends Exception {

    private final ResultCode mResultCode;

    public ATRfidReaderException(ResultCode resultCode) {
        super(resultCode.toString());
        mResultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return mResultCode;
    }
}
