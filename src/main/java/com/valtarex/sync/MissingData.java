/*
 * Four text fields: name, member type, arrival time and last location.
 */
package com.valtarex.sync;

@SuppressWarnings("unused")
public class MissingData {
    public String Name;
    public String MemberType;
    public String ArrivalTimeatLocation;
    public String LastLocation;
}
