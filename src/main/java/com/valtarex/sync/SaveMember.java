/*
 * Member fields sent when saving an item. They include names, category, location, grade, status,
 * join date, manager, meals, shifts, contractor, trade, title, pay scale, tag and time interval
 * ids.
 */
package com.valtarex.sync;

import java.util.List;

public class SaveMember {
    public Boolean ExcludeTracking;
    public String LastName;
    public String ItemId;
    public Long ItemTypeRowId;
    public Long LocationRowId;
    public String GradeRowId;
    public String ItemStatusId;
    public String FirstName;
    public Long ItemCategoryId;
    public String DateJoined;
    public String ManagerId;
    public List<String> MealRowIds;
    /**
     * AllowedShiftIds is a single String, while MealRowIds is a list.
     */
    public String AllowedShiftIds;
    public String ContractorRowId;
    public String TradeId;
    public String TitleRowId;
    public String PayScaleRowId;
    public String TagId;
    public String TimeIntervalRowId;
    public Long RowId;
}
