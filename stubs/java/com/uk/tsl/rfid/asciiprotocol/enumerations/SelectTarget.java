/*
 * Stand-in for the TSL ASCII protocol SDK's SelectTarget (not served): the flag the select acts on
 * (a session's inventoried flag or SL).
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum SelectTarget {
    SESSION_2("s2"),
    NOT_SPECIFIED("");

    private final String mParameterValue;

    SelectTarget(String parameterValue) {
        mParameterValue = parameterValue;
    }

    /** The value written on the command line; empty when the option is not sent. */
    public String getParameterValue() {
        return mParameterValue;
    }
}
