/*
 * Attendance for one location: the present count against total members, and whether it is a
 * mustering location.
 */
package com.valtarex.sync;

public class ShiftAttendanceResponse {
    public String LocationName;
    public Integer TotalPresent;
    public Integer TotalMembers;
    public Boolean IsMustering;
}
