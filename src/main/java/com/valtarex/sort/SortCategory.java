package com.valtarex.sort;

import com.valtarex.sync.ResponseCategory;
import com.valtarex.sync.sharedRespository;

import java.util.Comparator;

/**
 * Orders categories by member count (allocated plus idle). The direction is read from
 * sharedRespository.sortAsc at compare time.
 */
public class SortCategory implements Comparator<ResponseCategory> {

    @Override
    public int compare(ResponseCategory a, ResponseCategory b) {
        int result = SortUtil.compareNumbers(a.MemebrsCount, b.MemebrsCount);
        return sharedRespository.sortAsc ? result : -result;
    }
}
