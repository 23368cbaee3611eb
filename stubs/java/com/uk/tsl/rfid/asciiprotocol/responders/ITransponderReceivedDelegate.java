/*
 * Stand-in for the TSL ASCII protocol SDK's ITransponderReceivedDelegate (not served): told of each
 * transponder in an inventory or read response.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface ITransponderReceivedDelegate {

    /**
     * @param transponder   the transponder read
     * @param moreAvailable false for the last transponder of the response
     */
    void transponderReceived(TransponderData transponder, boolean moreAvailable);
}
