/*
 * A project node in a tree: Children holds sub-projects, ParentProjectRowId points up to the
 * parent, and Productions lists the productions under this project.
 */
package com.valtarex.sync;

import java.util.ArrayList;
import java.util.List;

public class Project {
    public Long RowId;
    public String ProjectId;
    public String ProjectName;
    public Long ProjectCodeRowId;
    public String StartDate;
    public String EndDate;
    public Integer Status;
    public Long ManagerRowId;
    public String LocationId;
    public Double TargetHours;
    public String FinishedDate;
    public Double TargetCosts;
    public Double PercentOfCompleted;
    public Double PercentOfParent;
    public String StatusName;
    public Boolean Editable;
    /**
     * Both lists start empty rather than null, so callers can add to them without a null check.
     * Images has no initializer and starts as null.
     */
    public List<Project> Children = new ArrayList<>();
    public List<Production> Productions = new ArrayList<>();
    public ProjectLocation Location;
    public List<String> Images;
    public Long ParentProjectRowId;
    /**
     * Visible starts as true.
     */
    public boolean Visible = true;
}
