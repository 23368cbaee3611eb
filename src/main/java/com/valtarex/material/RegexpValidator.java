package com.valtarex.material;

import android.support.annotation.NonNull;

import java.util.regex.Pattern;

public class RegexpValidator extends METValidator {

    private Pattern pattern;

    /**
     * Validator which check if current string match a certain {@link Pattern}
     *
     * @param message      Message to display if the current string did not match the {@link Pattern}
     * @param pattern {@link Pattern} to test the string
     */
    public RegexpValidator(@NonNull String message, @NonNull String pattern) {
        super(message);

        // Compiled once here, so an invalid pattern throws PatternSyntaxException at construction
        // rather than on each validation.
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * Validator which check if current string match a certain {@link Pattern}
     *
     * @param message      Message to display if the current string did not match the {@link Pattern}
     * @param pattern {@link Pattern} to test the string
     */
    public RegexpValidator(@NonNull String message, @NonNull Pattern pattern) {
        super(message);

        this.pattern = pattern;
    }

    @Override
    public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
        // matches() requires the whole text to match, not just a part of it. Empty text goes
        // through the same test, and isEmpty is not used.
        return pattern.matcher(text).matches();
    }
}
