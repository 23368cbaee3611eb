/*
 * Stand-in for the ATID SDK's device list activity (not served): the reader picker.
 */
package com.atid.lib.device;

import stubs.reader.ReaderPicker;

/**
 * Lists the bonded Bluetooth devices; choosing one finishes with RESULT_OK and its address in
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends ReaderPicker {
}
