/*
 * Wraps a list of inner Item rows. Each row is a flat set of production, project and task
 * identifiers and names, plus workforce and progress figures.
 */
package com.valtarex.sync;

import java.util.List;

public class KPIActiveList {

    /**
     * The elements are KPIActiveList.Item, which is non-static, so each element created in Java
     * needs an enclosing KPIActiveList.
     */
    public List<Item> data;

    /**
     * Inner non-static class. Inside KPIActiveList the simple name Item means this class, not
     * com.valtarex.sync.Item.
     */
    public class Item {
        public String ProductionName;
        public String ProductionId;
        public String ProductionRefId;
        public String ProductionCSIId;
        public String ProductionLocation;
        public String ProjectId;
        public String ProjectName;
        public String ProjectRefId;
        public String ProjectLocation;
        public String TaskId;
        public String TaskName;
        public String TaskRefId;
        public String TaskCSIId;
        public String TaskLocation;
        public String Subcontractor;
        public Long AllocatedWorkforce;
        public Long DaysRemaining;
        /**
         * Kept as a String, unlike the Long counts, so any numeric use needs parsing first.
         */
        public String TotalPercentCompleted;
        public String TaskManager;


    }
}
