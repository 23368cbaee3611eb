package com.zebra.rfid.api3;

/**
 * This class contains the RSSI range parameters used for searching tags.
 */
public class RssiRangeFilter {

    /**
     * Stays null until setMatchRange is called; all three fields are stored exactly as given.
     */
    private MATCH_RANGE matchRange;
    /**
     * The setters enforce no ordering between the two limits, so lower may exceed upper.
     */
    private short peakRssiLowerLimit;
    private short peakRssiUpperLimit;

    /**
     * This function returns the range match setting.
     *
     * @return Range match setting.
     */
    public MATCH_RANGE getMatchRange() {
        return matchRange;
    }
    /**
     * This function enables to set the match range between lower and upper
     * RSSI threshold.
     *
     * @param matchRange Range match setting.
     */
    public void setMatchRange(MATCH_RANGE matchRange) {
        this.matchRange = matchRange;
    }
    /**
     * This function returns the lower limit of peak RSSI.
     *
     * @return Lower limit of peak RSSI.
     */
    public short getPeakRSSILowerLimit() {
        return peakRssiLowerLimit;
    }
    /**
     * This function sets the lower limit of peak RSSI.
     *
     * @param peakRssiLowerLimit Lower limit of RSSI.
     */
    public void setPeakRSSILowerLimit(short peakRssiLowerLimit) {
        this.peakRssiLowerLimit = peakRssiLowerLimit;
    }
    /**
     * This function returns the upper limit of peak RSSI.
     *
     * @return Upper limit of peak RSSI.
     */
    public short getPeakRSSIUpperLimit() {
        return peakRssiUpperLimit;
    }
    /**
     * This function sets the upper limit of peak RSSI.
     *
     * @param peakRssiUpperLimit Upper limit of RSSI.
     */
    public void setPeakRSSIUpperLimit(short peakRssiUpperLimit) {
        this.peakRssiUpperLimit = peakRssiUpperLimit;
    }
}
