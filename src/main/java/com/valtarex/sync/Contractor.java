/*
 * A subcontractor's id, name, status, contact details, country and trade ids, with lists of its
 * projects and staff. Address lines, city, state and zip code are separate strings.
 */
package com.valtarex.sync;

import java.util.List;

public class Contractor {
    public String Status;

    public String ContractorId;

    public String ContractorName;

    public String Address1;
    public String Address2;

    public String City;
    public String State;

    public Long TradeId;

    public String ContactName;

    public String Email;
    public Long RowId;

    public String PhoneNo;

    public String ZipCode;

    public Long CountryId;

    public String Website;

    public List<ContractorProject> Projects;

    public List<ContractorStaff> Staff;
}
