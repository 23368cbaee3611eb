/*
 * Holds a record's ids, its project, production and task row ids, a manager row id and an
 * Inheritance flag.
 */
package com.valtarex.sync;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Manager {
    public Long RowId;
    public String ItemId;
    public String FullName;
    public Long ProjectRowId;
    public Long ProductionRowId;
    public Long TaskRowId;
    public Long ManagerRowId;
    public Boolean Inheritance;
}
