/*
 * Request shape naming a production row, a task row and a status as text.
 */
package com.valtarex.sync;

public class SetStatusRequest {
    public Long productionRowId;
    public Long taskRowId;
    public String status;
}
