/*
 * Stand-in for the ATID SDK's OperationMode (not served): what the reader's key action reads: tags
 * (Normal) or barcodes (Barcode).
 */
package com.atid.lib.rfid.type;

public enum OperationMode {
    Normal, Barcode
}
