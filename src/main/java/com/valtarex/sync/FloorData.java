/*
 * A list of per-member floor rows with location, status, task, category, productivity-zone flag
 * and workforce count as text.
 */
package com.valtarex.sync;

import java.util.List;

public class FloorData {
    public List<LevelData> data;

    /**
     * Non-static inner class, so direct construction needs an enclosing FloorData instance.
     */
    public class LevelData {
        public Long ItemRowId;

        public String MemberId;

        public String MemberName;
        public String LocationName;

        public String Status;

        public Long LocationRowId;

        public Boolean IsDirect;

        public String TaskName;

        public String TaskLocation;

        public String Category;

        public Boolean ProductivityZone;

        public String WorkforceCount;

        public String TaskId;
    }
}
