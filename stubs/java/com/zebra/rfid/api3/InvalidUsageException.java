/*
 * Stand-in for the Zebra RFID API3 SDK's InvalidUsageException (not served): a call to the reader
 * was made with a wrong argument or handle.
 */
package com.zebra.rfid.api3;

public class InvalidUsageException extends Exception {

    /**
     * @param info          the call and argument at fault
     * @param vendorMessage the error, e.g. "ERROR_PARAMETER_NULL"
     */
    public InvalidUsageException(String info, String vendorMessage) {
        super(info + ": " + vendorMessage);
    }
}
