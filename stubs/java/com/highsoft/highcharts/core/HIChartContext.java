/* Stand-in for the Highcharts Android API (not served): the values of the point a function
 * was called for. */
package com.highsoft.highcharts.core;

import java.util.Map;

public class HIChartContext {

    private final Map<String, Object> properties;

    HIChartContext(Map<String, Object> properties) {
        this.properties = properties;
    }

    /** The named point value, or null. Numbers come back as Double, as from the JS bridge. */
    public Object getProperty(String name) {
        return properties.get(name);
    }
}
