/*
 * Wraps a list of member rows giving reporting line, shift, allocated task, current location and
 * status.
 */
package com.valtarex.sync;

import java.util.List;

public class KPIResourcesList {

    public List<Member> data;

    public class Member {

        public String MemberId;
        public String MemberName;
        public String CategoryName;
        public String TitleName;
        public String SubcontractorName;
        public String ReportsToName;
        public String ArrivedShift;
        /**
         * The task identifiers, allocation time and status are all held as text.
         */
        public String AllocatedTaskId;
        public String CurrentLocationName;
        public String TaskRefId;
        public String TaskCSIID;
        public String TaskName;
        public String AllocatedDateTime;
        public String Status;
    }
}
