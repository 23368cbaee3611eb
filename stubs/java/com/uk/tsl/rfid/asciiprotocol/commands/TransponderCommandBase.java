/*
 * Stand-in for the TSL ASCII protocol SDK's transponder command base (not served): the select and
 * query parameters and the transponder responses shared by the inventory and read commands.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySelect;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySession;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TransponderAccessErrorCode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TransponderBackscatterErrorCode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.utils.HexEncoding;

/**
 * Parameters (each sent only when set): -n/-p/-x through CommandParameters, -r include RSSI,
 * -io inventory only (no select), -so/-sl select offset and length in bits (offset 32 is the
 * first EPC bit), -sd select data (hex), -sa select action, -st select target, -ql/-qs/-qt query
 * select, session and target.
 *
 * Transponder lines: "EP:" starts a transponder, then "RI:" RSSI, "RD:" data read (hex),
 * "EA:" access error and "EB:" transponder error; "PC:" and "CR:" are not kept.
 */
public abstract class TransponderCommandBase extends AsciiCommandBase implements ICommandParameters {

    private TriState mTakeNoAction = TriState.NOT_SPECIFIED;
    private TriState mReadParameters = TriState.NOT_SPECIFIED;
    private TriState mResetParameters = TriState.NOT_SPECIFIED;
    private TriState mIncludeTransponderRssi = TriState.NOT_SPECIFIED;
    private TriState mInventoryOnly = TriState.NOT_SPECIFIED;
    private int mSelectOffset = -1;
    private int mSelectLength = -1;
    private String mSelectData;
    private SelectAction mSelectAction = SelectAction.NOT_SPECIFIED;
    private SelectTarget mSelectTarget = SelectTarget.NOT_SPECIFIED;
    private QuerySelect mQuerySelect;
    private QuerySession mQuerySession;
    private QueryTarget mQueryTarget;
    private ITransponderReceivedDelegate mTransponderReceivedDelegate;

    // The transponder being read from a response
    private String mEpc;
    private Integer mRssi;
    private byte[] mReadData;
    private TransponderAccessErrorCode mAccessErrorCode;
    private TransponderBackscatterErrorCode mBackscatterErrorCode;

    protected TransponderCommandBase(String commandName) {
        super(commandName);
    }

    @Override
    protected void appendParameters(StringBuilder sb) {
        CommandParameters.appendToCommandLine(this, sb);
        appendParameter(sb, "r", mIncludeTransponderRssi.getParameterValue());
        appendParameter(sb, "io", mInventoryOnly.getParameterValue());
        if (mSelectOffset >= 0) {
            appendParameter(sb, "so", String.valueOf(mSelectOffset));
        }
        if (mSelectLength >= 0) {
            appendParameter(sb, "sl", String.valueOf(mSelectLength));
        }
        appendParameter(sb, "sd", mSelectData);
        appendParameter(sb, "sa", mSelectAction.getParameterValue());
        appendParameter(sb, "st", mSelectTarget.getParameterValue());
        if (mQuerySelect != null) {
            appendParameter(sb, "ql", mQuerySelect.getParameterValue());
        }
        if (mQuerySession != null) {
            appendParameter(sb, "qs", mQuerySession.getParameterValue());
        }
        if (mQueryTarget != null) {
            appendParameter(sb, "qt", mQueryTarget.getParameterValue());
        }
    }

    @Override
    public boolean implementsTakeNoAction() {
        return true;
    }

    @Override
    public TriState getTakeNoAction() {
        return mTakeNoAction;
    }

    @Override
    public void setTakeNoAction(TriState value) {
        mTakeNoAction = value;
    }

    @Override
    public boolean implementsReadParameters() {
        return true;
    }

    @Override
    public TriState getReadParameters() {
        return mReadParameters;
    }

    @Override
    public void setReadParameters(TriState value) {
        mReadParameters = value;
    }

    @Override
    public boolean implementsResetParameters() {
        return true;
    }

    @Override
    public TriState getResetParameters() {
        return mResetParameters;
    }

    @Override
    public void setResetParameters(TriState value) {
        mResetParameters = value;
    }

    public void setIncludeTransponderRssi(TriState value) {
        mIncludeTransponderRssi = value;
    }

    public void setInventoryOnly(TriState value) {
        mInventoryOnly = value;
    }

    /** Bit offset into EPC memory; -1 leaves it unset. */
    public void setSelectOffset(int offset) {
        mSelectOffset = offset;
    }

    /** Length of the select data in bits; -1 leaves it unset. */
    public void setSelectLength(int length) {
        mSelectLength = length;
    }

    public String getSelectData() {
        return mSelectData;
    }

    /** The select mask as hex; null leaves it unset. */
    public void setSelectData(String data) {
        mSelectData = data;
    }

    public void setSelectAction(SelectAction action) {
        mSelectAction = action;
    }

    public void setSelectTarget(SelectTarget target) {
        mSelectTarget = target;
    }

    public void setQuerySelect(QuerySelect value) {
        mQuerySelect = value;
    }

    public void setQuerySession(QuerySession value) {
        mQuerySession = value;
    }

    public void setQueryTarget(QueryTarget value) {
        mQueryTarget = value;
    }

    public void setTransponderReceivedDelegate(ITransponderReceivedDelegate delegate) {
        mTransponderReceivedDelegate = delegate;
    }

    @Override
    protected void beginResponse() {
        mEpc = null;
    }

    @Override
    protected void processLine(String header, String value) {
        if (header.equals("EP")) {
            passTransponder(true);
            mEpc = value;
            mRssi = null;
            mReadData = null;
            mAccessErrorCode = null;
            mBackscatterErrorCode = null;
        } else if (mEpc == null) {
            return;
        } else if (header.equals("RI")) {
            mRssi = Integer.valueOf(value);
        } else if (header.equals("RD")) {
            mReadData = HexEncoding.stringToBytes(value);
        } else if (header.equals("EA")) {
            mAccessErrorCode = TransponderAccessErrorCode.fromCode(value);
        } else if (header.equals("EB")) {
            mBackscatterErrorCode = TransponderBackscatterErrorCode.fromCode(value);
        }
    }

    @Override
    protected void endResponse() {
        passTransponder(false);
    }

    /** Hands the transponder read so far to the delegate. */
    private void passTransponder(boolean moreAvailable) {
        if (mEpc != null && mTransponderReceivedDelegate != null) {
            mTransponderReceivedDelegate.transponderReceived(new TransponderData(mEpc, mRssi, mReadData,
                    mAccessErrorCode, mBackscatterErrorCode), moreAvailable);
        }
        mEpc = null;
    }
}
