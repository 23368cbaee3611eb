package com.valtarex.sort;

import com.valtarex.sync.Foreman;
import com.valtarex.sync.sharedRespository;

import java.util.Comparator;

/**
 * Orders foremen by full name, ignoring case. The direction is read from
 * sharedRespository.sortAsc at compare time.
 */
public class SortForemanName implements Comparator<Foreman> {

    @Override
    public int compare(Foreman a, Foreman b) {
        int result = SortUtil.compareText(a.FullName, b.FullName);
        return sharedRespository.sortAsc ? result : -result;
    }
}
