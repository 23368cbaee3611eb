/*
 * A location's name with lists of allocated and idle counts.
 */
package com.valtarex.sync;

import java.util.List;

public class CategoryLocation {
    public String LocationName;

    public List<Long> AllocatedCount;

    public List<Long> IdleCount;
}
