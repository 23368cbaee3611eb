/*
 * Requests a clock-in or clock-out for several tags at once, at one latitude and longitude.
 */
package com.valtarex.sync;

import java.util.List;

public class ClockMultipleRequest {

    public ClockInOutType clockInOutType;

    public Double latitude;

    public Double longitude;

    public List<String> tagList;

    public enum ClockInOutType {
        ClockIn(1),
        ClockOut(2);

        private int intValue;

        ClockInOutType(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Yields the code, so ClockOut prints "2"; this enum is distinct from
         * ClockRequest.ClockInOutType and has no break codes.
         */
        public String toString() {
            return String.valueOf(this.intValue);
        }
    }
}
