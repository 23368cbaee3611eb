/*
 * Status and message as text with the subcontractor list.
 */
package com.valtarex.sync;

import java.util.List;

public class ContractorResponse {

    public String status;

    public String message;

    public List<Contractor> SubcontractorList;
}
