/*
 * A scanned tag, the sales order it was checked against, and whether it was valid.
 */
package com.valtarex.sync;

public class SalesOrderScanedTag {
    public boolean isValid;
    public String tagId;
    public String salesOrderNo;
}
