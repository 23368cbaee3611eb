/*
 * Stand-in for the ATID SDK's ATRfidReader (not served): the handheld RFID/barcode reader reached
 * over Bluetooth, with its settings and its reads.
 */
package com.atid.lib;

import stubs.reader.TagsFile;
import android.os.Handler;
import android.os.Looper;

import com.atid.lib.barcode.type.BarcodeType;
import com.atid.lib.device.type.ConnectionState;
import com.atid.lib.rfid.event.ATRfidEventListener;
import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.atid.lib.rfid.params.MinMaxValue;
import com.atid.lib.rfid.params.SelectMaskParam;
import com.atid.lib.rfid.type.ActionState;
import com.atid.lib.rfid.type.CommandType;
import com.atid.lib.rfid.type.MemoryBank;
import com.atid.lib.rfid.type.OperationMode;
import com.atid.lib.rfid.type.RemoteKeyState;
import com.atid.lib.rfid.type.ResultCode;
import com.atid.lib.rfid.type.SelectFlag;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader (one, from ATRfidManager.getInstance()). Connection changes, reads and key presses
 * reach the listeners on the main Looper. The settings need a connection and throw
 * ATRfidReaderException(NotConnected) without one; they keep their values across connections.
 *
 * Power gain is in tenths of dBm (50 to 300), the battery status in steps from 0 (empty) to 4
 * (full). The tags and barcodes the reader sees are those of the file named by the system property
 * reader.tags.file (see TagsFile): an inventory reports each tag that the selection masks let
 * answer once, readMemory accesses the first of them, and a barcode scan decodes the barcodes of
 * the file in turn.
 *
 * The trigger key: pressTrigger() stands for a press and release of the reader's key. The reader
 * reports KeyDown and KeyUp and, with setUseKeyAction(true), reads on its own: a barcode in the
 * Barcode operation mode (or barcode mode), otherwise an inventory; a continuous inventory lasts
 * until the key is released.
 */
public class ATRfidReader {

    private static final int MIN_POWER_GAIN = 50;
    private static final int MAX_POWER_GAIN = 300;
    private static final int BATTERY_LEVEL = 3;
    private static final int FIRMWARE_VERSION = 0x07030000;
    private static final int MAX_MASK = 8;

    /** One listener call, delivered on the main Looper. */
    private interface Event {
        void deliver(ATRfidEventListener listener);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ATRfidEventListener> mListeners = new CopyOnWriteArrayList<ATRfidEventListener>();
    private volatile ConnectionState mState = ConnectionState.Disconnected;
    private String mAddress;
    private ResultCode mResultCode = ResultCode.NoError;
    private ActionState mAction = ActionState.Stop;
    private int mPowerGain = MAX_POWER_GAIN;
    private boolean mUseKeyAction;
    private boolean mContinuousMode;
    private int mOperationTime;
    private String mAccessPassword = "";
    private boolean mReportRssi;
    private OperationMode mOperationMode = OperationMode.Normal;
    private boolean mBarcodeMode;
    private SelectFlag mUseSelectionMask = SelectFlag.NotUsed;
    private final SelectMaskParam[] mMasks = new SelectMaskParam[MAX_MASK];
    private int mNextBarcode;

    ATRfidReader() {
    }

    public void setEventListener(ATRfidEventListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeEventListener(ATRfidEventListener listener) {
        mListeners.remove(listener);
    }

    /** The address of the reader connected, or to connect to. */
    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    /** The result of the last connection attempt. */
    public ResultCode getResultCode() {
        return mResultCode;
    }

    /** The firmware version of the connected reader, 0 without a connection. */
    public int getFirmwareVersion() {
        return mState == ConnectionState.Connected ? FIRMWARE_VERSION : 0;
    }

    /** Connects to the reader at the address: Connecting at once, then Connected from the main Looper. */
    void connect(final String address) {
        if (address == null) {
            return;
        }
        if (mState != ConnectionState.Disconnected) {
            disconnectDevice();
        }
        mAddress = address;
        changeState(ConnectionState.Connecting);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == ConnectionState.Connecting && address.equals(mAddress)) {
                    mResultCode = ResultCode.NoError;
                    changeState(ConnectionState.Connected);
                }
            }
        });
    }

    public void disconnectDevice() {
        if (mState == ConnectionState.Disconnected) {
            return;
        }
        mAction = ActionState.Stop;
        changeState(ConnectionState.Disconnected);
    }

    private void changeState(final ConnectionState state) {
        mState = state;
        post(new Event() {
            @Override
            public void deliver(ATRfidEventListener listener) {
                listener.onStateChanged(ATRfidReader.this, state);
            }
        });
    }

    public MinMaxValue getPowerGainRange() {
        return new MinMaxValue(MIN_POWER_GAIN, MAX_POWER_GAIN);
    }

    public void setPowerGain(int power) throws ATRfidReaderException {
        checkConnected();
        if (power < MIN_POWER_GAIN || power > MAX_POWER_GAIN) {
            throw new ATRfidReaderException(ResultCode.OutOfRange);
        }
        mPowerGain = power;
    }

    public int getBatteryStatus() throws ATRfidReaderException {
        checkConnected();
        return BATTERY_LEVEL;
    }

    public void setUseKeyAction(boolean use) throws ATRfidReaderException {
        checkConnected();
        mUseKeyAction = use;
    }

    /** Whether an inventory goes on until stop() (true) or ends after one round (false). */
    public void setContinuousMode(boolean continuous) throws ATRfidReaderException {
        checkConnected();
        mContinuousMode = continuous;
    }

    /** The longest time in ms an operation may take; 0 for no limit. */
    public void setOperationTime(int time) throws ATRfidReaderException {
        checkConnected();
        mOperationTime = time;
    }

    /** The password for memory access; the stand-in tags have none, so any is accepted. */
    public void setAccessPassword(String password) throws ATRfidReaderException {
        checkConnected();
        mAccessPassword = password;
    }

    public void setReportRSSI(boolean report) throws ATRfidReaderException {
        checkConnected();
        mReportRssi = report;
    }

    public void setOperationMode(OperationMode mode) throws ATRfidReaderException {
        checkConnected();
        mOperationMode = mode;
    }

    /** Barcode mode of older firmware: the key action scans barcodes. */
    public void setBarcodeMode(boolean enabled, int timeout) throws ATRfidReaderException {
        checkConnected();
        mBarcodeMode = enabled;
    }

    public SelectFlag getUseSelectionMask() throws ATRfidReaderException {
        checkConnected();
        return mUseSelectionMask;
    }

    public void setUseSelectionMask(SelectFlag flag) throws ATRfidReaderException {
        checkConnected();
        mUseSelectionMask = flag;
    }

    public boolean usedSelectionMask(int index) throws ATRfidReaderException {
        checkConnected();
        return mMasks[index] != null;
    }

    public SelectMaskParam getSelectionMask(int index) throws ATRfidReaderException {
        checkConnected();
        return mMasks[index];
    }

    public void setSelectionMask(int index, SelectMaskParam mask) throws ATRfidReaderException {
        checkConnected();
        mMasks[index] = mask;
    }

    /** Reads the tags in the field: one round, or until stop() in continuous mode. */
    public ResultCode inventory() {
        if (mState != ConnectionState.Connected) {
            return ResultCode.NotConnected;
        }
        changeAction(ActionState.Inventory);
        TagsFile field = TagsFile.read();
        for (int i = 0; i < field.epcs.size(); i++) {
            final String tag = pcWord(field.epcs.get(i)) + field.epcs.get(i);
            final float rssi = mReportRssi ? field.rssis.get(i) : 0f;
            final float power = mPowerGain / 10f;
            if (answers(tag)) {
                post(new Event() {
                    @Override
                    public void deliver(ATRfidEventListener listener) {
                        listener.onReadedTag(ATRfidReader.this, ActionState.Inventory, tag, rssi, power);
                    }
                });
            }
        }
        if (!mContinuousMode) {
            finish(CommandType.Inventory);
        }
        return ResultCode.NoError;
    }

    public ResultCode stop() {
        if (mAction != ActionState.Stop) {
            finish(mAction == ActionState.Inventory ? CommandType.Inventory : CommandType.ReadMemory);
        }
        return ResultCode.NoError;
    }

    /**
     * Reads count words from word offset of the first tag that answers; EPC memory holds the CRC
     * (word 0), the PC word (word 1) and the EPC (from word 2).
     */
    public ResultCode readMemory(MemoryBank bank, int offset, int count) {
        if (mState != ConnectionState.Connected) {
            return ResultCode.NotConnected;
        }
        changeAction(ActionState.ReadMemory);
        TagsFile field = TagsFile.read();
        ResultCode code = ResultCode.NoTagFound;
        String tag = "";
        String data = "";
        float rssi = 0f;
        for (int i = 0; i < field.epcs.size() && code == ResultCode.NoTagFound; i++) {
            String pcEpc = pcWord(field.epcs.get(i)) + field.epcs.get(i);
            if (answers(pcEpc)) {
                String memory = String.format(Locale.US, "%04X", crc16(pcEpc)) + pcEpc;
                tag = pcEpc;
                rssi = mReportRssi ? field.rssis.get(i) : 0f;
                if (offset >= 0 && count >= 0 && (offset + count) * 4 <= memory.length()) {
                    code = ResultCode.NoError;
                    data = memory.substring(offset * 4, (offset + count) * 4);
                } else {
                    code = ResultCode.MemoryOverrun;
                }
            }
        }
        final ResultCode result = code;
        final String resultTag = tag;
        final String resultData = data;
        final float outPower = rssi;
        final float inPower = mPowerGain / 10f;
        post(new Event() {
            @Override
            public void deliver(ATRfidEventListener listener) {
                listener.onAccessResult(ATRfidReader.this, result, ActionState.ReadMemory, resultTag, resultData,
                        outPower, inPower);
            }
        });
        finish(CommandType.ReadMemory);
        return ResultCode.NoError;
    }

    /** The trigger key pressed and released (see the class comment). */
    public void pressTrigger() {
        if (mState != ConnectionState.Connected) {
            return;
        }
        keyState(RemoteKeyState.KeyDown);
        if (mUseKeyAction) {
            if (mOperationMode == OperationMode.Barcode || mBarcodeMode) {
                decodeBarcode();
            } else {
                inventory();
            }
        }
        keyState(RemoteKeyState.KeyUp);
        if (mUseKeyAction && mAction == ActionState.Inventory) {
            stop();
        }
    }

    private void decodeBarcode() {
        List<String> barcodes = TagsFile.read().barcodes;
        final String data;
        final BarcodeType type;
        final String codeId;
        if (barcodes.isEmpty()) {
            data = "";
            type = BarcodeType.NoRead;
            codeId = "";
        } else {
            mNextBarcode = mNextBarcode % barcodes.size();
            data = barcodes.get(mNextBarcode++);
            boolean digits = data.matches("\\d+");
            type = digits && data.length() == 8 ? BarcodeType.EAN8
                    : digits && data.length() == 12 ? BarcodeType.UPCA
                    : digits && data.length() == 13 ? BarcodeType.EAN13 : BarcodeType.Code128;
            codeId = type == BarcodeType.Code128 ? "]C0" : type == BarcodeType.EAN8 ? "]E4" : "]E0";
        }
        post(new Event() {
            @Override
            public void deliver(ATRfidEventListener listener) {
                listener.onDetactBarcode(ATRfidReader.this, type, codeId, data);
            }
        });
    }

    private void keyState(final RemoteKeyState state) {
        post(new Event() {
            @Override
            public void deliver(ATRfidEventListener listener) {
                listener.onRemoteKeyStateChanged(ATRfidReader.this, state);
            }
        });
    }

    private void changeAction(final ActionState action) {
        mAction = action;
        post(new Event() {
            @Override
            public void deliver(ATRfidEventListener listener) {
                listener.onActionChanged(ATRfidReader.this, action);
            }
        });
    }

    private void finish(final CommandType command) {
        post(new Event() {
            @Override
            public void deliver(ATRfidEventListener listener) {
                listener.onCommandComplete(ATRfidReader.this, command);
            }
        });
        changeAction(ActionState.Stop);
    }

    /**
     * Whether a tag (PC word and EPC) answers: every tag without selection masks; with them, the
     * tags whose SL flag the masks leave set (with action AB each mask sets SL on the tags it
     * matches and clears it on the others).
     */
    private boolean answers(String pcEpc) {
        if (mUseSelectionMask == SelectFlag.NotUsed) {
            return true;
        }
        String memory = String.format(Locale.US, "%04X", crc16(pcEpc)) + pcEpc;
        boolean selected = false;
        for (SelectMaskParam mask : mMasks) {
            if (mask != null) {
                selected = matches(memory, mask.getOffset(), mask.getMask());
            }
        }
        return selected;
    }

    private static boolean matches(String memory, int offset, String mask) {
        int length = mask.length() * 4;
        if (offset < 0 || offset + length > memory.length() * 4) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (bit(memory, offset + i) != bit(mask, i)) {
                return false;
            }
        }
        return true;
    }

    private static int bit(String hex, int index) {
        return (Character.digit(hex.charAt(index / 4), 16) >> (3 - index % 4)) & 1;
    }

    /** The PC word of an EPC: its length in words in the top five bits. */
    private static String pcWord(String epc) {
        return String.format(Locale.US, "%04X", (epc.length() / 4) << 11);
    }

    /** The Gen2 CRC-16 of the PC word and EPC. */
    private static int crc16(String hex) {
        int crc = 0xFFFF;
        for (int i = 0; i < hex.length(); i += 2) {
            crc ^= Integer.parseInt(hex.substring(i, i + 2), 16) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc ^ 0xFFFF;
    }

    private void checkConnected() throws ATRfidReaderException {
        if (mState != ConnectionState.Connected) {
            throw new ATRfidReaderException(ResultCode.NotConnected);
        }
    }

    private void post(final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ATRfidEventListener listener : mListeners) {
                    event.deliver(listener);
                }
            }
        });
    }
}
