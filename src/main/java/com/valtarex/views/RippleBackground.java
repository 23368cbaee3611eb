/*
 * Draws a ring animation behind the layout's children while a ValueAnimator is held.
 * startRippleAnimation creates an endless linear animator from 0 to 1 every three seconds. Its
 * updates store the phase and invalidate the view, and dispatchDraw reads that phase to paint the
 * rings before the children draw over them. A non-null animator is the running flag: stopping and
 * detaching from the window both cancel and drop it, so drawing goes back to children only.
 */
package com.valtarex.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that, while its animation runs, draws rings growing from its centre and fading
 * out behind its children (the "listening" effect around the microphone button).
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLE_COUNT = 4;
    private static final long DURATION_MS = 3000;
    /**
     * No alpha byte here: dispatchDraw ORs a per-ring alpha into the top eight bits.
     */
    private static final int RIPPLE_COLOR = 0x0099CC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startRippleAnimation() {
        // A second start while running is ignored rather than stacking animators.
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator == null) return;
        animator.cancel();
        animator = null;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // An endless animator would otherwise keep running after the dialog is gone.
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (animator != null) {
            float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
            // With phase 0.6 the four rings sit at 0.6, 0.85, 0.1 and 0.35 of the maximum radius.
            for (int i = 0; i < RIPPLE_COUNT; i++) {
                // Each ring is a quarter cycle behind the previous one.
                float p = (phase + (float) i / RIPPLE_COUNT) % 1f;
                // Alpha falls linearly from 160 at the centre to 0 at full size; at p = 0.5 it is
                // 80.
                paint.setColor(RIPPLE_COLOR | ((int) ((1f - p) * 160) << 24));
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * p, paint);
            }
        }
        super.dispatchDraw(canvas);
    }
}
