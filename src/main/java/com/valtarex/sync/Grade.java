/*
 * Room entity holding one grade name per row, keyed by its non-null String RowId.
 */
package com.valtarex.sync;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@SuppressWarnings({"unused", "WeakerAccess"})
@Entity
public class Grade {
    @PrimaryKey
    @NonNull
    public
    String RowId;
    public String GradeName;
}
