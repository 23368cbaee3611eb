/*
 * Flat record of one member's assignment: trade, task, project, production, subcontractor,
 * category, grade, assigned and current location, access card, statuses and images. Most levels
 * keep both a name and a row id, and project, production and task each carry their own Integer
 * status.
 */
package com.valtarex.sync;

import java.util.List;

public class AssignedPerson {

    public Long ParentRowID;

    public Long ForemanRowId;

    public String MemberTradeName;

    public Long MemberTradeRowId;

    public String TaskName;

    public Long TaskRowId;

    public String ProjectName;

    public Long ProjectRowId;

    public String ProductionName;

    public Long ProductionRowId;

    public Long HistoryTradeRowId;

    public String ProductivityStatus;

    public Long ViewId;

    public Long SubContractorId;

    public Long CategoryId;

    public String CategoryName;

    public Long GradeId;

    public String GradeName;

    public Long MemberRowId;

    public String MemberId;

    public String FullName;

    public String FirstName;

    public String LastName;

    public Long RowId;

    public String AssignedLocationName;

    public Long AssignedLocationRowId;

    public String CurrentLocationName;

    public Long CurrentLocationRowId;

    public String AccessCardId;

    public Integer ProjectStatus;

    public Integer ProductionStatus;

    public Integer TaskStatus;

    public Long ItemRowId;

    /**
     * Primitive, so it defaults to false when absent, unlike the boxed fields here that default to
     * null.
     */
    public boolean ExcludeTracking;

    public String SubContractorName;

    public List<String> Images;

    public String ImageID;
}
