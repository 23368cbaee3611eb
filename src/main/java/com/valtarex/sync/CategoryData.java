/*
 * Member, allocated and idle totals with category names and per-location counts.
 */
package com.valtarex.sync;

import java.util.List;

public class CategoryData {
    public Long TotalMemebrs;

    public Long TotalAllocated;

    public Long TotalIdle;

    public List<String> Categories;

    public List<CategoryLocation> Locations;
}
