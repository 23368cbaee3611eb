/* Stand-in for the Highcharts Android API (not served): point option holder. */
package com.highsoft.highcharts.common.hichartsclasses;

public class HIPoint {

    private HIEvents events;

    public void setEvents(HIEvents events) {
        this.events = events;
    }

    public HIEvents getEvents() {
        return events;
    }
}
