/*
 * Stand-in for the TSL ASCII protocol SDK's DeviceProperties (not served): fixed properties of the
 * reader model.
 */
package com.uk.tsl.rfid.asciiprotocol;

public class DeviceProperties {

    private final int mMinimumCarrierPower;
    private final int mMaximumCarrierPower;

    DeviceProperties(int minimumCarrierPower, int maximumCarrierPower) {
        mMinimumCarrierPower = minimumCarrierPower;
        mMaximumCarrierPower = maximumCarrierPower;
    }

    /** The lowest output power in dBm. */
    public int getMinimumCarrierPower() {
        return mMinimumCarrierPower;
    }

    /** The highest output power in dBm. */
    public int getMaximumCarrierPower() {
        return mMaximumCarrierPower;
    }
}
