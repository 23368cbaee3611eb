/*
 * Summarizes checking scanned tags against a sales order. It holds the valid total, the invalid
 * tag ids, the counts of ordered and scanned items, and the total quantity expected.
 */
package com.valtarex.sync;

import java.util.List;

public class SalesOrderTagIdValidationResult {

    public String message;
    public float totalValid;
    public List<String> invalidTagIds;
    public int salesOrderItemCount;
    public int scanedSalesOrdeItemCount;
    public float totalQuantityExpected;

}
