/*
 * Stand-in for the TSL ASCII protocol SDK's ReadTransponderCommand (not served): ".rd", which reads
 * the EPC memory of each transponder that answers.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class ReadTransponderCommand extends TransponderCommandBase {

    public ReadTransponderCommand() {
        super(".rd");
    }

    /** A command answered before AsciiCommander.executeCommand returns. */
    public static ReadTransponderCommand synchronousCommand() {
        ReadTransponderCommand command = new ReadTransponderCommand();
        command.setSynchronousCommand(true);
        return command;
    }
}
