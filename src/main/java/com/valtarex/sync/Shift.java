/*
 * A shift's numeric id and its name.
 */
package com.valtarex.sync;

public class Shift {
    public Long Id;
    public String Name;
}
