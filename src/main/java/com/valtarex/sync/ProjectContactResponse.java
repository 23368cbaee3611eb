/*
 * Returns a project's contacts, with status held as a String here rather than a number.
 */
package com.valtarex.sync;

import java.util.List;

public class ProjectContactResponse {
    public String status;
    public String message;
    public List<ProjectContact> ContactList;
}
