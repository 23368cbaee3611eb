/*
 * Mutable record of one access card's identifiers, lifecycle dates held as text, active and
 * permanent flags and current location, with every field public and unchecked.
 */
package com.valtarex.sync;

public class AccessCardDetails {
    public Long RowId;
    public String TagId;
    public Long GearRowId;
    public String CardIssueDate;
    public String CardRetireDate;
    public String CardReturnedDate;
    public String CardReplaceDate;
    public Boolean IsActive;
    public Boolean IsPermanentCard;
    public String AddedDate;
    public String ModifiedDate;
    public Long CurrentLocationRowId;
    public String CurrentLocationName;
    public Long CardRequestTypeId;
    /**
     * Typed Long here, while AccessCard declares a field of this name as String.
     */
    public Long AccessCardRequestReasonRowId;
    public Long LocationOnHandQtyRowId;
    public String ControlCardId;

    public String tempAccessCardId;
    public String tempAccessControlCardId;
    public String tempCardReturnedDate;
    public Long retireCardReason;
    public String OldCardRequest;
}
