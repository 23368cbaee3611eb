/* Stand-in for the Highcharts Android API (not served): a chart callback, either JS source
 * (kept, but not run by the stand-in view) or Java code given the listed point properties. */
package com.highsoft.highcharts.core;

import java.util.HashMap;
import java.util.Map;

public class HIFunction {

    /** Java code run with the context of the point. */
    public interface Handler {
        void call(HIChartContext context);
    }

    private final String jsFunction;
    private final Handler handler;
    private final String[] properties;

    public HIFunction(String jsFunction) {
        this.jsFunction = jsFunction;
        this.handler = null;
        this.properties = new String[0];
    }

    public HIFunction(Handler handler, String[] properties) {
        this.jsFunction = null;
        this.handler = handler;
        this.properties = properties;
    }

    /** Calls the handler with the listed values of a point; numbers are handed over as Double. */
    void call(Map<?, ?> point) {
        if (handler == null) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        for (String name : properties) {
            Object value = point.get(name);
            values.put(name, value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
        }
        handler.call(new HIChartContext(values));
    }
}
