/*
 * Stand-in for the Zebra RFID API3 SDK's OperationFailureException (not served): the reader could
 * not carry out a call.
 */
package com.zebra.rfid.api3;

public class OperationFailureException extends Exception {

    private final RFIDResults mResults;

    /**
     * @param results   why the call failed
     * @param operation the call that failed
     */
    public OperationFailureException(RFIDResults results, String operation) {
        super(operation + ": " + results);
        mResults = results;
    }

    public RFIDResults getResults() {
        return mResults;
    }
}
