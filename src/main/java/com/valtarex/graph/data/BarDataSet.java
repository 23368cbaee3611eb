/*
 * Holds one data set's bars and drawing settings behind IBarDataSet, which BarData and the chart
 * read. The entry list is kept by reference rather than copied, so edits to the caller's list show
 * here at once, while BarData's bounds catch up only after notifyDataChanged().
 */
package com.valtarex.graph.data;

import android.graphics.Color;

import com.valtarex.graph.formatter.IValueFormatter;
import com.valtarex.graph.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of bars drawn in one colour; the label is shown in the legend.
 */
public class BarDataSet implements IBarDataSet {

    private List<BarEntry> values;
    /**
     * Fixed at construction and stored unchecked, so it may be null.
     */
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    /**
     * Null by default, which under IBarDataSet means the chart's default formatter.
     */
    private IValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> values, String label) {
        // A null list becomes an empty one, so getEntryCount() returns 0 and BarData's loops skip
        // this set instead of failing.
        this.values = values == null ? new ArrayList<BarEntry>() : values;
        this.label = label;
    }

    /** Replaces the bars; call BarData.notifyDataChanged() afterwards. */
    public void setValues(List<BarEntry> values) {
        this.values = values == null ? new ArrayList<BarEntry>() : values;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    /** Value text size in dp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        // An index outside 0 to getEntryCount() - 1 throws, so callers loop within the count.
        return values.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
