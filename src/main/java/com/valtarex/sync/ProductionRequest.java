/*
 * Request shape for saving a production together with its tasks and the people assigned to it.
 * Unlike NewProductionRequest, RowId is a Long, OrderId is a String and Status is an Integer.
 */
package com.valtarex.sync;

import java.util.List;

public class ProductionRequest {
    public Long RowId;
    public String RefId;
    public String StartDate;
    public String EndDate;
    public String ProductionId;
    public String ProductionName;
    public String OrderId;
    public String OrderType;
    public String LaborHours;
    public Long LocationId;
    public Long CostCodeRowId;
    public Long UoM;
    public String PercentOfProject;
    public String TargetQty;
    public String LaborCost;
    public String TargetCost;
    public String Hours;
    public Long ProjectId;
    public Integer Status;
    public Long ContactorId;
    /**
     * UseWP is a Boolean object here and may be null, while NewProductionRequest uses a primitive
     * that defaults to false.
     */
    public Boolean UseWP;
    public String SupervisorId;
    public Boolean useCSI;
    public List<TaskRequest> Tasks;
    public List<AssignedPeople> Peoples;
}
