/*
 * Status with a list of default tasks.
 */
package com.valtarex.sync;

import java.util.List;

public class DefaultTasks {

    public Integer status;

    /**
     * Task here resolves to the nested DefaultTasks.Task, not any top-level Task.
     */
    public List<Task> tasks;

    public static class Task {

        public Long id;

        public Long RowId;

        public String TaskName;

        public String TaskId;

        public String CSIRowId;

        public String RowOrder;

        public Integer TaskStatus;
    }
}
