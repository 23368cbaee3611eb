package com.valtarex.graph.utils;

import android.graphics.RectF;

/**
 * The area of the chart view in which the bars are drawn (inside the axis labels and legend).
 */
public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    /** The content area in view pixels; the chart updates it on every draw. */
    public RectF getContentRect() {
        return contentRect;
    }
}
