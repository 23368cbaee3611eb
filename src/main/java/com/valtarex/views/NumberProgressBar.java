/*
 * Measures one text line tall and draws three pieces left to right along the vertical centre: a
 * thicker reached line, the percentage text, then a thin unreached line filling the rest. The
 * setters keep max at 1 or more and progress within 0..max, so onDraw can divide by max.
 */
package com.valtarex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal progress bar with the percentage (progress / max) written right after the
 * filled part; the rest of the line is drawn in a light colour.
 */
public class NumberProgressBar extends View {

    private static final int REACHED_COLOR = 0xFF3498DB;
    private static final int UNREACHED_COLOR = 0xFFCCCCCC;

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Space on each side of the percentage text, 3 dp in pixels.
     */
    private final float textGap;
    private int max = 100;
    private int progress = 0;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        reachedPaint.setColor(REACHED_COLOR);
        reachedPaint.setStrokeWidth(2 * density);
        unreachedPaint.setColor(UNREACHED_COLOR);
        unreachedPaint.setStrokeWidth(1 * density);
        textPaint.setColor(REACHED_COLOR);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        textGap = 3 * density;
    }

    /**
     * A maximum below 1 is ignored. The progress is clamped to the new maximum.
     */
    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            setProgress(progress);
        }
    }

    /**
     * Clamped to 0..max.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = Math.round(100 * getResources().getDisplayMetrics().density);
        // The text is the tallest piece, so one line of it plus vertical padding sets the height.
        int height = Math.round(textPaint.descent() - textPaint.ascent())
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division truncates; progress 2 of max 3 gives 200 / 3 = 66%.
        String text = (progress * 100 / max) + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // The filled part gets the room left after the text and its gaps.
        float barWidth = Math.max(0, right - left - textWidth - 2 * textGap);
        float reachedEnd = left + barWidth * progress / max;
        if (reachedEnd > left) {
            canvas.drawLine(left, centerY, reachedEnd, centerY, reachedPaint);
        }

        // With nothing reached the text starts at the left edge instead of after a gap.
        float textStart = reachedEnd + (reachedEnd > left ? textGap : 0);
        // Ascent is negative, so this shifts the baseline to put the middle of the text box on
        // centerY.
        float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, textStart, baseline, textPaint);

        float unreachedStart = textStart + textWidth + textGap;
        // Near 100% the unreached line would start at or past the right edge, so it is skipped.
        if (unreachedStart < right) {
            canvas.drawLine(unreachedStart, centerY, right, centerY, unreachedPaint);
        }
    }
}
