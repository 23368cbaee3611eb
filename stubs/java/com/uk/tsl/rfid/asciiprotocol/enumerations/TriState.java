/*
 * Stand-in for the TSL ASCII protocol SDK's TriState (not served): a command option that is on,
 * off or left to the reader.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum TriState {
    YES("on"),
    NO("off"),
    NOT_SPECIFIED("");

    private final String mParameterValue;

    TriState(String parameterValue) {
        mParameterValue = parameterValue;
    }

    /** The value written on the command line; empty when the option is not sent. */
    public String getParameterValue() {
        return mParameterValue;
    }
}
