/*
 * A plain holder for one item record's details, with no logic. Contact data is nested in info, and
 * skills, access cards, meal ids and image names sit in lists.
 */
package com.valtarex.sync;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Item {
    public String CurrentLocationName;
    public List<String> MealRowIds;
    public Long RowId;
    public String ItemId;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String DateJoined;
    public Long ItemTypeRowId;
    public String ItemTypeName;
    // ItemCategoryId and the other id fields are boxed Longs, so absent values are null rather
    // than 0.
    public Long ItemCategoryId;
    public Long GradeRowId;
    public Long TitleRowId;
    public Long ManagerId;
    public String ManagerName;
    public Long TradeId;
    public Long ContractorRowId;
    public Long ItemStatusId;
    public String ControlCardId;
    public Long TimeIntervalRowId;
    public String TagId;
    public Long PayScaleRowId;
    public List<String> ImageList;
    public List<MemberSkill> skills;
    public Long LocationRowId;
    public List<AccessCardDetails> MemberAccessCards;
    public ItemInfo info;
    public Boolean ExcludeTracking;
    // Held as one String, not as a List like MealRowIds.
    public String AllowedShiftIds;
    public String LocationName;
    public String ProductionId;
    public List<Attribute> Specifications;
    public Long AssemblyPointLocationId;

}
