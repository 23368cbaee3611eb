/*
 * Wraps a list of per-member daily rows at a site, pairing shift net hours with actual hours and
 * variance.
 */
package com.valtarex.sync;

import java.util.List;

public class KPILaborHoursList {

    public List<Member> data;

    public class Member {
        public String Date;
        public Long SiteRowID;
        public String Site;
        public String MemberId;
        public String Name;
        public String Category;
        public String Title;
        public String Trade;
        public String ReportsToName;
        public String Subcontractor;
        public String ArrivedShift;
        /**
         * ShiftNetHours is text while ActualHours and Variance are Doubles and PercentVariance is
         * a Float, so comparing them needs parsing first.
         */
        public String ShiftNetHours;
        public String ArrivalDateTime;
        public String SystemDepartureDateTime;
        public String DepartureDateTime;
        public Double ActualHours;
        public Double Variance;
        public Float PercentVariance;

    }
}
