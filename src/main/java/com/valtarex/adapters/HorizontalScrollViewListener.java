/*
 * Callback contract for scroll-position changes reported by an ObservableHorizontalScrollView.
 */
package com.valtarex.adapters;

public interface HorizontalScrollViewListener
{
    public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
