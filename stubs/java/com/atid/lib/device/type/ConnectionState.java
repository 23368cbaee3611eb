/*
 * Stand-in for the ATID SDK's ConnectionState (not served): the state of the link to the reader.
 */
package com.atid.lib.device.type;

public enum ConnectionState {
    Disconnected, Listen, Connecting, Connected
}
