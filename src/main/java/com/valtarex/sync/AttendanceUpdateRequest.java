/*
 * Asks to update attendance for a list of tags at one location and date.
 */
package com.valtarex.sync;

import java.util.List;

public class AttendanceUpdateRequest {
    public List<String> TagIdList;
    public Long LocationRowId;
    public String ActionDate;
}
