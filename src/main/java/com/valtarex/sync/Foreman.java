/*
 * A foreman's row id and full name.
 */
package com.valtarex.sync;

public class Foreman {
    public Long RowId;

    public String FullName;
}
