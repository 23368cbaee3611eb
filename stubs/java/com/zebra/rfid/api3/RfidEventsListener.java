/*
 * Stand-in for the Zebra RFID API3 SDK's RfidEventsListener (not served): the reader's events,
 * delivered on the main Looper.
 */
package com.zebra.rfid.api3;

public interface RfidEventsListener {

    /** A tag read by an inventory. */
    void eventReadNotify(TagData tag);

    /** A barcode decoded by the reader's scan engine. */
    void eventBarcodeNotify(String barcode);

    /**
     * @param type  what happened
     * @param value the battery charge in percent for BATTERY_EVENT, 0 otherwise
     */
    void eventStatusNotify(STATUS_EVENT_TYPE type, int value);
}
