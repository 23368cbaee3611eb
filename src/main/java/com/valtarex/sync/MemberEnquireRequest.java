/*
 * Room entity keyed by tagid that stores status, HandheldId and message; items is @Ignore, so
 * member lists are not persisted.
 */
package com.valtarex.sync;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
@Entity
public class MemberEnquireRequest {
    @PrimaryKey
    @NonNull
    public String tagid;
    @Ignore
    public List<Member> items;
    public Integer status;
    public int HandheldId;
    public String message;
}
