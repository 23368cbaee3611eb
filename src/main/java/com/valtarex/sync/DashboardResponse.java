/*
 * Primitive status, message, attendance lists, members, mustering, shifts and shift attendance for
 * a dashboard.
 */
package com.valtarex.sync;

import java.util.List;

public class DashboardResponse {

    public int status;

    public String message;

    public List<AttendanceData> In;

    public List<AttendanceData> Out;

    public List<Member> inMembers;

    public List<Member> outMembers;

    public List<AttendanceData> InThenOut;

    public List<AttendanceData> Details;

    public List<MusteringResponse> List;

    public List<Shift> shifts;

    /**
     * Distinct from the field List above; only case separates them.
     */
    public List<ShiftAttendanceResponse> list;
}
