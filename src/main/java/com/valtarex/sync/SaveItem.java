/*
 * Result of saving an item: status, message, the saved item's id and row id, attribute values,
 * member data and item info.
 */
package com.valtarex.sync;

import java.util.List;

public class SaveItem {
    public String message;
    public String itemId;
    public Long RowId;
    public Integer status;
    public List<Attribute> AttributesValue;
    public SaveMember Member;
    public ItemInfo Info;
}
