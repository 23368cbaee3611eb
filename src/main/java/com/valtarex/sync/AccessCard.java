/*
 * Plain holder of an access card's tag, issue date, location, on-hand quantity and request
 * identifiers.
 */
package com.valtarex.sync;

public class AccessCard {

    public String TagId;
    public String CardIssueDate;
    public String AccessCardRequestReasonRowId;
    public Long CurrentLocationRowId;
    public Long LocationOnHandQtyRowId;
    public Long CardRequestTypeId;
}
