/*
 * Stand-in for the ATID SDK's ActionState (not served): what the reader is doing.
 */
package com.atid.lib.rfid.type;

public enum ActionState {
    Stop, Inventory, ReadMemory
}
