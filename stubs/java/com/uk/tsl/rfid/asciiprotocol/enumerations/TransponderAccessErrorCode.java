/*
 * Stand-in for the TSL ASCII protocol SDK's TransponderAccessErrorCode (not served): why the reader
 * could not complete an access to a transponder ("EA:" response line).
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum TransponderAccessErrorCode {
    HANDLE_MISMATCH("001", "Handle mismatch"),
    CRC_ERROR("002", "CRC error in the transponder reply"),
    NO_REPLY("003", "No reply from the transponder");

    private final String mCode;
    private final String mDescription;

    TransponderAccessErrorCode(String code, String description) {
        mCode = code;
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The constant for a code sent by the reader, or null for an unknown code. */
    public static TransponderAccessErrorCode fromCode(String code) {
        for (TransponderAccessErrorCode value : values()) {
            if (value.mCode.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
