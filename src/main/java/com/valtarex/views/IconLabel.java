package com.valtarex.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Tappable icon (for example the refresh icon): a TextView drawn with the icon font from
 * assets/fontawesome-webfont.ttf.
 */
public class IconLabel extends TextView {

    public IconLabel(Context context) {
        super(context);
        init();
    }

    public IconLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf"));
    }
}
