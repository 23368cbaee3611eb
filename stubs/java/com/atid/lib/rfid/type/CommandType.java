/*
 * Stand-in for the ATID SDK's CommandType (not served): the reader operation that completed
 * (ATRfidEventListener.onCommandComplete).
 */
package com.atid.lib.rfid.type;

public enum CommandType {
    Inventory, ReadMemory
}
