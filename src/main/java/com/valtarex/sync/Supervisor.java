/*
 * A supervisor's row id, member id and full name.
 */
package com.valtarex.sync;

public class Supervisor {
    public Long RowId;
    public String MemberId;
    public String FullName;
}
