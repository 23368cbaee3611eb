/*
 * Target and captured quantity with unit row id for one task.
 */
package com.valtarex.sync;

public class CaptureTaskRequest {
    public Long TaskRowId;

    public Double TargetQty;

    public Double CapturedQty;

    public Long UOMRowId;
}
