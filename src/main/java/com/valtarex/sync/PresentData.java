/*
 * One present person's row: name, member type, arrival time and mustering location, all as text.
 */
package com.valtarex.sync;

public class PresentData {
    public String Name;
    public String MemberType;
    public String ArrivalTime;
    public String MusteringLocation;
}
