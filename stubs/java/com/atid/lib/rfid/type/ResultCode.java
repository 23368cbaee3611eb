/*
 * Stand-in for the ATID SDK's ResultCode (not served): the result of a reader operation.
 */
package com.atid.lib.rfid.type;

public enum ResultCode {
    NoError,
    NotConnected,
    NotSupportFirmware,
    OutOfRange,
    NoTagFound,
    MemoryOverrun
}
