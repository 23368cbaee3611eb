package com.valtarex.sort;

import com.valtarex.sync.KPIResponse;
import com.valtarex.sync.sharedRespository;

import java.util.Comparator;

/**
 * Orders available resources by name, ignoring case. The direction is read from
 * sharedRespository.sortAsc at compare time.
 */
public class SortResourceName implements Comparator<KPIResponse.GetKPIAvailableResources.Response> {

    @Override
    public int compare(KPIResponse.GetKPIAvailableResources.Response a,
                       KPIResponse.GetKPIAvailableResources.Response b) {
        int result = SortUtil.compareText(a.ResourceName, b.ResourceName);
        return sharedRespository.sortAsc ? result : -result;
    }
}
