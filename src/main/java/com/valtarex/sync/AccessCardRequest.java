/*
 * Carries a status, message, card and gear text, identifiers and a list of AccessCardDetails.
 */
package com.valtarex.sync;

import java.util.List;

public class AccessCardRequest {
    public Integer status;

    public String message;

    public String AccessCard;

    public Long RowId;

    public String Gear;

    public Long ItemRowId;

    public List<AccessCardDetails> data;
}
