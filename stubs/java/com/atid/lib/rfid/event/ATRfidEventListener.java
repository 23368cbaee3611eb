/*
 * Stand-in for the ATID SDK's ATRfidEventListener (not served): the reader's events, delivered on
 * the main Looper.
 */
package com.atid.lib.rfid.event;

import com.atid.lib.ATRfidReader;
import com.atid.lib.barcode.type.BarcodeType;
import com.atid.lib.device.type.ConnectionState;
import com.atid.lib.rfid.type.ActionState;
import com.atid.lib.rfid.type.CommandType;
import com.atid.lib.rfid.type.RemoteKeyState;
import com.atid.lib.rfid.type.ResultCode;

public interface ATRfidEventListener {

    void onStateChanged(ATRfidReader reader, ConnectionState state);

    /**
     * A tag read by an inventory.
     *
     * @param tag      the PC word and EPC as hex
     * @param outPower the strength of the tag's reply (RSSI) in dBm, 0 unless setReportRSSI(true)
     * @param inPower  the reader's power gain in dBm
     */
    void onReadedTag(ATRfidReader reader, ActionState action, String tag, float outPower, float inPower);

    /**
     * The result of readMemory.
     *
     * @param tag  the PC word and EPC of the tag accessed, empty when no tag answered
     * @param data the words read, as hex
     */
    void onAccessResult(ATRfidReader reader, ResultCode code, ActionState action, String tag, String data,
                        float outPower, float inPower);

    /** A barcode decoded (type NoRead with empty data when nothing was decoded). */
    void onDetactBarcode(ATRfidReader reader, BarcodeType type, String codeId, String data);

    void onActionChanged(ATRfidReader reader, ActionState action);

    void onCommandComplete(ATRfidReader reader, CommandType command);

    void onRemoteKeyStateChanged(ATRfidReader reader, RemoteKeyState state);

    /** Tag data stored in the reader (the stand-in reader stores none). */
    void onLoadTag(ATRfidReader reader, String data);

    void onDebugMessage(ATRfidReader reader, String message);
}
