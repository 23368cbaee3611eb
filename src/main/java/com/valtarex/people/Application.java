package com.valtarex.people;

import com.uk.tsl.rfid.TSLBluetoothDeviceApplication;
import com.valtarex.adapters.OnZebraEventListener;
import com.zebra.rfid.api3.RFIDReader;

/**
 * The app's Application: holds the TSL commander (through its superclass) and the connected Zebra reader.
 */
public class Application extends TSLBluetoothDeviceApplication {

    /** The Zebra reader while it is connected; set and cleared by ZebraReader. */
    public static RFIDReader mConnectedReader;

    /** The screen that receives the Zebra reader's events. */
    public static OnZebraEventListener mEventListener;
}
