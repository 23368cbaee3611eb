/*
 * Wraps a list of rows that each name a production, its project and its task, each with ids,
 * reference and location, plus start and end dates and progress.
 */
package com.valtarex.sync;

import java.util.List;

public class KPIDelayedList {

    public List<Item> data;

    /**
     * Within KPIDelayedList, Item resolves to this inner class rather than com.valtarex.sync.Item.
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
        /**
         * The dates and percent completion are Strings; only DaysRemaining is numeric, as a boxed
         * Long that may be null.
         */
        public String StartDate;
        public String EndDate;
        public Long DaysRemaining;
        public String TotalPercentCompletion;

    }
}
