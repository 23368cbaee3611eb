/*
 * Stand-in for the Zebra RFID API3 SDK's TagData (not served): one tag read by an inventory.
 */
package com.zebra.rfid.api3;

public class TagData {

    private final String mTagId;

    TagData(String tagId) {
        mTagId = tagId;
    }

    /** The tag's EPC as hex. */
    public String getTagID() {
        return mTagId;
    }
}
