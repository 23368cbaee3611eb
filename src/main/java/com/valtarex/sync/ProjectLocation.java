package com.valtarex.sync;

/**
 * A named location whose latitude and longitude are nullable Double values.
 */
public class ProjectLocation {
    public Long RowId;
    public String LocationName;
    public Double Lat;
    public Double Lng;
}
