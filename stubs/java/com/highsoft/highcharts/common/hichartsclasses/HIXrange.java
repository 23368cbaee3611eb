/* Stand-in for the Highcharts Android API (not served): an xrange series, whose points are bars from x to x2
 * on row y. */
package com.highsoft.highcharts.common.hichartsclasses;

public class HIXrange extends HISeries {

    private Number borderRadius;

    public void setBorderRadius(Number borderRadius) {
        this.borderRadius = borderRadius;
    }

    public Number getBorderRadius() {
        return borderRadius;
    }
}
