/*
 * Draws a round gauge whose needle angle, band colours and printed number all come from a single
 * clamped speed value. setSpeedAt stores the value and asks for a redraw, and onDraw rebuilds the
 * square drawing area from the current size and padding on every pass. Each band colour and needle
 * angle is a fraction of the same sweep starting at START_ANGLE, so the dial and the needle always
 * line up.
 */
package com.valtarex.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speedometer-style gauge from 0 to 100. A 270 degree scale in three bands (green to 60, yellow
 * to 87, red above) carries a needle at the current value, which is also printed under the
 * centre.
 */
public class SpeedView extends View {

    private static final float MIN_SPEED = 0f;
    private static final float MAX_SPEED = 100f;
    private static final float START_ANGLE = 135f;
    /**
     * Canvas angles grow clockwise from the positive x axis, so the scale runs from lower left
     * (135) over the top to lower right (405, which is 45).
     */
    private static final float SWEEP_ANGLE = 270f;

    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float speed = MIN_SPEED;

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        bandPaint.setStyle(Paint.Style.STROKE);
        bandPaint.setStrokeWidth(10 * density);
        needlePaint.setColor(0xFFE53935);
        needlePaint.setStrokeWidth(3 * density);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFF424242);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Moves the needle straight to the value, clamped to 0..100.
     */
    public void setSpeedAt(float speed) {
        // For example 120 becomes 100 and -5 becomes 0; invalidate makes onDraw run again with the
        // new value.
        this.speed = Math.max(MIN_SPEED, Math.min(speed, MAX_SPEED));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default is a 150 dp square, and resolveSize gives way to an exact size or an upper
        // bound set by the parent.
        int size = Math.round(150 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = bandPaint.getStrokeWidth();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The arc stroke is centred on the rectangle edge, so taking one stroke width off the
        // diameter keeps half a stroke of room on each side inside the padding.
        float d = Math.min(w, h) - stroke;
        // With too little space there is nothing to draw, and the method returns before any
        // geometry is set.
        if (d <= 0) return;
        float left = getPaddingLeft() + (w - d) / 2f;
        float top = getPaddingTop() + (h - d) / 2f;
        rect.set(left, top, left + d, top + d);

        drawBand(canvas, 0f, 0.6f, 0xFF00E676);
        drawBand(canvas, 0.6f, 0.87f, 0xFFFFEB3B);
        drawBand(canvas, 0.87f, 1f, 0xFFF44336);

        float cx = rect.centerX();
        float cy = rect.centerY();
        // For example, speed 50 gives 135 + 135 = 270 degrees, which points straight up, and speed
        // 0 points to the lower left.
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED));
        // The needle stops one stroke width short of the arc's centre line, so its tip does not
        // reach the coloured band.
        float length = d / 2f - stroke;
        canvas.drawLine(cx, cy, cx + (float) (Math.cos(angle) * length),
                cy + (float) (Math.sin(angle) * length), needlePaint);
        canvas.drawCircle(cx, cy, needlePaint.getStrokeWidth() * 2, needlePaint);

        // The baseline is lifted by the descent so the digits end at the bottom of the dial
        // rectangle.
        canvas.drawText(String.valueOf(Math.round(speed)), cx, rect.bottom - textPaint.descent(), textPaint);
    }

    private void drawBand(Canvas canvas, float from, float to, int color) {
        bandPaint.setColor(color);
        canvas.drawArc(rect, START_ANGLE + SWEEP_ANGLE * from, SWEEP_ANGLE * (to - from), false, bandPaint);
    }
}
