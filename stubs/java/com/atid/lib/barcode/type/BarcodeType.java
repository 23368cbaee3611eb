/*
 * Stand-in for the ATID SDK's BarcodeType (not served): the symbology of a decoded barcode; NoRead
 * when nothing was decoded.
 */
package com.atid.lib.barcode.type;

public enum BarcodeType {
    NoRead, EAN8, UPCA, EAN13, Code128
}
