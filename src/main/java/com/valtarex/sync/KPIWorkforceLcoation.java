/*
 * A reply holding a message, an int status, location row ids as Strings, and FloorLevelData
 * counts.
 */
package com.valtarex.sync;

import java.util.List;

public class KPIWorkforceLcoation {
    public String message;
    public List<String> locationRowIds;
    public int status;
    public List<FloorLevelData> data;

    /**
     * Static, so unlike the inner classes elsewhere it needs no enclosing instance.
     */
    public static class FloorLevelData {

        public Long locationRowId;
        public Long LocationParentRowId;
        public String LocationName;
        public Long LocationCount;
        public Boolean ProductivityZone;


    }
}
