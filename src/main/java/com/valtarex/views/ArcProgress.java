package com.valtarex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Gauge drawn as a 270 degree arc that opens at the bottom. The coloured part of the arc is
 * progress / max, and the bottom text is written in the opening.
 */
public class ArcProgress extends View {

    private static final float ARC_ANGLE = 270f;
    private static final int FINISHED_COLOR = 0xFF2196F3;
    private static final int UNFINISHED_COLOR = 0xFFE0E0E0;
    private static final int TEXT_COLOR = 0xFF616161;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int max = 100;
    private int progress = 0;
    private String bottomText;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(6 * density);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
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

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(100 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float d = Math.min(w, h) - stroke;
        if (d <= 0) return;
        float left = getPaddingLeft() + (w - d) / 2f;
        float top = getPaddingTop() + (h - d) / 2f;
        arcRect.set(left, top, left + d, top + d);

        // The arc starts at the lower left (135 degrees) and runs clockwise to the lower right.
        float start = 90f + (360f - ARC_ANGLE) / 2f;
        arcPaint.setColor(UNFINISHED_COLOR);
        canvas.drawArc(arcRect, start, ARC_ANGLE, false, arcPaint);
        if (progress > 0) {
            arcPaint.setColor(FINISHED_COLOR);
            canvas.drawArc(arcRect, start, ARC_ANGLE * progress / max, false, arcPaint);
        }

        if (bottomText != null && bottomText.length() > 0) {
            // Baseline placed in the opening of the arc, just above its lower edge.
            float baseline = arcRect.bottom - textPaint.descent();
            canvas.drawText(bottomText, arcRect.centerX(), baseline, textPaint);
        }
    }
}
