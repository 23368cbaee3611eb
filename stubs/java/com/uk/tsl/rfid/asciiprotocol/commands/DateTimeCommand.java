/*
 * Stand-in for the TSL ASCII protocol SDK's DateTimeCommand (not served): ".dt", the date and time
 * of the reader's clock.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class DateTimeCommand extends AsciiCommandBase {

    public DateTimeCommand() {
        super(".dt");
    }
}
