/*
 * Holds a team presence reply: a numeric status, a message, and Data, which splits members into
 * absent and present lists. Each member carries its current task, its location and a list of
 * movements, and each movement has its own durations.
 */
package com.valtarex.sync;

import java.util.List;

public class MyTeamResponse {
    public String message;
    public int status;
    public ResponseData Data;

    /**
     * This is a non-static inner class, so creating one needs an enclosing MyTeamResponse
     * instance. The same holds for the two member classes below.
     */
    public class ResponseData {
        public List<ResponseMember> Absents;
        public List<ResponseMember> Presents;
    }

    public class ResponseMember {
        public String ActionDate;
        public Long CategoryRowId;
        public String CategoryName;
        public String CurrentLocation;
        public String DurationHH;
        public String DurationMM;
        /**
         * Duration is kept four ways: hours text, minutes text, a numeric minute count and a
         * display string. Nothing here keeps them consistent.
         */
        public Double DurationMinutes;
        public String DurationString;
        public Long ItemRowId;
        public Long ParentItemRowId;
        public String MemberId;
        public String MemberName;
        public List<MemberMovement> Movements;
        public String Status;
        public String TaskID;
        public String TaskLocation;
        public String TaskName;
        public String TaskRefID;
        public String TaskRowId;
        public String TitleName;
        public Long TitleRowId;
        public String ProductivityStatus;
    }

    public class MemberMovement {
        public String ActionDate;
        public String DurationHH;
        public String DurationMM;
        public Double DurationMinutes;
        public String DurationString;
        public long ItemRowId;
        public String Location;
    }
}
