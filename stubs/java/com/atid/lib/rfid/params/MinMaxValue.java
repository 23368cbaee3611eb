/*
 * Stand-in for the ATID SDK's MinMaxValue (not served): a range of values, e.g. the power gain.
 */
package com.atid.lib.rfid.params;

public class MinMaxValue {

    private final int mMin;
    private final int mMax;

    public MinMaxValue(int min, int max) {
        mMin = min;
        mMax = max;
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }
}
