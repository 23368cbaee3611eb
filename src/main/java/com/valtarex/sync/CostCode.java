/*
 * A cost code with id, row id, name, description and value.
 */
package com.valtarex.sync;

public class CostCode {

    public Long Id;
    public String Name;
    public String Description;
    public String Value;
    public Long RowId;
}
