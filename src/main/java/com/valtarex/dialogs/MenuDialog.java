package com.valtarex.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen popup that shows a layout on a coloured panel, just below an anchor view (above
 * it when there is no room below), over an outside area of its own colour. The setters return
 * the dialog so they can be chained and ended with show(). Show and dismiss can each play a
 * translation and an alpha animation of the panel; with a dismiss animation set, dismiss()
 * closes the window when the animation ends.
 */
public class MenuDialog extends Dialog {

    private View layout;
    private View anchor;
    private int backgroundColor = Color.WHITE;
    private int outsideColor = Color.TRANSPARENT;
    private int gravity = Gravity.CENTER;
    private boolean touchOutsideDismiss;
    private boolean matchParent;
    private int marginLeft;
    private int marginRight;
    private Animator showTranslation;
    private Animator showAlpha;
    private Animator dismissTranslation;
    private Animator dismissAlpha;

    private FrameLayout panel;
    private boolean dismissing;

    public MenuDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public MenuDialog setLayout(View layout) {
        this.layout = layout;
        return this;
    }

    public MenuDialog setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    /**
     * The panel is placed under this view.
     */
    public MenuDialog setLocationByAttachedView(View view) {
        anchor = view;
        return this;
    }

    /**
     * Horizontal placement of the panel (Gravity constants), used when it does not fill the
     * width. Without an anchor view the vertical part is used too.
     */
    public MenuDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * Show translation: direction 0 moves along y, any other value along x, through the given
     * offsets in pixels, e.g. (0, 1000, -600f, 100f, -50f, 50f, 0f) drops in from above and
     * bounces.
     */
    public MenuDialog setAnimationTranslationShow(int direction, int duration, float... values) {
        showTranslation = translation(direction, duration, values);
        return this;
    }

    public MenuDialog setAnimationAlphaShow(int duration, float from, float to) {
        showAlpha = alpha(duration, from, to);
        return this;
    }

    /**
     * Dismiss translation, same arguments as the show one, e.g. (0, 500, -50f, 800f).
     */
    public MenuDialog setAnimationTranslationDismiss(int direction, int duration, float... values) {
        dismissTranslation = translation(direction, duration, values);
        return this;
    }

    public MenuDialog setAnimationAlphaDismiss(int duration, float from, float to) {
        dismissAlpha = alpha(duration, from, to);
        return this;
    }

    /**
     * When true, a touch on the outside area closes the dialog.
     */
    public MenuDialog setTouchOutsideDismiss(boolean dismiss) {
        touchOutsideDismiss = dismiss;
        return this;
    }

    /**
     * When true the panel fills the width, less the side margins.
     */
    public MenuDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        return this;
    }

    /**
     * Side margins of the panel in dp.
     */
    public MenuDialog setMarginLeftAndRight(int left, int right) {
        marginLeft = left;
        marginRight = right;
        return this;
    }

    public MenuDialog setOutsideColor(int color) {
        outsideColor = color;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (anchor != null) placeByAnchor(this);
            }
        };
        root.setBackgroundColor(outsideColor);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchOutsideDismiss) dismiss();
            }
        });

        panel = new FrameLayout(getContext());
        panel.setBackgroundColor(backgroundColor);
        // Touches on the panel must not reach the outside area.
        panel.setClickable(true);
        if (layout != null) {
            if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
            panel.addView(layout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        float density = getContext().getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.round(marginLeft * density);
        lp.rightMargin = Math.round(marginRight * density);
        lp.gravity = anchor == null ? gravity
                : Gravity.TOP | (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        root.addView(panel, lp);

        setContentView(root);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Moves the panel so that it starts at the anchor's bottom edge, or ends at the anchor's top
     * edge when it does not fit below.
     */
    private void placeByAnchor(View root) {
        int[] rootPos = new int[2];
        int[] anchorPos = new int[2];
        root.getLocationOnScreen(rootPos);
        anchor.getLocationOnScreen(anchorPos);
        int top = anchorPos[1] - rootPos[1] + anchor.getHeight();
        if (top + panel.getHeight() > root.getHeight()) {
            top = anchorPos[1] - rootPos[1] - panel.getHeight();
        }
        panel.offsetTopAndBottom(Math.max(0, top) - panel.getTop());
    }

    @Override
    public void show() {
        super.show();
        dismissing = false;
        panel.setAlpha(1f);
        panel.setTranslationX(0f);
        panel.setTranslationY(0f);
        play(showTranslation, showAlpha, null);
    }

    @Override
    public void dismiss() {
        if (dismissing || !isShowing()) return;
        if (dismissTranslation == null && dismissAlpha == null) {
            super.dismiss();
            return;
        }
        dismissing = true;
        play(dismissTranslation, dismissAlpha, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The activity may have closed the window meanwhile.
                if (isShowing() && getWindow().getDecorView().isAttachedToWindow()) {
                    MenuDialog.super.dismiss();
                }
                dismissing = false;
            }
        });
    }

    private void play(Animator translation, Animator alpha, Animator.AnimatorListener listener) {
        List<Animator> animators = new ArrayList<>();
        if (translation != null) animators.add(translation.clone());
        if (alpha != null) animators.add(alpha.clone());
        if (animators.isEmpty()) return;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setTarget(panel);
        if (listener != null) set.addListener(listener);
        set.start();
    }

    private static Animator translation(int direction, int duration, float... values) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setPropertyName(direction == 0 ? "translationY" : "translationX");
        animator.setFloatValues(values);
        animator.setDuration(duration);
        return animator;
    }

    private static Animator alpha(int duration, float from, float to) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setPropertyName("alpha");
        animator.setFloatValues(from, to);
        animator.setDuration(duration);
        return animator;
    }
}
