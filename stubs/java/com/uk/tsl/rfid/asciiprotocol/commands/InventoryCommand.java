/*
 * Stand-in for the TSL ASCII protocol SDK's InventoryCommand (not served): ".iv", an inventory of
 * the transponders in the reader's field.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * Besides the TransponderCommandBase parameters: -c include checksum, -e include PC word and
 * -o output power in dBm. The reader keeps the parameters sent, so a command with
 * setTakeNoAction(YES) configures the inventories the trigger runs.
 */
public class InventoryCommand extends TransponderCommandBase {

    private TriState mIncludeChecksum = TriState.NOT_SPECIFIED;
    private TriState mIncludePC = TriState.NOT_SPECIFIED;
    private int mOutputPower = -1;

    public InventoryCommand() {
        super(".iv");
    }

    /** A command answered before AsciiCommander.executeCommand returns. */
    public static InventoryCommand synchronousCommand() {
        InventoryCommand command = new InventoryCommand();
        command.setSynchronousCommand(true);
        return command;
    }

    public void setIncludeChecksum(TriState value) {
        mIncludeChecksum = value;
    }

    public void setIncludePC(TriState value) {
        mIncludePC = value;
    }

    /** Output power in dBm (see DeviceProperties for the reader's range); -1 leaves it unset. */
    public void setOutputPower(int power) {
        mOutputPower = power;
    }

    @Override
    protected void appendParameters(StringBuilder sb) {
        super.appendParameters(sb);
        appendParameter(sb, "c", mIncludeChecksum.getParameterValue());
        appendParameter(sb, "e", mIncludePC.getParameterValue());
        if (mOutputPower >= 0) {
            appendParameter(sb, "o", String.valueOf(mOutputPower));
        }
    }
}
