/*
 * One attendance row: member id and name, category, location, arrival, last-seen and action times
 * as Date, plus mustering and facility-out flags.
 */
package com.valtarex.sync;

import java.util.Date;

public class AttendanceData {
    public String ItemId;
    public Long Item_RowId;

    public Date ArrivalTime;
    public Date LastSeen;

    public String FullName;
    public String Category;

    public String LocationName;
    public Date ActionDate;


    public Boolean IsMustering;
    public Boolean IsFacilityOut;

    public String ShiftName;
    public String ItemTypeName;
}
