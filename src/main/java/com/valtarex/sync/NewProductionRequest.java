/*
 * Carries the fields for creating a production: dates, identifiers, cost and hour targets as text,
 * scheduling fields, and the tasks to create with it.
 */
package com.valtarex.sync;

import java.util.List;

public class NewProductionRequest {
    public String RowId;
    public String RefId;
    public String StartDate;
    public String EndDate;
    public String ProductionId;
    public String ProductionName;
    /**
     * OrderId is a Long here, while ProductionRequest keeps it as a String.
     */
    public Long OrderId;
    public String OrderType;
    public String LaborHours;
    public Long LocationId;
    public Long CostCodeRowId;
    public Long UoM;
    public String PercentOfProject;
    public String TargetQty;
    public String LaborCost;
    public String TargetCost;
    public String week_no;
    public String day_no;
    public String hour_day;
    public String manpower_day;
    public String Hours;
    public Long ProjectId;
    public String Status;
    public Long ContactorId;
    /**
     * UseWP is a primitive, so it is false when not set.
     */
    public boolean UseWP;
    public String SupervisorId;
    public List<TaskRequest> Tasks;
    public Boolean useCSI;
}
