/*
 * Room entity storing one status name per row, keyed by its non-null Long RowId.
 */
package com.valtarex.sync;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@SuppressWarnings({"unused", "WeakerAccess"})
@Entity
public class ItemStatus {
    @PrimaryKey
    @NonNull
    public Long RowId;
    public String ItemStatusName;
}
