/*
 * Wraps a list of per-member rows splitting hours into productive and unproductive, with matching
 * percentages.
 */
package com.valtarex.sync;

import java.util.List;

public class KPIProductivityZoneList {

    public List<Member> data;

    public class Member {

        public String MemberId;
        public String MemberName;
        public String CategoryName;
        public String TitleName;
        public String TradeName;
        public String SucontractorName;
        public String ReportsToName;
        public String ArrivedShiftName;
        public String ShiftName;
        public String ArrivedDate;
        /**
         * The hours are Doubles but the percentages are Floats; all four are boxed and may be
         * null.
         */
        public Double ProductiveHrs;
        public Double UnproductiveHrs;
        public Float PercentProductive;
        public Float PercentUnproductive;
    }
}
