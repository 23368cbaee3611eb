package com.valtarex.graph.data;

/**
 * One bar: drawn centred on x, from 0 to y.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
