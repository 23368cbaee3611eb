/*
 * Stand-in for the Zebra RFID API3 SDK's UpdateStatus (not served): the state of a radio firmware
 * update.
 */
package com.zebra.rfid.api3;

public class UpdateStatus {

    int percentage;

    /** How far the update has got, in percent (0 before any update). */
    public int getPercentage() {
        return percentage;
    }
}
