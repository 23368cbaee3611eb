/*
 * Stand-in for the ATID SDK's SelectMaskParam (not served): one selection mask, matched against a
 * tag memory bank from a bit offset.
 */
package com.atid.lib.rfid.params;

import com.atid.lib.rfid.type.MaskActionType;
import com.atid.lib.rfid.type.MaskTargetType;
import com.atid.lib.rfid.type.MemoryBank;

public class SelectMaskParam {

    private final MaskTargetType mTarget;
    private final MaskActionType mAction;
    private final MemoryBank mBank;
    private final int mOffset;
    private final String mMask;

    /**
     * @param target the flag the mask acts on
     * @param action what it does to matching and other tags
     * @param bank   the memory bank matched
     * @param offset bit offset into the bank (in EPC memory 32 is the first EPC bit)
     * @param mask   the mask as hex; its length gives the number of bits compared
     */
    public SelectMaskParam(MaskTargetType target, MaskActionType action, MemoryBank bank, int offset, String mask) {
        mTarget = target;
        mAction = action;
        mBank = bank;
        mOffset = offset;
        mMask = mask;
    }

    public MaskTargetType getTarget() {
        return mTarget;
    }

    public MaskActionType getAction() {
        return mAction;
    }

    public MemoryBank getBank() {
        return mBank;
    }

    public int getOffset() {
        return mOffset;
    }

    public String getMask() {
        return mMask;
    }
}
