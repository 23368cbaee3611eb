/*
 * One queued update: id, parameter, message, status, date text and project id.
 */
package com.valtarex.sync;

public class EnqueueData {
    public Long RowId;
    public String UpdateId;
    public String Param;
    public String Message;
    public String Status;
    public String Date;
    public String ProjectId;
}
