/*
 * A named break, with its elapsed time split into hours, minutes and seconds plus a total in
 * elapsedTime.
 */
package com.valtarex.sync;

public class PunchInBreak {
    public String name;
    public long hours;
    public long minutes;
    public long seconds;
    public long elapsedTime;
}
