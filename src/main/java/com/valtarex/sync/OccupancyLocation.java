/*
 * Occupancy for one location: the member count against maximum capacity, with flags for
 * facility-out and mustering locations.
 */
package com.valtarex.sync;

public class OccupancyLocation {
    public String LocationName;
    public Long LocationId;
    public Integer TotalMembers;
    public Integer MaxCapacity;
    public Boolean IsFacilityOut;
    public Boolean IsMustering;
}
