/*
 * Member name, id, tag and clock status as text.
 */
package com.valtarex.sync;

public class ClockInOutData {
    public String Fullname;
    public String Status;
    public String MemberId;
    public String TagId;
}
