/*
 * Stand-in for the ATID SDK's RemoteKeyState (not served): the reader's trigger key going down or
 * up.
 */
package com.atid.lib.rfid.type;

public enum RemoteKeyState {
    KeyUp, KeyDown
}
