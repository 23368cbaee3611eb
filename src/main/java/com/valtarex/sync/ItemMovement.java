/*
 * One move between two locations, given both by name and by row id, with CreatedTime as a mutable
 * java.util.Date rather than text.
 */
package com.valtarex.sync;

import java.util.Date;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ItemMovement {
    public String VideoFileName;
    public Long RowId;
    public String FromLocationName;
    public String ToLocationName;
    public Long FromLocationRowId;
    public Long ToLocationRowId;
    public Long LocationZoneId;
    public Date CreatedTime;
}
