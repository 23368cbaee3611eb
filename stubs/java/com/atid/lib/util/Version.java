/*
 * Stand-in for the ATID SDK's Version utility (not served): compares the connected reader's
 * firmware version.
 */
package com.atid.lib.util;

import com.atid.lib.ATRfidManager;

public final class Version {

    private Version() {
    }

    /** Whether the connected reader's firmware is the given version (e.g. 0x0702050D) or later. */
    public static boolean isLaster(int version) {
        return ATRfidManager.getInstance().getFirmwareVersion() >= version;
    }
}
