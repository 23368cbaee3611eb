/*
 * Stand-in for the TSL ASCII protocol SDK's FactoryDefaultsCommand (not served): ".fd", which makes
 * the reader drop every kept parameter.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class FactoryDefaultsCommand extends AsciiCommandBase {

    public FactoryDefaultsCommand() {
        super(".fd");
    }

    /** A command answered before AsciiCommander.executeCommand returns. */
    public static FactoryDefaultsCommand synchronousCommand() {
        FactoryDefaultsCommand command = new FactoryDefaultsCommand();
        command.setSynchronousCommand(true);
        return command;
    }
}
