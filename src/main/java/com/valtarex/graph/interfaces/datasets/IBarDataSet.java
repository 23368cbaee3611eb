package com.valtarex.graph.interfaces.datasets;

import com.valtarex.graph.data.BarEntry;
import com.valtarex.graph.formatter.IValueFormatter;

/**
 * A named list of bars with its colours, as read by BarData and BarChart.
 */
public interface IBarDataSet {

    String getLabel();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();

    int getValueTextColor();

    /** Value text size in dp. */
    float getValueTextSize();

    /** The value formatter, or null for the chart's default. */
    IValueFormatter getValueFormatter();
}
