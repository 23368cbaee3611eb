/*
 * A flat holder of contact, address, identity-document and guardian details for one item record.
 * Every field is a String, so dates are kept as text and are neither parsed nor checked here.
 */
package com.valtarex.sync;

@SuppressWarnings("unused")
public class ItemInfo {
    public String Email;
    public String MobilePhone;
    public String OtherPhone;
    public String HomePhone;
    public String Address1;
    public String Address2;
    public String City;
    public String State;
    public String Country;
    /**
     * The identity, passport, visa and driving-licence groups each hold a number plus issue and
     * expiry dates as text.
     */
    public String EmiratesIDNo;
    public String EmiratesIDIssuedDate;
    public String EmiratesIDExpirationDate;
    public String PassportNoTextBox;
    public String PassportCountry;
    public String PassportIssueLocation;
    public String PassportIssueDate;
    public String PassportExpirationDate;
    public String VisaNo;
    public String VisaType;
    public String VisaIssuedDate;
    public String VisaExpirationDate;
    public String VisaSponsorName;
    public String VisaIssueingAuthority;
    public String DriverLicNo;
    public String DriverLicIssuedDate;
    public String DriverLicExpirationDate;
    /**
     * The guardian fields mirror the contact fields above.
     */
    public String GurdianName;
    public String GurdianRelationship;
    public String GurdianEmail;
    public String GurdianMobilePhone;
    public String GurdianHomePhone;
    public String GurdianOtherPhone;
}
