/*
 * Stand-in for the TSL ASCII protocol SDK's IBarcodeReceivedDelegate (not served): told of each
 * barcode the reader's scan engine decodes.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface IBarcodeReceivedDelegate {

    void barcodeReceived(String barcode);
}
