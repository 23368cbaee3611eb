/*
 * Part of the stand-in for the Zebra RFID API3 SDK (not served): the handheld reader at the far end
 * of the Bluetooth link, answering command lines with response lines.
 */
package com.zebra.rfid.api3;

import stubs.reader.TagsFile;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Commands and their answers; every answer ends with "OK" or "ERR <RFIDResults>":
 * <pre>
 * POWER n             set the transmit power, in tenths of dBm (MIN_POWER to MAX_POWER)
 * BATTERY             "BATTERY percent"
 * INVENTORY START     "EVENT INVENTORY_START_EVENT", then "TAG epc" for each tag in the field
 * INVENTORY STOP      "EVENT INVENTORY_STOP_EVENT" when an inventory was running
 * BARCODE             "BARCODE data", the barcodes of the field in turn (nothing when there is none)
 * FIRMWARE STATUS     "FIRMWARE percent", how far the last radio firmware update got (0 before any)
 * FIRMWARE UPDATE f   updates the radio firmware from the file f (a non-empty file), at once
 * </pre>
 * The field is the file named by the system property reader.tags.file (see TagsFile).
 */
final class ReaderDevice {

    static final int MIN_POWER = 0;
    static final int MAX_POWER = 300;
    private static final int BATTERY_PERCENT = 80;

    private int mPower = MAX_POWER;
    private boolean mInventoryRunning;
    private int mNextBarcode;
    private int mUpdatePercentage;

    synchronized List<String> answer(String command) {
        List<String> out = new ArrayList<String>();
        String[] words = command.split(" ", 3);
        String argument = words.length > 1 ? words[1] : "";
        if (words[0].equals("POWER")) {
            if (!argument.matches("\\d+")) {
                out.add("ERR " + RFIDResults.RFID_API_PARAM_ERROR);
                return out;
            }
            int power = Integer.parseInt(argument);
            if (power < MIN_POWER || power > MAX_POWER) {
                out.add("ERR " + RFIDResults.RFID_API_PARAM_OUT_OF_RANGE);
                return out;
            }
            mPower = power;
        } else if (words[0].equals("BATTERY")) {
            out.add("BATTERY " + BATTERY_PERCENT);
        } else if (command.equals("INVENTORY START")) {
            mInventoryRunning = true;
            out.add("EVENT " + STATUS_EVENT_TYPE.INVENTORY_START_EVENT);
            for (String epc : TagsFile.read().epcs) {
                out.add("TAG " + epc);
            }
        } else if (command.equals("INVENTORY STOP")) {
            if (mInventoryRunning) {
                mInventoryRunning = false;
                out.add("EVENT " + STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT);
            }
        } else if (words[0].equals("BARCODE")) {
            List<String> barcodes = TagsFile.read().barcodes;
            if (!barcodes.isEmpty()) {
                mNextBarcode = mNextBarcode % barcodes.size();
                out.add("BARCODE " + barcodes.get(mNextBarcode++));
            }
        } else if (command.equals("FIRMWARE STATUS")) {
            out.add("FIRMWARE " + mUpdatePercentage);
        } else if (command.startsWith("FIRMWARE UPDATE ")) {
            File image = new File(command.substring("FIRMWARE UPDATE ".length()));
            if (!image.isFile() || image.length() == 0) {
                out.add("ERR " + RFIDResults.RFID_API_PARAM_ERROR);
                return out;
            }
            mUpdatePercentage = 100;
        } else {
            out.add("ERR " + RFIDResults.RFID_API_COMMAND_NOT_SUPPORTED);
            return out;
        }
        out.add("OK");
        return out;
    }
}
