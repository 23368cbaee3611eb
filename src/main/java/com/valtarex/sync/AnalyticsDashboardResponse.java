/*
 * Wraps a status, message and list of per-member rows, each with category, title, shift, direct
 * manager, member count and a list of timed movements with a productivity-zone percentage.
 */
package com.valtarex.sync;

import java.util.List;

public class AnalyticsDashboardResponse {
    /**
     * Primitive, so it reads 0 when never set.
     */
    public int status;

    public String message;

    public List<ResponseData> data;

    /**
     * Non-static inner class, so constructing one directly needs an enclosing
     * AnalyticsDashboardResponse instance.
     */
    public class ResponseData {
        public Long ItemRowId;

        public String MemberId;

        public String MemberName;

        public Long CategoryRowId;

        public String CategoryName;

        public Long TitleRowId;

        public String TitleName;

        public Long ShiftRowId;

        public String ShiftName;

        public Long DirectManagerRowId;

        public String DirectManagerName;

        public String DirectManagerId;

        public List<ResponseMovement> Movments;

        public Long TotalMember;
    }

    public class ResponseMovement {
        public String ArrivalDateTime;

        public String DepartureDateTime;

        public Double PercentProductivityZone;
    }
}
