/* Stand-in for the Highcharts Android API (not served): x-axis options. */
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.common.HIColor;

public class HIXAxis {

    private String type;
    private Number gridLineWidth;
    private HIColor lineColor;
    private HIColor tickColor;
    private Number minRange;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setGridLineWidth(Number gridLineWidth) {
        this.gridLineWidth = gridLineWidth;
    }

    public Number getGridLineWidth() {
        return gridLineWidth;
    }

    public void setLineColor(HIColor lineColor) {
        this.lineColor = lineColor;
    }

    public HIColor getLineColor() {
        return lineColor;
    }

    public void setTickColor(HIColor tickColor) {
        this.tickColor = tickColor;
    }

    public HIColor getTickColor() {
        return tickColor;
    }

    /** The smallest span the axis shows, in axis units (ms for a datetime axis). */
    public void setMinRange(Number minRange) {
        this.minRange = minRange;
    }

    public Number getMinRange() {
        return minRange;
    }
}
