package com.valtarex.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its text with the icon font from assets/fontawesome-webfont.ttf, so icon
 * strings such as the checked/unchecked marks render as glyphs.
 */
public class CustomLabel extends TextView {

    public CustomLabel(Context context) {
        super(context);
        init();
    }

    public CustomLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf"));
    }
}
