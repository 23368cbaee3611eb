/*
 * Wraps a list of member rows with shift, category, status, current location and date, all held as
 * Strings.
 */
package com.valtarex.sync;

import java.util.List;

public class KPIPresentList {

    public List<Member> data;

    public class Member{
        public String MemberId;
        public String MemberName;
        public String ShiftName;
        public String CategoryName;
        public String Status;
        public String CurrentLocation;
        public String Date ;

    }
}
