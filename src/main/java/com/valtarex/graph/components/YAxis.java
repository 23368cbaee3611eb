package com.valtarex.graph.components;

/**
 * A vertical value axis (left or right of the chart).
 */
public class YAxis extends AxisBase {

    private float spaceTop = 10f;

    /** Room left above the highest bar, in percent of the axis range. */
    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
