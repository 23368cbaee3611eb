/*
 * Stand-in for the Zebra RFID API3 SDK's USB_OPERATION_MODE (not served): how the reader presents
 * itself on USB.
 */
package com.zebra.rfid.api3;

public enum USB_OPERATION_MODE {
    ACTIVE_SYNC,
    MASS_STORAGE
}
