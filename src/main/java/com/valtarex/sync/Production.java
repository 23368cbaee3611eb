/*
 * Holds a production as listed and edited on the client: its dates, ids, targets and costs, and
 * its location, project, supervisor and contractor names. It also carries schedule fields,
 * progress figures and its task list.
 */
package com.valtarex.sync;

import java.util.List;

public class Production {
    public Long RowId;
    public String RefId;
    public String StartDate;
    public String EndDate;
    public String ProductionId;
    public String ProductionName;
    public String LaborCost;
    public String TargetCosts;
    public String LaborHours;
    public String TargetHours;
    public String LocationName;
    public String ProjectName;
    public String Status;
    public String SupervisorName;
    public String ContractorId;
    public String ContractorName;
    public Long CostCodeRowId;
    public Long OrderType;
    public String OrderID;
    public Long UoM;
    public Double TargetQty;
    public Long LocationId;
    public String hour_day;
    public String week_no;
    public String day_no;
    public String manpower_day;
    /**
     * mStatusName holds status text alongside Status, status and OperationStatus, which are all
     * separate fields.
     */
    public String mStatusName;
    public String ProductionCosts;
    public Long ProjectId;
    public Long SupervisorId;
    public Boolean UseWP;
    /**
     * Refers to another Production of the same class and defaults to null.
     */
    public Production SavedProduction;
    public List<Task> Tasks;
    public String PercentOfCompleted;
    public Long PeopleWorkForceLocalCount;
    public String FinishedDate;
    public String PercentOfproject;
    public Long DaysRemaining;
    public Double CapturedQty;
    /**
     * Lowercase status is a different field from Status above, since Java names are case
     * sensitive.
     */
    public String status;
    public String UomName;
    public Boolean Active;
    public String AllowedShifts;
    public Integer OperationStatus;
    public String OperationMessage;
}
