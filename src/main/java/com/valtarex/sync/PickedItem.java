/*
 * One item in a pick list: its ids, size, whether it was picked and the quantity picked.
 */
package com.valtarex.sync;

public class PickedItem {
    public Long RowId;
    public String ItemId;
    public String Size;
    public Boolean IsPicked;
    public Float PickedQty;
}
