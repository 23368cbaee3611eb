/* Stand-in for the Highcharts Android API (not served): y-axis options. */
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.common.HIColor;

import java.util.ArrayList;

/**
 * As with the other option holders here, setters only store the value and notify no observer,
 * unlike Highcharts.
 */
public class HIYAxis {

    private Object minorTickInterval;
    private HIColor lineColor;
    private Number lineWidth;
    private Number tickWidth;
    private HIColor tickColor;
    private ArrayList<String> categories;
    private HITitle title;
    private Boolean opposite;
    private Boolean reversed;

    public void setMinorTickInterval(Object minorTickInterval) {
        this.minorTickInterval = minorTickInterval;
    }

    public void setLineColor(HIColor lineColor) {
        this.lineColor = lineColor;
    }

    public HIColor getLineColor() {
        return lineColor;
    }

    public void setLineWidth(Number lineWidth) {
        this.lineWidth = lineWidth;
    }

    public Number getLineWidth() {
        return lineWidth;
    }

    public void setTickWidth(Number tickWidth) {
        this.tickWidth = tickWidth;
    }

    public Number getTickWidth() {
        return tickWidth;
    }

    public void setTickColor(HIColor tickColor) {
        this.tickColor = tickColor;
    }

    public HIColor getTickColor() {
        return tickColor;
    }

    /** Row labels; a point's y is the index of its row. Labels may hold simple HTML. */
    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public void setTitle(HITitle title) {
        this.title = title;
    }

    public HITitle getTitle() {
        return title;
    }

    public void setOpposite(Boolean opposite) {
        this.opposite = opposite;
    }

    /** Reversed puts row 0 at the top. */
    public void setReversed(Boolean reversed) {
        this.reversed = reversed;
    }

    public Boolean getReversed() {
        return reversed;
    }
}
