/*
 * Stand-in for the TSL SDK's TSLBluetoothDeviceApplication (the SDK is not served):
 * an Application that holds the shared AsciiCommander.
 */
package com.uk.tsl.rfid;

import android.app.Application;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

public class TSLBluetoothDeviceApplication extends Application {

    private AsciiCommander commander;

    public AsciiCommander getCommander() {
        return commander;
    }

    public void setCommander(AsciiCommander commander) {
        this.commander = commander;
    }
}
