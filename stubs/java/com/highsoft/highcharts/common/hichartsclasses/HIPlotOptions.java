/* Stand-in for the Highcharts Android API (not served): plot options; its series options apply to every series. */
package com.highsoft.highcharts.common.hichartsclasses;

public class HIPlotOptions {

    private HISeries series;

    public void setSeries(HISeries series) {
        this.series = series;
    }

    public HISeries getSeries() {
        return series;
    }
}
