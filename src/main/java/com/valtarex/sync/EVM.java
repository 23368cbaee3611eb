/*
 * Planned labor hours and cost, as text, for a production, task and trade over a from-to date
 * range.
 */
package com.valtarex.sync;

public class EVM {

    public Long RowId;
    public Long ProductionRowId;
    public Long TaskRowId;
    public Long TradeRowId;
    public Trade tradeObj;

    public String FromDate;
    public String ToDate;

    public String PlannedLaborHour;
    public String PlannedLaborCost;

    public String Baseis;

}
