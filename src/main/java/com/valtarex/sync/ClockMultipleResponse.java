/*
 * Status and message with listed members, each with tag, ids, name and a prior clock-in flag.
 */
package com.valtarex.sync;

import java.util.List;

public class ClockMultipleResponse {

    public String message;
    public Integer status;

    public List<ValidMember> list;

    /**
     * Non-static inner class; direct construction needs an enclosing response instance.
     */
    public class ValidMember {
        public String TagId;

        public Long ItemRowId;

        public String MemberId;

        public String FullName;

        public Boolean ClockedInBefore;
    }
}
