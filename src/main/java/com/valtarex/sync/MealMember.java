/*
 * Pairs an item with a location, their names and a RecivedAt value held as text.
 */
package com.valtarex.sync;

@SuppressWarnings({"unused", "WeakerAccess"})
public class MealMember {
    public Long ItemRowId;
    public Long LocationRowId;
    public String FullName;
    public String ItemId;
    public String LocationName;
    public String RecivedAt;
}
