/*
 * One pay scale for an item: its amount and unit, weekend, holiday and overtime values as text,
 * and whether weekend and holiday rates overlap.
 */
package com.valtarex.sync;

import java.util.Date;

public class PayScale {
    public Long RowId;
    public Long ItemRowId;
    public String Name;
    public String Amount;
    public String PerWhat;
    public Date CreationDate;
    public String Weekend;
    public String Holiday;
    public String TotalBenefit;
    public Boolean WeekendHolidayOverlap;
    public String OverTime;
}
