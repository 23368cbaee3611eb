/*
 * Stand-in for the TSL ASCII protocol SDK's QuerySession (not served): the Gen2 session whose
 * inventoried flag the query looks at.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum QuerySession {
    SESSION_0("s0"),
    SESSION_2("s2");

    private final String mParameterValue;

    QuerySession(String parameterValue) {
        mParameterValue = parameterValue;
    }

    /** The value written on the command line; empty when the option is not sent. */
    public String getParameterValue() {
        return mParameterValue;
    }
}
