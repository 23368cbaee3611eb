/*
 * Stand-in for the TSL ASCII protocol SDK's BatteryStatusCommand (not served): ".bl", the reader's
 * battery level ("BP: <percent>%").
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class BatteryStatusCommand extends AsciiCommandBase {

    private int mBatteryLevel = -1;

    public BatteryStatusCommand() {
        super(".bl");
    }

    /** The battery level in percent (0 to 100), or -1 when the reader has not reported one. */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    protected void beginResponse() {
        mBatteryLevel = -1;
    }

    @Override
    protected void processLine(String header, String value) {
        if (header.equals("BP")) {
            mBatteryLevel = Integer.parseInt(value.replace("%", "").trim());
        }
    }
}
