/*
 * A parameter holder of public, mutable fields with no logic: callers set only the fields a given
 * call needs and leave the rest at their defaults. Reference-typed fields default to null, while
 * the two primitives, HandheldId and isAdmin, default to 0 and false.
 */
package com.valtarex.sync;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class GeneralRequest {
    public String ApiKey;
    public String TaskId;
    public String DateFrom;
    public String DateTo;
    public Long MemberAttributeID;
    public Long MemberTypeID;
    // This is a primitive int, so an unset value reads as 0 and cannot be told apart from a real
    // 0.
    public int HandheldId;
    public String Status;
    // This is separate from Status above because Java names are case-sensitive; the same holds for
    // apiKey, taskId, tableName, productionId and productionRowId.
    public String status;
    public Long MemberRowId;
    public Long ProductionId;
    public Long TaskRowId;
    public String apiKey;
    public Long FormanId;
    public Long ProjectId;
    public String Username;
    public String Password;
    public Long ProjectRowId;
    public Long ProductionRowId;
    public Long ShiftId;
    public Long ShiftRowId;
    public Long SubcontractorRowId;
    public boolean isAdmin;
    public Long ForemanRowId;
    public Long TradeRowId;
    public Long GradeRowId;
    public Long CategoryRowId;
    public Integer pageSize;
    public List<TimeSlot> timeSlot;
    public List<Reason> reasons;
    // Declared as ArrayList rather than List, so only ArrayList instances can be assigned.
    public ArrayList<String> Locations;
    public List<String> apiList;
    public List<Site> SiteListName;
    public List<String> MemberIdList;
    public List<String> TagID;
    public List<String> TagIds;
    public String message;
    public String TableName;
    public List<Long> SiteList;
    public Long productionId;
    public Long productionRowId;
    public List<NoteSubject> noteSubjects;
    public List<ItemStatus> itemStatuses;
    public List<Category> itemCategories;
    public Long itemRowId;
    public Integer CapturedQty;
    public String ProjectStatus;
    public String nextNumber;
    public List<Long> memberRowIds;
    public Boolean forced;
    public Integer paramTypeId;
    public String fullName;
    public Long itemTypeId;
    public String tableName;
    public Long RowId;
    public Boolean isAutoMemberID;
    public Boolean isAccessCard;
    public String rowIds;
    public List<Employee> employees;
    public List<Long> LocationsId;
    public String ImageRowId;
    public String taskId;
    public List<AssignMember> Members;
    // The field and its type share the name AccessCard, and Java works out which is meant from
    // context.
    public AccessCard AccessCard;

}
