/*
 * Stand-in for the TSL ASCII protocol SDK's BarcodeCommand (not served): ".bc", a scan with the
 * reader's barcode engine; its "BC:" lines carry the barcodes.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;

public class BarcodeCommand extends AsciiCommandBase {

    private TriState mUseEscapeCharacter = TriState.NOT_SPECIFIED;
    private IBarcodeReceivedDelegate mBarcodeReceivedDelegate;

    public BarcodeCommand() {
        super(".bc");
    }

    /** -e: whether the reader marks the barcode data with an escape character. */
    public void setUseEscapeCharacter(TriState value) {
        mUseEscapeCharacter = value;
    }

    public void setBarcodeReceivedDelegate(IBarcodeReceivedDelegate delegate) {
        mBarcodeReceivedDelegate = delegate;
    }

    @Override
    protected void appendParameters(StringBuilder sb) {
        appendParameter(sb, "e", mUseEscapeCharacter.getParameterValue());
    }

    @Override
    protected void processLine(String header, String value) {
        if (header.equals("BC") && mBarcodeReceivedDelegate != null) {
            mBarcodeReceivedDelegate.barcodeReceived(value);
        }
    }
}
