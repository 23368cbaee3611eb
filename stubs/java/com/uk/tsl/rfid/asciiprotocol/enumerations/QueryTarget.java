/*
 * Stand-in for the TSL ASCII protocol SDK's QueryTarget (not served): the inventoried flag value
 * (A or B) that a transponder must have to answer the query.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum QueryTarget {
    TARGET_A("a"),
    TARGET_B("b");

    private final String mParameterValue;

    QueryTarget(String parameterValue) {
        mParameterValue = parameterValue;
    }

    /** The value written on the command line; empty when the option is not sent. */
    public String getParameterValue() {
        return mParameterValue;
    }
}
