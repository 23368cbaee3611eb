/*
 * Login reply with user identity, message and status.
 */
package com.valtarex.sync;

public class LoginResponse {
    public long userRowId;
    public String message;
    public String userName;
    public String userFirstName;
    public String userLastName;
    public int status;
    /**
     * Set once from UserFullName() at construction; later name changes do not update it.
     */
    public String userFullName = UserFullName();

    /**
     * Returns "" if either name is null or empty; "A" and "B" give "A B".
     */
    public String UserFullName() {
        if (userFirstName == null || userFirstName.isEmpty() || userLastName == null || userLastName.isEmpty())
            return "";
        return userFirstName + " " + userLastName;
    }
}
