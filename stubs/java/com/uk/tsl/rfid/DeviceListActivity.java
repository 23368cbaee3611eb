/*
 * Stand-in for the TSL SDK's DeviceListActivity (not served): the reader picker.
 */
package com.uk.tsl.rfid;

import stubs.reader.ReaderPicker;

/**
 * Lists the bonded Bluetooth devices; choosing one finishes with RESULT_OK and its address in
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends ReaderPicker {
}
