/*
 * Stand-in for the ATID SDK's SelectFlag (not served): whether inventories use the selection
 * masks: NotUsed, or SL (only the tags whose SL flag the masks set answer).
 */
package com.atid.lib.rfid.type;

public enum SelectFlag {
    NotUsed, SL
}
