/*
 * One order line. Its qty and price are primitive floats, so they default to 0 when not set.
 */
package com.valtarex.sync;

public class SalesOrderItem {
    public String itemId;
    public String uoM;
    public float qty;
    public String itemDescription;
    public String tagId;
    public float price;

}
