package com.valtarex.adapters;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slide animations for switching between panels. Each helper starts the animation on
 * the view at once; visibility is left to the caller.
 */
public class SlideAnimationUtil {

    /** Slides the view in from the left edge of its parent. */
    public static void slideInFromLeft(Context context, View view) {
        runSlide(context, view, -1f, 0f);
    }

    /** Slides the view in from the right edge of its parent. */
    public static void slideInFromRight(Context context, View view) {
        runSlide(context, view, 1f, 0f);
    }

    /** Slides the view out past the left edge of its parent. */
    public static void slideOutToLeft(Context context, View view) {
        runSlide(context, view, 0f, -1f);
    }

    /** Slides the view out past the right edge of its parent. */
    public static void slideOutToRight(Context context, View view) {
        runSlide(context, view, 0f, 1f);
    }

    /**
     * fromX and toX are fractions of the parent's width.
     */
    private static void runSlide(Context context, View view, float fromX, float toX) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animation.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(animation);
    }
}
