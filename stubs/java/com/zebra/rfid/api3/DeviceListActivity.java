/*
 * Part of the stand-in for the Zebra RFID API3 SDK (not served): the reader picker.
 */
package com.zebra.rfid.api3;

import stubs.reader.ReaderPicker;

/**
 * Lists the bonded Bluetooth devices; choosing one finishes with RESULT_OK and its address in
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends ReaderPicker {
}
