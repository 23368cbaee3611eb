/* Stand-in for the Highcharts Android API (not served): chart-level option holder. */
package com.highsoft.highcharts.common.hichartsclasses;

public class HIChart {

    private Boolean showAxes;

    public void setShowAxes(Boolean showAxes) {
        this.showAxes = showAxes;
    }

    public Boolean getShowAxes() {
        return showAxes;
    }
}
