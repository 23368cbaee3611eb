/*
 * Groups ten KPI results, each a wrapper holding an Integer status and a data payload, with one
 * field per wrapper at the end. GetKPIAvailableResources and GetKPISubcontractors carry a List of
 * Response rows, and the other eight carry a single Response. Every nested class is non-static, so
 * in Java an inner Response needs a wrapper instance, which in turn needs a KPIResponse.
 */
package com.valtarex.sync;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class KPIResponse {

    // This Response gives completion as a Double percentage alongside remaining and total day
    // counts.
    public class GetKPISiteCompletion {
        public Integer status;

        public class Response {
            public Double PercentOfCompletion;
            public Long RemaningDays;
            public Long TotalDays;
            public Long RowId;
        }

        public Response data;
    }

    // Pairs planned and actual hours and costs, with site totals, yesterday's figures and man-day
    // equivalents.
    public class GetKPILaborHoursLaborCost {
        public Integer status;

        public class Response {
            public Double PlannedHours;
            public Double ActualHours;
            public Double PlannedCost;
            public Double ActualCost;
            public Double SiteActualHours;
            public Double SiteActualCosts;
            public Double YesterdayActualHours;
            public Double YesterdayActualCosts;
            public Double PlannedHoursManDays;
            public Double ActualHoursManDays;
            public Double YesterdayActualHoursManDays;
        }

        public Response data;
    }

    // The counts are boxed Longs, so an absent count stays null, and unboxing it into a long
    // throws NullPointerException.
    public class GetKPIAttendance {
        public Integer status;

        public class Response {
            public Long Present;
            public Long Direct;
            public Long Indirect;
            public Long LateArrival;
            public Long EarlyDeparture;
            public Long YesterdayEarlyDeparture;
            public Long Absent;
        }

        public Response data;
    }

    // Headcounts by workforce state: direct, present, allocated, idle and subcontractor.
    public class GetKPIWorkforceStatus {
        public Integer status;

        public class Response {
            public Long Direct;
            public Long Present;
            public Long Allocated;
            public Long Idle;
            public Long SubContractor;
        }

        public Response data;
    }

    // In-process, active-now and delayed counts at three levels (project, production and task);
    // the allocation figures are a Double percent and a Long total.
    public class GetKPIProjectStatus {
        public Integer status;

        public class Response {
            public Long InProccessProject;
            public Long ProjectWorkforceActiveNow;
            public Long ProjectDelayed;
            public Long InProccessProduction;
            public Long ProductionWorkforceActiveNow;
            public Long ProductionDelayed;
            public Long InProccessTask;
            public Long TaskWorkforceActiveNow;
            public Long TaskDelayed;
            public Double WorkforceAllocatedPercent;
            public Long TotalWorkforceAllocated;
        }

        public Response data;
    }

    // Gives the productive-zone, unproductive-zone and idle shares, each as a percent and in
    // hours.
    public class GetKPIWorkforceProductivity {
        public Integer status;

        public class Response {
            public Double ProductiveZonePercent;
            public Double UnProductiveZonePercent;
            public Double IdlePercent;
            public Double ProductiveZoneHrs;
            public Double UnProductiveZoneHrs;
            public Double IdleHrs;
        }

        public Response data;
    }

    // One Response row per resource, with available, allocated and idle counts.
    public class GetKPIAvailableResources {
        public Integer status;

        public class Response {
            public Long ResourceId;
            public String ResourceName;
            public Long Available;
            public Long Allocated;
            public Long Idle;
        }

        public List<Response> data;
    }

    // Holds two Double durations: arrival to work zone, and work zone to departure.
    public class GetKPIArrivalDepartureDelays {
        public Integer status;

        public class Response {
            public Double FromArrivalToWorkzone;
            public Double FromWorkzoneToDeparture;
        }

        public Response data;

    }

    // One row per subcontractor, with a percent and a total.
    public class GetKPISubcontractors {
        public Integer status;

        public class Response {
            public Long SubcontractorId;
            public String SubcontractorName;
            public Double TotalPercent;
            public Long Total;
        }

        public List<Response> data;
    }

    // data holds a single Response whose IdleMembers list carries per-member details as nested
    // MemberInfo objects.
    public class GetKPIIdleMembers {
        public Integer status;

        public class MemberInfo {
            public String Category;
            public String MemberName;
            public String ReportsTo;
        }

        public class Response {
            public Long TotalMember;
            public Double TotalIdlePercent;
            public List<MemberInfo> IdleMembers;
        }

        public Response data;

    }

    // Each field below holds one of the wrappers above, and any left unassigned is null.
    public GetKPIAvailableResources KPIAvailableResources;
    public GetKPIIdleMembers KPIIdleMembers;
    public GetKPILaborHoursLaborCost KPILaborHoursLaborCost;
    public GetKPIAttendance KPIAttendance;
    public GetKPIWorkforceStatus KPIWorkforceStatus;
    public GetKPIWorkforceProductivity KPIWorkforceProductivity;
    public GetKPIProjectStatus KPIProjectStatus;
    public GetKPIArrivalDepartureDelays KPIArrivalDepartureDelays;
    public GetKPISubcontractors KPISubcontractors;
    public GetKPISiteCompletion KPISiteCompletion;
}
