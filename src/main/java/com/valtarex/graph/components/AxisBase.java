package com.valtarex.graph.components;

import android.graphics.Color;

import com.valtarex.graph.formatter.IAxisValueFormatter;

/**
 * Settings shared by the x- and y-axis: labels, grid lines and a fixed range.
 */
public abstract class AxisBase {

    private boolean enabled = true;
    private int textColor = Color.DKGRAY;
    private float textSize = 10f;
    private boolean drawGridLines = true;
    private float granularity;
    private IAxisValueFormatter valueFormatter;
    private Float axisMinimum;
    private Float axisMaximum;

    /** A disabled axis draws neither line nor labels. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Label text size in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setDrawGridLines(boolean draw) {
        this.drawGridLines = draw;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** The smallest step between two labels (0 = no limit). */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** The label formatter, or null for plain numbers. */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** Fixes the start of the axis instead of taking it from the data. */
    public void setAxisMinValue(float min) {
        this.axisMinimum = min;
    }

    /** The fixed start of the axis, or null. */
    public Float getAxisMinValue() {
        return axisMinimum;
    }

    /** Fixes the end of the axis instead of taking it from the data. */
    public void setAxisMaxValue(float max) {
        this.axisMaximum = max;
    }

    /** The fixed end of the axis, or null. */
    public Float getAxisMaxValue() {
        return axisMaximum;
    }
}
