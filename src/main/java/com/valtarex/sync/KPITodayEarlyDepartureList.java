/*
 * Wraps a list of member rows pairing shift end time with departure time and location.
 */
package com.valtarex.sync;

import java.util.List;

public class KPITodayEarlyDepartureList {

    public List<Member> data;

    public class Member {
        public String MemberId;
        public String MemberName;
        public String CategoryName;
        public String TitleName;
        public String ReportsToName;
        public String ShiftName;
        public String ShiftEndTime;
        public String DepartreDateTime;
        public String AssignedSite;
        public String DepartreLocatin;
        /**
         * These two Double fields are the only numeric values; the times are Strings.
         */
        public Double EalryDepartureHours;
        public Double EarlyDepartureGP;


    }
}
