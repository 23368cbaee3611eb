/* Stand-in for the Highcharts Android API (not served): tooltip option holder (the stand-in view shows no tooltips). */
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.core.HIFunction;

public class HITooltip {

    private HIFunction formatter;
    private Boolean shared;
    private Boolean split;
    private Boolean useHTML;

    public void setFormatter(HIFunction formatter) {
        this.formatter = formatter;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public void setSplit(Boolean split) {
        this.split = split;
    }

    public void setUseHTML(Boolean useHTML) {
        this.useHTML = useHTML;
    }
}
