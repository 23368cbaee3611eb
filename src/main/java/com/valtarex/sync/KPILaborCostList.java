/*
 * Wraps a list of per-member, per-date rows of hours and labour cost.
 */
package com.valtarex.sync;

import java.util.List;

public class KPILaborCostList {

    public List<Member> data;

    /**
     * Non-static, and inside this class it shadows com.valtarex.sync.Member. The hour categories
     * and TotalLaborCost are boxed Doubles that may be null.
     */
    public class Member {
        public String Date;
        public String MemberId;
        public String MemberName;
        public String CategoryName;
        public String TitleName;
        public String TradeName;
        public String SucontractorName;
        public String ArrivedShiftName;
        public Double NormalHrs;
        public Double OvertimeHrs;
        public Double HolidayHrs;
        public Double WeekendHrs;
        public Double TotalHrs;
        public Double TotalLaborCost;
    }
}
