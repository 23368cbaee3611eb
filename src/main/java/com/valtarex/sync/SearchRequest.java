/*
 * Search criteria by item id, names, tag, item type, a specification type and value, location and
 * shift. IsSearchAll is a nullable flag.
 */
package com.valtarex.sync;

public class SearchRequest {
    public String ItemId;
    public String FirstName;
    public String LastName;
    public String TagId;
    public Long ItemTypeId;
    public Long ItemSpecificationTypeID;
    public String ItemSpecificationValueString;
    public Long LocationId;
    public Long ShiftRowId;
    public Boolean IsSearchAll;
}
