/*
 * Stand-in for the Zebra RFID API3 SDK's status event types (not served): what a status event of
 * the reader reports (RfidEventsListener.eventStatusNotify).
 */
package com.zebra.rfid.api3;

public enum STATUS_EVENT_TYPE {
    /** The battery level; the value is the charge in percent. */
    BATTERY_EVENT,
    HANDHELD_TRIGGER_PRESSED,
    HANDHELD_TRIGGER_RELEASED,
    INVENTORY_START_EVENT,
    INVENTORY_STOP_EVENT
}
