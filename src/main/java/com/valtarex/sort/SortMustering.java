package com.valtarex.sort;

import com.valtarex.sync.MusteringDashboardResponse;
import com.valtarex.sync.sharedRespository;

import java.util.Comparator;

/**
 * Orders mustering locations by member count; the graph scales its bars to the first row, so it
 * is sorted descending (sortAsc false). The direction is read from sharedRespository.sortAsc at
 * compare time.
 */
public class SortMustering
        implements Comparator<MusteringDashboardResponse.ResponseDataChart.ResponseLocation> {

    @Override
    public int compare(MusteringDashboardResponse.ResponseDataChart.ResponseLocation a,
                       MusteringDashboardResponse.ResponseDataChart.ResponseLocation b) {
        int result = SortUtil.compareNumbers(a.MemberCount, b.MemberCount);
        return sharedRespository.sortAsc ? result : -result;
    }
}
