/*
 * Stand-in for the Zebra RFID API3 SDK's MATCH_RANGE (not served): whether an RSSI filter keeps the
 * tags inside or outside its limits.
 */
package com.zebra.rfid.api3;

public enum MATCH_RANGE {
    WITHIN_RANGE,
    OUTSIDE_RANGE
}
