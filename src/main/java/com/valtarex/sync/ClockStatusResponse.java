/*
 * Status plus one member's movement list and total clocked-in and break durations.
 */
package com.valtarex.sync;

import java.util.List;

public class ClockStatusResponse {
    public MemberData Data;
    public Integer status;

    /**
     * Static, so it can be created without an enclosing response.
     */
    public static class MemberData {
        public String MemberId;

        public String MemberName;

        public Long ItemRowId;

        public List<MemberMovement> Movements;

        public Double TotalClockedInDuration;

        public Double TotalBreakDuration;
    }

    public static class MemberMovement {
        public String ArrivalDateTime;

        public String DepartureDateTime;

        public Double Duration;

        public String Location;

        /**
         * These codes match the string forms of ClockRequest.ClockInOutType, whose toString gives
         * 1 through 4.
         */
        public Integer ClockInOutType; // 1: ClockIn, 2:: ClockOut, 3: ClockBreakIn, 4 : ClockBreakOut
    }
}
