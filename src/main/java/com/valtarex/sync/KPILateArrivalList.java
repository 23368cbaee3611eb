package com.valtarex.sync;

import java.util.List;

public class KPILateArrivalList {

    public List<Member> data;

    /**
     * Nested Member shadows com.valtarex.sync.Member within this class. Times are Strings, hours
     * are Doubles.
     */
    public class Member {
        public String MemberId;
        public String MemberName;
        public String CategoryName;
        public String TitleName;
        public String ReportsToName;
        public String ShiftName;
        public String ShiftStartTime;
        public String ArrivalDateTime;
        public String ArrivalLocatin;
        public Double LateArrivalHours;
        public Double LateArrivalGP;

    }
}
