/*
 * Request shape for a task. Unlike Task, its quantities, percentages and CapturedQty are Strings,
 * and it has no m-prefixed display fields.
 */
package com.valtarex.sync;

public class TaskRequest {
    public Long RowId;
    public String StartDate;
    public String EndDate;
    public Long ProductionRowId;
    public String UOMId;
    public String TargetQty;
    public String TargetCost;
    public String TargetHours;
    public Integer Status;
    public Integer Operation;
    public String LocalTaskId;
    public String TaskId;
    public String TaskName;
    public String OrderId;
    public String OrderType;
    public Long CostCodeRowId;
    public String PercentOfProduction;
    public String CapturedQty;
    public String ContractorName;
    public String SubcontractorRowId;
    /**
     * Active and Done are nullable Booleans, so an unset value is null rather than false.
     */
    public Boolean Active;
    public Boolean Done;
}
