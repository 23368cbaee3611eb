/*
 * A per-location member total with mustering and facility-out flags.
 */
package com.valtarex.sync;

public class MusteringResponse {
    public Long LocationId;
    public String LocationName;
    public Integer TotalMembers;
    public Boolean IsMustering;
    public Boolean IsFacilityOut;
}
