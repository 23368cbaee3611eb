package com.valtarex.material;

/**
 * Checks the text of a field; errorMessage is what the field shows when the check fails.
 */
public abstract class METValidator {

    protected String errorMessage;

    public METValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param text    the current text
     * @param isEmpty whether the text is empty
     * @return true when the text passes the check
     */
    public abstract boolean isValid(CharSequence text, boolean isEmpty);
}
