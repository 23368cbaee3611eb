/*
 * Holds only a list of cost codes, with no status.
 */
package com.valtarex.sync;

import java.util.List;

public class CostCodeResponse {
    public List<CostCode> valueList;
}
