/*
 * Stand-in for the ATID SDK's MemoryBank (not served): a tag memory bank; the stand-in tags have
 * EPC memory (CRC, PC word, EPC).
 */
package com.atid.lib.rfid.type;

public enum MemoryBank {
    EPC
}
