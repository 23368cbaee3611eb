/*
 * Stand-in for the ATID SDK's MaskTargetType (not served): the tag flag a selection mask acts on.
 */
package com.atid.lib.rfid.type;

public enum MaskTargetType {
    SL
}
