/* Stand-in for the Highcharts Android API (not served): a colour given by a CSS name or #rrggbb. */
package com.highsoft.highcharts.common;

public class HIColor {

    private final String name;

    private HIColor(String name) {
        this.name = name;
    }

    public static HIColor initWithName(String name) {
        return new HIColor(name);
    }

    public String getName() {
        return name;
    }
}
