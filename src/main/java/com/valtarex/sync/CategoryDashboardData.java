/*
 * Status, message and category totals, plus site requests that each list child locations.
 */
package com.valtarex.sync;

import java.util.List;

public class CategoryDashboardData {

    public int status;

    public String message;

    public CategoryData Data;

    public List<DataRequest> request;

    /**
     * Static, so it can be built without a CategoryDashboardData instance.
     */
    public static class DataRequest {
        public String StieName;

        public String StieRowID;

        public List<String> ChildLocation;
    }
}
