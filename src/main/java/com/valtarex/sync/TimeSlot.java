/*
 * A time slot with its own row id and name, the id and name of its time interval, and an active
 * flag.
 */
package com.valtarex.sync;

public class TimeSlot{
    public Long RowId;
    public Long TimeIntervalId;
    public String TimeSlotName;
    public String TimeIntervalName;
    public Boolean IsActive;
}
