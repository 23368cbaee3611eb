package com.valtarex.models;

/**
 * How RFBlaster filters the tags it reads: NoMask reads every tag, SelectionMask only those that
 * match the reader's selection mask. The code is what RFBlaster keeps in its preferences.
 */
public enum MaskType {
    NoMask(0),
    SelectionMask(1);

    private final int code;

    MaskType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The mask type with this code; an unknown code gives NoMask.
     */
    public static MaskType valueOf(int code) {
        for (MaskType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return NoMask;
    }
}
