/* Stand-in for the Highcharts Android API (not served): title option holder. */
package com.highsoft.highcharts.common.hichartsclasses;

public class HITitle {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
