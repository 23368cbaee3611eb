/*
 * Project row id, id and name with its location name.
 */
package com.valtarex.sync;

public class ContractorProject {

    public Long RowID;

    public String ProjectID;

    public String ProjectName;

    public String LocationName;
}
