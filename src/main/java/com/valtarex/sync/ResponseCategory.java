/*
 * Per-category counts of allocated, idle and all members, the last held in MemebrsCount.
 */
package com.valtarex.sync;

public class ResponseCategory {
    public String CategoryName;
    public Long AllocatedCount;
    public Long IdleCount;
    public Long MemebrsCount;
}
