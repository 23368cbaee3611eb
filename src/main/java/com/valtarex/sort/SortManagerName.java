package com.valtarex.sort;

import com.valtarex.sync.Supervisor;
import com.valtarex.sync.sharedRespository;

import java.util.Comparator;

/**
 * Orders managers by full name, ignoring case. The direction is read from
 * sharedRespository.sortAsc at compare time.
 */
public class SortManagerName implements Comparator<Supervisor> {

    @Override
    public int compare(Supervisor a, Supervisor b) {
        int result = SortUtil.compareText(a.FullName, b.FullName);
        return sharedRespository.sortAsc ? result : -result;
    }
}
