/*
 * Wraps a list of per-member rows recording arrival, work-zone, exit and departure locations and
 * times, plus a Duration.
 */
package com.valtarex.sync;

import java.util.List;

public class KPIArrivalDelayList {

    public List<Member> data;

    /**
     * Inside this class, Member means this nested class, not the Room entity
     * com.valtarex.sync.Member.
     */
    public class Member {
        public String MemberId;
        public String MemberName;
        public String CategoryName;
        public String TitleName;
        public String TradeName;
        public String SubcontractorName;
        public String ReportsToName;
        public String ArrivedShiftName;
        public String ArrivedLocation;
        public String WorkZoneLocation;
        public String ExitLocation;
        /**
         * The times are Strings, so ordering or subtracting them needs parsing first; Duration is
         * the only numeric field.
         */
        public String ArrivedTime;
        public String WorkZoneTime;
        public String ExitTime;
        public String DepartureTime;
        public Float Duration;

    }
}
