/*
 * Stand-in for the TSL ASCII protocol SDK's responder interface (not served): anything that takes
 * the reader's responses from the AsciiCommander.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import java.util.List;

public interface IAsciiCommandResponder {

    /**
     * Takes one whole response of the reader: its "XX: value" lines, starting with the echoed
     * command ("CS: .iv ...") and ending with "OK:" or "ER: <code>".
     *
     * @param lines       the response lines
     * @param ownResponse true when this responder is the command that was sent; false for a
     *                    response to another command or one the reader started itself (trigger)
     */
    void processResponse(List<String> lines, boolean ownResponse);
}
