package com.valtarex.sort;

import com.valtarex.sync.WhosInDashboardResponse;
import com.valtarex.sync.sharedRespository;

import java.util.Comparator;

/**
 * Orders who-is-in locations by head count (with plus without entrance); the graph scales its
 * bars to the first row, so it is sorted descending (sortAsc false). The direction is read from
 * sharedRespository.sortAsc at compare time.
 */
public class SortWhoIsIn implements Comparator<WhosInDashboardResponse.ResponseDataChart> {

    @Override
    public int compare(WhosInDashboardResponse.ResponseDataChart a,
                       WhosInDashboardResponse.ResponseDataChart b) {
        int result = SortUtil.compareNumbers(SortUtil.sum(a.WithEntrance, a.WithoutEntrance),
                SortUtil.sum(b.WithEntrance, b.WithoutEntrance));
        return sharedRespository.sortAsc ? result : -result;
    }
}
