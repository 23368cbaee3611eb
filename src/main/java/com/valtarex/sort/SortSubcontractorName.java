package com.valtarex.sort;

import com.valtarex.sync.Contractor;
import com.valtarex.sync.sharedRespository;

import java.util.Comparator;

/**
 * Orders subcontractors by name, ignoring case. The direction is read from
 * sharedRespository.sortAsc at compare time.
 */
public class SortSubcontractorName implements Comparator<Contractor> {

    @Override
    public int compare(Contractor a, Contractor b) {
        int result = SortUtil.compareText(a.ContractorName, b.ContractorName);
        return sharedRespository.sortAsc ? result : -result;
    }
}
