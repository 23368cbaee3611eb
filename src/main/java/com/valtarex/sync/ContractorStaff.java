/*
 * One staff member of a contractor: ids, name, category, status, title, email and image strings.
 */
package com.valtarex.sync;

import java.util.List;

public class ContractorStaff {

    public Long ItemRowId;

    public Long MemberRowId;

    public String MemberID;

    public String Name;

    public String Category;

    public Long CategoryId;

    public String Status;

    public String title;

    public List<String> Images;

    public String Email;
}
