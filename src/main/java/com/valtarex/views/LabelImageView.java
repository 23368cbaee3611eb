/*
 * Draws the image as a plain ImageView does, then paints a filled band at the top-left corner
 * sized to the label text plus padding, and writes the text inside it. Both setters redraw the
 * view at once.
 */
package com.valtarex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with a short text label (for example "SOS") drawn over its top-left corner on a
 * coloured band.
 */
public class LabelImageView extends ImageView {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float labelPadding;
    private String labelText;

    public LabelImageView(Context context) {
        this(context, null);
    }

    public LabelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        labelPadding = 3 * getResources().getDisplayMetrics().density;
    }

    public void setLabelText(String text) {
        labelText = text;
        invalidate();
    }

    public void setLabelBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With null or empty text no band is drawn and only the image shows.
        if (labelText == null || labelText.length() == 0) return;
        float textHeight = textPaint.descent() - textPaint.ascent();
        // The band width is the text width plus padding on both sides, capped at the view width so
        // the band never runs past the right edge.
        float right = Math.min(getWidth(), textPaint.measureText(labelText) + 2 * labelPadding);
        canvas.drawRect(0, 0, right, textHeight + 2 * labelPadding, backgroundPaint);
        // Ascent is negative, so padding minus ascent puts the top of the tallest glyph exactly
        // one padding below the band's top edge.
        canvas.drawText(labelText, labelPadding, labelPadding - textPaint.ascent(), textPaint);
    }
}
