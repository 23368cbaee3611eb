/*
 * A reason's display name and row id, both kept as strings.
 */
package com.valtarex.sync;

public class Reason {
    public String ReasonName;
    public String RowId;
}
