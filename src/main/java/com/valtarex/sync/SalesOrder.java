/*
 * A sales order for delivery: its number, delivery date and time window, dock door, customer and
 * line items.
 */
package com.valtarex.sync;

import java.util.List;

public class SalesOrder {

    public String sONo;
    public String deliveryDate;
    public String deliveryFromTime;
    public String deliveryToTime;
    public String dockDoorNo;
    public CustomerDetail customerDetail;
    public List<SalesOrderItem> salesOrderItems;
}
