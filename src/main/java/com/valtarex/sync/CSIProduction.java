/*
 * A production with id, name, ordering, a checked flag and its list of tasks.
 */
package com.valtarex.sync;

import java.util.List;

public class CSIProduction {
    public Long RowId;
    public String Id;
    public String Name;
    public List<Task> Tasks;
    public boolean isChecked;
    public Long RowOrder;
}
