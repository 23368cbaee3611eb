/* Stand-in for the Highcharts Android API (not served): the options of one chart. */
package com.highsoft.highcharts.common.hichartsclasses;

import java.util.ArrayList;

public class HIOptions {

    /**
     * The chart options are built here with no setter, so getChart never gives null in this stub,
     * unlike Highcharts, where it stays null until setChart.
     */
    private final HIChart chart = new HIChart();
    private HITitle title;
    private HIExporting exporting;
    private ArrayList<HIXAxis> xAxis;
    private ArrayList<HIYAxis> yAxis;
    private HILegend legend;
    private HIPlotOptions plotOptions;
    private ArrayList<HISeries> series;
    private HINavigation navigation;
    private HITooltip tooltip;

    public HIChart getChart() {
        return chart;
    }

    public void setTitle(HITitle title) {
        this.title = title;
    }

    public HITitle getTitle() {
        return title;
    }

    public void setExporting(HIExporting exporting) {
        this.exporting = exporting;
    }

    public void setXAxis(ArrayList<HIXAxis> xAxis) {
        this.xAxis = xAxis;
    }

    public ArrayList<HIXAxis> getXAxis() {
        return xAxis;
    }

    public void setYAxis(ArrayList<HIYAxis> yAxis) {
        this.yAxis = yAxis;
    }

    public ArrayList<HIYAxis> getYAxis() {
        return yAxis;
    }

    public void setLegend(HILegend legend) {
        this.legend = legend;
    }

    public void setPlotOptions(HIPlotOptions plotOptions) {
        this.plotOptions = plotOptions;
    }

    public HIPlotOptions getPlotOptions() {
        return plotOptions;
    }

    public void setSeries(ArrayList<HISeries> series) {
        this.series = series;
    }

    public ArrayList<HISeries> getSeries() {
        return series;
    }

    public void setNavigation(HINavigation navigation) {
        this.navigation = navigation;
    }

    public void setTooltip(HITooltip tooltip) {
        this.tooltip = tooltip;
    }
}
