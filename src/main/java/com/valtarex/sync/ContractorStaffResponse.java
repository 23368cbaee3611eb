/*
 * Status and message text with a list of ContractorStaff.
 */
package com.valtarex.sync;

import java.util.List;

public class ContractorStaffResponse {
    public String status;

    public String message;

    public List<ContractorStaff> data;
}
