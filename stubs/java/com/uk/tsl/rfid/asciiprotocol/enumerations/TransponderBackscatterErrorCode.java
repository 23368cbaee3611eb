/*
 * Stand-in for the TSL ASCII protocol SDK's TransponderBackscatterErrorCode (not served): an error
 * reported by the transponder itself ("EB:" response line).
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum TransponderBackscatterErrorCode {
    MEMORY_OVERRUN("003", "The specified memory location does not exist"),
    MEMORY_LOCKED("004", "The specified memory location is locked"),
    INSUFFICIENT_POWER("011", "The transponder has insufficient power");

    private final String mCode;
    private final String mDescription;

    TransponderBackscatterErrorCode(String code, String description) {
        mCode = code;
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The constant for a code sent by the reader, or null for an unknown code. */
    public static TransponderBackscatterErrorCode fromCode(String code) {
        for (TransponderBackscatterErrorCode value : values()) {
            if (value.mCode.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
