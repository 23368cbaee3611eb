/*
 * Stand-in for the TSL ASCII protocol SDK's QuerySelect (not served): which transponders take part
 * in an inventory: all, or only those with the SL flag set by the select.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum QuerySelect {
    ALL("all"),
    SELECTED("sl");

    private final String mParameterValue;

    QuerySelect(String parameterValue) {
        mParameterValue = parameterValue;
    }

    /** The value written on the command line; empty when the option is not sent. */
    public String getParameterValue() {
        return mParameterValue;
    }
}
