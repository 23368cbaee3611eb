/*
 * A task as handled on the client: schedule, targets, progress and captured quantity, and status
 * and operation codes. Its parent production and project ids and names sit in m-prefixed fields,
 * and it also holds EVM entries.
 */
package com.valtarex.sync;

import java.util.List;

public class Task {
    public Long RowId;
    public String RefId;
    public String StartDate;
    public String EndDate;
    public Long ProductionRowId;
    public String UOMId;
    public Double TargetQty;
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
    public Long LocationRowId;
    public Long PeopleWorkForceLocalCount;
    public String FinishedDate;
    public Double PercentOfProduction;
    public String PercentOfCompleted;
    public Double CapturedQty;
    /**
     * isChecked and isUpdate are primitive booleans that default to false. The other flags are
     * Boolean objects that start as null.
     */
    public boolean isChecked;
    public Double Completed;
    public Double PreCapturedQty;
    public String mStatusName;
    public String mLocationName;
    public String mProductionName;
    public Boolean Active;
    public Integer OperationStatus;
    public String OperationMessage;
    public String mProductionId;
    public String SubcontractorRowId;
    public String ContractorName;
    public Long mProjectRowId;
    public Long ManagerRowId;
    public String mProductionRefId;
    public String mProjectRefId;
    public String mProjectId;
    public String mProjectName;
    public String mProductionLocationRowId;
    public String mProjectLocationRowId;
    public boolean isUpdate;
    public Boolean Done;
    public List<EVM> TaskEVM;
    /**
     * EVM is a Boolean flag next to the TaskEVM list, and the two are separate fields.
     */
    public Boolean EVM;
    public Long RowOrder;
}
