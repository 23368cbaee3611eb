/* Stand-in for the Highcharts Android API (not served): series options. Each data item is a map of point
 * values (x, y, color ...). */
package com.highsoft.highcharts.common.hichartsclasses;

import java.util.ArrayList;

/**
 * Setters here only store the value; in Highcharts each option setter also notifies observers so a
 * shown chart updates, while here a change shows only once the view redraws.
 */
public class HISeries {

    private Number lineWidth;
    private HIPoint point;
    private Boolean showInLegend;
    private String name;
    private ArrayList<?> data;
    private HIDataLabelsOptionsObject dataLabels;
    private Number turboThreshold;
    private Number cropThreshold;
    private Number borderWidth;
    private Number pointPadding;
    private Number groupZPadding;
    private Number pointWidth;

    public void setLineWidth(Number lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPoint(HIPoint point) {
        this.point = point;
    }

    public HIPoint getPoint() {
        return point;
    }

    public void setShowInLegend(Boolean showInLegend) {
        this.showInLegend = showInLegend;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(ArrayList<?> data) {
        this.data = data;
    }

    public ArrayList<?> getData() {
        return data;
    }

    public void setDataLabels(HIDataLabelsOptionsObject dataLabels) {
        this.dataLabels = dataLabels;
    }

    public HIDataLabelsOptionsObject getDataLabels() {
        return dataLabels;
    }

    public void setTurboThreshold(Number turboThreshold) {
        this.turboThreshold = turboThreshold;
    }

    public void setCropThreshold(Number cropThreshold) {
        this.cropThreshold = cropThreshold;
    }

    public void setBorderWidth(Number borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setPointPadding(Number pointPadding) {
        this.pointPadding = pointPadding;
    }

    public void setGroupZPadding(Number groupZPadding) {
        this.groupZPadding = groupZPadding;
    }

    /** Bar thickness in dp. */
    public void setPointWidth(Number pointWidth) {
        this.pointWidth = pointWidth;
    }

    public Number getPointWidth() {
        return pointWidth;
    }
}
