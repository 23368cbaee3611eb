/*
 * Room entity keyed by LocationName, so each name has at most one row of count and capacity.
 */
package com.valtarex.sync;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@SuppressWarnings("WeakerAccess")
@Entity
public class LocationDetail {
    @PrimaryKey
    @NonNull
    public String LocationName;
    public Integer TotalCount;
    public Integer MaxCapacity;
}
