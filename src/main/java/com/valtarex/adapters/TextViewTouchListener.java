package com.valtarex.adapters;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pressed-state feedback for tappable labels: the view is dimmed while a finger is down on it.
 * onTouch always returns false, so the view's own click listener still fires.
 */
public class TextViewTouchListener implements View.OnTouchListener {

    private static final float PRESSED_ALPHA = 0.5f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
            default:
                break;
        }
        return false;
    }
}
