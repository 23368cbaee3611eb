/*
 * Target and captured quantities with unit for a production, plus per-task captures.
 */
package com.valtarex.sync;

import java.util.List;

public class CaptureRequest {

    public Long ProductionRowId;

    public Double TargetQty;

    public Double CapturedQty;

    public Long UOMRowId;

    public List<CaptureTaskRequest> tasks;

}
