/*
 * Stand-in for the TSL ASCII protocol SDK's ICommandResponseLifecycleDelegate (not served): told
 * when a command starts and finishes reading a response.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface ICommandResponseLifecycleDelegate {

    void responseBegan();

    void responseEnded();
}
