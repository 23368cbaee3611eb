/*
 * Progress summary for a production: percent complete as a number and days remaining. It also
 * holds planned, actual and deviation values for quantity, productivity, hours and cost, mostly as
 * text.
 */
package com.valtarex.sync;

public class ProductionStatus {
    public Double PercentOfCompleted;
    public String PlannedQuantity;
    public String ActualQuantity;
    public String DeviationQuantity;
    public String PlannedProductivity;
    public String ActualProductivity;
    public String DeviationProductivity;
    public Long DaysRemaining;
    public String ActualCosts;
    public String ActualHours;
    public String HoursDeviation;
    public String CostDeviation;
    public String TargetCost;
    public String TargetHours;
}
