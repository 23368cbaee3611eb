/*
 * Clocks one item row at a latitude and longitude with one of four in, out or break types.
 */
package com.valtarex.sync;

public class ClockRequest {

    public Long ItemRowId;

    public Double Latitude;

    public Double Longitude;

    public ClockInOutType clockInOutType;

    public enum ClockInOutType {
        ClockIn(1),
        ClockOut(2),
        ClockBreakIn(3),
        ClockBreakOut(4);

        private int intValue;

        ClockInOutType(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Yields the code, so ClockBreakIn prints "3" rather than its name.
         */
        public String toString() {
            return String.valueOf(this.intValue);
        }
    }
}
