/*
 * Customer name, address lines, city, phone and email as plain strings.
 */
package com.valtarex.sync;

public class CustomerDetail {
    public String firstName;
    public String lastName;
    public String address1;
    public String address2;
    public String city;
    public String phoneNumber;
    public String email;
}
