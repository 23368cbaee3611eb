/*
 * Stand-in for the TSL ASCII protocol SDK's SelectAction (not served): what the select does to
 * matching and non-matching transponders (Gen2 action code).
 * DEASSERT_SET_B_NOT_ASSERT_SET_A is action 4: matching ones get SL deasserted / flag B, the others
 * SL asserted / flag A.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum SelectAction {
    DEASSERT_SET_B_NOT_ASSERT_SET_A("4"),
    NOT_SPECIFIED("");

    private final String mParameterValue;

    SelectAction(String parameterValue) {
        mParameterValue = parameterValue;
    }

    /** The value written on the command line; empty when the option is not sent. */
    public String getParameterValue() {
        return mParameterValue;
    }
}
