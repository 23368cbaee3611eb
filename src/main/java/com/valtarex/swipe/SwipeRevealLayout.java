package com.valtarex.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * List row made of two stacked children: the first is the secondary (actions) view, the second
 * the main view drawn over it. Dragging the main view sideways, or open(), slides it away to
 * uncover the secondary view; close() slides it back. The secondary view is placed with its
 * layout_gravity: at the right edge (the default for a full-width view) the main view moves
 * left, otherwise it moves right.
 */
public class SwipeRevealLayout extends FrameLayout {

    /**
     * Told when the layout becomes open or closed, by the user or by code.
     */
    interface OnStateChangeListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private final ViewDragHelper dragHelper;
    private boolean opened;
    /** Current horizontal shift of the main view from its closed position. */
    private int offset;
    private int closedLeft;
    private OnStateChangeListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animate) {
        moveTo(true, animate);
    }

    public void close(boolean animate) {
        moveTo(false, animate);
    }

    void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    private View secondaryView() {
        return getChildAt(0);
    }

    /** Offset of the main view when open: negative when the actions sit at the right edge. */
    private int openOffset() {
        if (getChildCount() < 2) return 0;
        View secondary = secondaryView();
        int closedRight = closedLeft + mainView().getWidth();
        return secondary.getRight() >= closedRight ? -secondary.getWidth() : secondary.getWidth();
    }

    private void moveTo(boolean open, boolean animate) {
        setOpened(open);
        if (getChildCount() < 2 || getWidth() == 0) {
            // Not laid out yet: onLayout places the main view from the state.
            return;
        }
        int target = closedLeft + (open ? openOffset() : 0);
        View main = mainView();
        if (animate) {
            if (dragHelper.smoothSlideViewTo(main, target, main.getTop())) {
                startSettling();
            }
        } else {
            dragHelper.abort();
            main.offsetLeftAndRight(target - main.getLeft());
            offset = target - closedLeft;
            invalidate();
        }
    }

    private void setOpened(boolean open) {
        if (opened == open) return;
        opened = open;
        if (stateListener != null) stateListener.onStateChanged(this, open);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) return;
        View main = mainView();
        closedLeft = main.getLeft();
        // A layout pass puts the main view back in its closed place; keep it where it was, or
        // where the state says when nothing is moving it.
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            offset = opened ? openOffset() : 0;
        }
        main.offsetLeftAndRight(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) return false;
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() < 2) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }

    /** Moves the main view one frame further while it slides to its open or closed place. */
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SwipeRevealLayout.this, this);
            }
        }
    };

    private void startSettling() {
        removeCallbacks(settleStep);
        ViewCompat.postOnAnimation(this, settleStep);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return getChildCount() >= 2 && child == mainView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return secondaryView().getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int open = closedLeft + openOffset();
            return Math.max(Math.min(open, closedLeft), Math.min(left, Math.max(open, closedLeft)));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            offset = left - closedLeft;
            // Once the row moves sideways, keep the list from taking over the gesture.
            if (dx != 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int openOffset = openOffset();
            boolean open;
            // A quick fling decides by its direction, otherwise the half-way point decides.
            if (Math.abs(xvel) > dragHelper.getMinVelocity()) {
                open = Math.signum(xvel) == Math.signum(openOffset);
            } else {
                open = Math.abs(offset) > Math.abs(openOffset) / 2;
            }
            setOpened(open);
            dragHelper.settleCapturedViewAt(closedLeft + (open ? openOffset : 0), releasedChild.getTop());
            startSettling();
        }
    }
}
