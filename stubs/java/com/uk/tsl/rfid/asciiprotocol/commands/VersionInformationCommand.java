/*
 * Stand-in for the TSL ASCII protocol SDK's VersionInformationCommand (not served): ".vr", the
 * reader's firmware and hardware versions.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class VersionInformationCommand extends AsciiCommandBase {

    public VersionInformationCommand() {
        super(".vr");
    }
}
