/*
 * A contact's item id, name and email tied to one production.
 */
package com.valtarex.sync;

public class EmailContact {

    public Long ItemRowId;

    public String ItemId;

    public String FullName;

    public String EmailAddress;

    public String ProductionName;

    public Long ProductionRowId;

    public String ProductionId;
}
