/*
 * Stand-in for the Zebra RFID API3 SDK's TAG_EVENT_REPORT_TRIGGER (not served): when a tag event is
 * reported: never, at once, or after a moderating timeout.
 */
package com.zebra.rfid.api3;

public enum TAG_EVENT_REPORT_TRIGGER {
    NEVER,
    IMMEDIATE,
    MODERATED
}
