/*
 * A reply whose Data holds a member list and a chart summary with per-location counts and present,
 * missing and expected totals.
 */
package com.valtarex.sync;

import java.util.List;

@SuppressWarnings("unused")
public class MusteringDashboardResponse {
    public ResponseData Data;
    public String message;
    public int status;


    /**
     * Every nested class here is non-static, so each needs an enclosing instance; ResponseLocation
     * sits two levels deep.
     */
    public class ResponseData {
        public List<ResponseMember> DataList;
        public ResponseDataChart DataChart;
    }

    public class ResponseMember {
        public String ItemId;
        public String FullName;
        public String LocationName;
        public String ShiftName;
        public String ActionDate;
        /**
         * A primitive boolean, so an absent value reads as false.
         */
        public boolean IsMustering;
        public String Category;
    }

    public class ResponseDataChart {

        public class ResponseLocation {
            public String LocationName;
            public Long MemberCount;
        }

        public List<ResponseLocation> Locations;
        public Long TotalPresent;
        public Long TotalMissing;
        public Long TotalExpected;
    }
}
