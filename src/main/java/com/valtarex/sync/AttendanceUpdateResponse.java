/*
 * Per-tag outcome of an attendance update, as status and message text.
 */
package com.valtarex.sync;

public class AttendanceUpdateResponse {
    public String TagId;
    public String Status;
    public String Message;
}
