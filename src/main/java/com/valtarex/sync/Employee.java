/*
 * An employee's row id, id and names, all as strings.
 */
package com.valtarex.sync;

public class Employee {
    public String rowId;

    public String employeeId;

    public String firstName;

    public String lastName;
}
