/*
 * Returns safety events with a status and message. Each event carries member, site, shift and
 * location details, coordinates, times, a category, a status and an event type code.
 */
package com.valtarex.sync;

import java.util.List;

public class SafetyData {
    public Integer status;
    public String message;
    public List<SafetyEvent> list;

    /**
     * This is a non-static inner class, so constructing one needs an enclosing SafetyData
     * instance.
     */
    public class SafetyEvent {
        public Double Lng;
        public String RespondedTime;
        public String LocationName;
        public String Title;
        public String SiteName;
        public String ShiftName;
        public String MemberId;
        public String MemberName;
        public Long RowId;
        public String Category;
        public String ActionDate;
        public Integer Status;
        public String RecordTime;
        public Integer EventType;
        public Double Lat;
    }

}
