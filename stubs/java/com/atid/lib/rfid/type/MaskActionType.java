/*
 * Stand-in for the ATID SDK's MaskActionType (not served): what a selection mask does. AB sets the
 * target flag on matching tags and clears it on the others.
 */
package com.atid.lib.rfid.type;

public enum MaskActionType {
    AB
}
