/*
 * Wraps a status code and message around the list of occupancy entries, which is held in the field
 * named In.
 */
package com.valtarex.sync;

import java.util.List;

public class OccupancyResponse {
    public Integer status;
    public String message;
    public List<OccupancyLocation> In;
}
