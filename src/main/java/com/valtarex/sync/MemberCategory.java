/*
 * Room entity of named categories with a parent id; id is marked @Ignore, so it is not stored.
 */
package com.valtarex.sync;

import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@SuppressWarnings({"unused", "WeakerAccess"})
@Entity
public class MemberCategory {
    @Nullable
    @PrimaryKey
    public Long RowId;
    public String name;
    public Long parentid;

    @Ignore
    public Long id;
}
