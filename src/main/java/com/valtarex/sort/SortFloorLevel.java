package com.valtarex.sort;

import com.valtarex.sync.KPIWorkforceLcoation;
import com.valtarex.sync.sharedRespository;

import java.util.Comparator;

/**
 * Orders floor levels by their head count, as the numeric sort button shows. The direction is
 * read from sharedRespository.sortAsc at compare time.
 */
public class SortFloorLevel implements Comparator<KPIWorkforceLcoation.FloorLevelData> {

    @Override
    public int compare(KPIWorkforceLcoation.FloorLevelData a,
                       KPIWorkforceLcoation.FloorLevelData b) {
        int result = SortUtil.compareNumbers(a.LocationCount, b.LocationCount);
        return sharedRespository.sortAsc ? result : -result;
    }
}
