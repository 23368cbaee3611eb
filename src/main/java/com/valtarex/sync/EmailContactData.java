/*
 * Groups project contacts and manager contacts at work-package, task and project level.
 */
package com.valtarex.sync;

import java.util.List;

public class EmailContactData {
    public List<ProjectContact> ProjectContacts;
    public List<EmailContact> ManagerWorkPackageContacts;
    public List<EmailContact> ManagerTaskContacts;
    public List<EmailContact> ManagerProjectContacts;


    /**
     * Non-static inner class; direct construction needs an enclosing EmailContactData.
     */
    public class ProjectContact {

        public Long ContactRowId;

        public String ContactName;

        public String EmailAddress;
    }
}
