package com.valtarex.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Transparent full-window overlay that breaks a view into coloured particles which fly apart and
 * fade out. Get one with attach2Window and call explode with the view to remove; the overlay takes
 * itself off the window when its last explosion ends.
 */
public class ExplosionField extends View {

    private static final long DURATION = 1000;
    private static final int GRID = 15;

    private final List<Explosion> explosions = new ArrayList<Explosion>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();

    public ExplosionField(Context context) {
        super(context);
    }

    /**
     * Adds a new field over the activity's whole content area.
     */
    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        ExplosionField explosionField = new ExplosionField(activity);
        rootView.addView(explosionField, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return explosionField;
    }

    /**
     * Explodes a snapshot of view at its place on screen and hides the view. A view with no size
     * is only hidden.
     */
    public void explode(final View view) {
        Bitmap bitmap = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Utils.createBitmapFromView(view);
        }
        view.setVisibility(View.INVISIBLE);
        if (bitmap == null) {
            detachIfIdle();
            return;
        }

        int[] viewLocation = new int[2];
        int[] fieldLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        getLocationOnScreen(fieldLocation);
        Rect bound = new Rect(0, 0, view.getWidth(), view.getHeight());
        bound.offset(viewLocation[0] - fieldLocation[0], viewLocation[1] - fieldLocation[1]);

        final Explosion explosion = new Explosion(bitmap, bound);
        explosions.add(explosion);
        explosion.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                explosions.remove(explosion);
                invalidate();
                detachIfIdle();
            }
        });
        explosion.animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Explosion explosion : explosions) {
            explosion.draw(canvas);
        }
    }

    private void detachIfIdle() {
        if (explosions.isEmpty() && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** One exploding snapshot: a grid of particles coloured from the bitmap. */
    private class Explosion {
        final ValueAnimator animator;
        final float[] startX, startY, velocityX, velocityY, radius;
        final int[] color;
        float progress = 0f;

        Explosion(Bitmap bitmap, Rect bound) {
            int count = GRID * GRID;
            startX = new float[count];
            startY = new float[count];
            velocityX = new float[count];
            velocityY = new float[count];
            radius = new float[count];
            color = new int[count];

            float cellW = bound.width() / (float) GRID;
            float cellH = bound.height() / (float) GRID;
            float spread = Math.max(bound.width(), bound.height());
            for (int row = 0; row < GRID; row++) {
                for (int col = 0; col < GRID; col++) {
                    int i = row * GRID + col;
                    int px = Math.min(bitmap.getWidth() - 1, (int) ((col + 0.5f) * bitmap.getWidth() / GRID));
                    int py = Math.min(bitmap.getHeight() - 1, (int) ((row + 0.5f) * bitmap.getHeight() / GRID));
                    color[i] = bitmap.getPixel(px, py);
                    startX[i] = bound.left + (col + 0.5f) * cellW;
                    startY[i] = bound.top + (row + 0.5f) * cellH;
                    // Particles move away from the centre, with some random scatter.
                    float dx = startX[i] - bound.exactCenterX();
                    float dy = startY[i] - bound.exactCenterY();
                    velocityX[i] = dx + (random.nextFloat() - 0.5f) * spread * 0.5f;
                    velocityY[i] = dy + (random.nextFloat() - 0.5f) * spread * 0.5f;
                    radius[i] = Math.max(2f, Math.min(cellW, cellH) / 2f);
                }
            }

            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(DURATION);
            animator.setInterpolator(new AccelerateInterpolator(0.6f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }

        void draw(Canvas canvas) {
            int alpha = (int) (255 * (1f - progress));
            for (int i = 0; i < color.length; i++) {
                paint.setColor(color[i]);
                paint.setAlpha(Math.min(alpha, android.graphics.Color.alpha(color[i])));
                canvas.drawCircle(startX[i] + velocityX[i] * progress,
                        startY[i] + velocityY[i] * progress,
                        radius[i] * (1f - progress * 0.7f), paint);
            }
        }
    }
}
