package com.valtarex.graph.formatter;

import com.valtarex.graph.data.Entry;
import com.valtarex.graph.utils.ViewPortHandler;

/**
 * Turns a bar's value into the text drawn at the bar.
 */
public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
