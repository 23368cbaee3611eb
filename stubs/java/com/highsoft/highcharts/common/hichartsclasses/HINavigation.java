/* Stand-in for the Highcharts Android API (not served): navigation option holder. */
package com.highsoft.highcharts.common.hichartsclasses;

public class HINavigation {

    private HIButtonOptions buttonOptions;

    public void setButtonOptions(HIButtonOptions buttonOptions) {
        this.buttonOptions = buttonOptions;
    }
}
