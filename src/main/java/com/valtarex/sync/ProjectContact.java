package com.valtarex.sync;

/**
 * A contact on a project, with title, email, mobile and a flag that excludes the contact from
 * notifications.
 */
public class ProjectContact {
    public Long ContactId;
    public Long ProjectId;
    public Long TitleId;
    public Long RowId;
    public String ContactName;
    public String Email;
    public String Mobile;
    public String TitleName;
    public Boolean ExcludeFromNotifications;
}
