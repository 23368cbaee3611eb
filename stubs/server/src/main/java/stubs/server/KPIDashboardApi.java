package stubs.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * KPIDashboard controller: the KPI dashboard's summaries (POST, body "", {status, data}) and
 * detail lists (GET, {data:[...]}), and the floor level dashboard's workforce per location. All
 * figures are worked out from the members, their clock and location events (see
 * {@link Workforce}), allocations, projects, work packages and tasks of the request's sites
 * (site header). The roster of a site is its members by assigned location; "present" means
 * clocked in now; allocated means holding a current task allocation.
 */
final class KPIDashboardApi implements Controller {
    private final Store store;

    KPIDashboardApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        String p = "/api/KPIDashboard/";
        router.add(p + "GetKPISiteCompletion/", this::siteCompletion);
        router.add(p + "GetKPILaborHoursLaborCost/", this::laborHoursLaborCost);
        router.add(p + "GetKPIAttendance/", this::attendance);
        router.add(p + "GetKPIWorkforceStatus/", this::workforceStatus);
        router.add(p + "GetKPIWorkforceProductivity/", this::workforceProductivity);
        router.add(p + "GetKPIArrivalDepartureDelays/", this::arrivalDepartureDelays);
        router.add(p + "GetKPIProjectStatus/", this::projectStatus);
        router.add(p + "GetKPIAvailableResources/", this::availableResources);
        router.add(p + "GetKPIIdleMembers/", this::idleMembers);
        router.add(p + "GetKPISubcontractors/", this::subcontractors);

        router.add(p + "GetCurrentActivitiesTaskDetailsList/", req -> activeList(req, 3));
        router.add(p + "GetCurrentActivitiesWorkPackageDetailsList/", req -> activeList(req, 2));
        router.add(p + "GetKPICurrentActivitiesProjectList/", req -> activeList(req, 1));
        router.add(p + "GetKPIProjectStatusTaskList/", req -> statusList(req, 3));
        router.add(p + "GetKPIProjectStatusProductionList/", req -> statusList(req, 2));
        router.add(p + "GetKPIProjectStatusProjectList/", req -> statusList(req, 1));
        router.add(p + "GetKPILaborHoursList/", this::laborHoursList);
        router.add(p + "GetKPILaborCostDetailList/", this::laborCostList);
        router.add(p + "GetKPIPresentList/", this::presentList);
        router.add(p + "GetKPILateArrivalList/", this::lateArrivalList);
        router.add(p + "GetKPITodaysEarlyDepartureList/", req -> earlyDepartureList(req, 0));
        router.add(p + "GetKPIYesterdaysEarlyDepartureList/", req -> earlyDepartureList(req, 1));
        router.add(p + "GetKPIArrivalDelayList/", req -> delayList(req, true));
        router.add(p + "GetKPIDepartureDelayList/", req -> delayList(req, false));
        router.add(p + "GetKPIWorkforceProductivityDetailList/", this::productivityList);
        router.add(p + "GetKPIAvailableResourcesList/", this::availableResourcesList);
        router.add(p + "KPISubcontractorsDetailsList/", this::subcontractorsList);

        router.add(p + "GetKPIWorkforceLcoation/", this::floorLevels);
        router.add(p + "GetKPIWorkforceLcoationList/", req -> floorDetails(req, false));
        router.add(p + "GetKPIWorkforceLocationSummaryList/", req -> floorDetails(req, true));
    }

    private static Reply summary(Object data) {
        return Reply.json(Json.obj("status", 200, "message", "Success", "data", data));
    }

    private static Reply rows(List<Object> rows) {
        return Reply.json(Json.obj("data", rows));
    }

    // ---- site status ----

    /**
     * Completion of the site's top projects (weighed by target hours, plain average when none
     * is set) and its days: from the earliest project start to the latest project end.
     */
    private Reply siteCompletion(ApiRequest req) {
        Workforce w = new Workforce(store);
        Set<Long> sites = req.sites();
        double percent = 0, weights = 0, plain = 0;
        int count = 0;
        Instant first = null, last = null;
        for (Data.Project p : projects(w, sites)) {
            Instant start = Dates.parse(p.startDate), end = Dates.parse(p.endDate);
            if (start != null && (first == null || start.isBefore(first)))
                first = start;
            if (end != null && (last == null || end.isAfter(last)))
                last = end;
            if (p.parentId != null && w.work.inScope(w.work.project(p.parentId), sites))
                continue;
            double v = w.work.percent(p);
            plain += v;
            count++;
            if (p.targetHours != null && p.targetHours > 0) {
                percent += v * p.targetHours;
                weights += p.targetHours;
            }
        }
        double completion = weights > 0 ? percent / weights : count > 0 ? plain / count : 0;
        long total = first == null || last == null ? 0 : days(Workforce.day(first), Workforce.day(last));
        long remaining = last == null ? 0 : days(w.today, Workforce.day(last));
        Long siteId = sites.size() == 1 ? sites.iterator().next() : null;
        return summary(Json.obj(
                "PercentOfCompletion", Workforce.round2(completion),
                "RemaningDays", remaining,
                "TotalDays", total,
                "RowId", siteId == null ? 0L : siteId));
    }

    /**
     * Planned hours and cost (the tasks' targets) against the roster's worked time: to date and
     * yesterday, in minutes (man-day figures are minutes / 8, i.e. 8-hour days once divided by
     * 60), costs at the members' pay scales.
     */
    private Reply laborHoursLaborCost(ApiRequest req) {
        Workforce w = new Workforce(store);
        Set<Long> sites = req.sites();
        double plannedHours = 0, plannedCost = 0;
        for (Data.Task t : tasks(w, sites)) {
            plannedHours += t.targetHours == null ? 0 : t.targetHours;
            plannedCost += t.targetCost == null ? 0 : t.targetCost;
        }
        LocalDate yesterday = w.today.minusDays(1);
        double siteMinutes = 0, siteCost = 0, yMinutes = 0, yCost = 0;
        for (Data.Member m : store.members(sites)) {
            Set<LocalDate> days = new LinkedHashSet<>();
            for (Workforce.Session s : w.sessions(m))
                days.add(Workforce.day(s.start));
            for (LocalDate day : days) {
                long minutes = w.worked(w.sessionsOn(m, day));
                double cost = w.cost(m, day);
                siteMinutes += minutes;
                siteCost += cost;
                if (day.equals(yesterday)) {
                    yMinutes += minutes;
                    yCost += cost;
                }
            }
        }
        return summary(Json.obj(
                "PlannedHours", plannedHours,
                "ActualHours", Workforce.round2(siteMinutes / 60),
                "PlannedCost", plannedCost,
                "ActualCost", Workforce.round2(siteCost),
                "SiteActualHours", siteMinutes,
                "SiteActualCosts", Workforce.round2(siteCost),
                "YesterdayActualHours", yMinutes,
                "YesterdayActualCosts", Workforce.round2(yCost),
                "PlannedHoursManDays", Workforce.round2(plannedHours / 8),
                "ActualHoursManDays", siteMinutes / 8,
                "YesterdayActualHoursManDays", yMinutes / 8));
    }

    // ---- attendance ----

    /**
     * Present roster members (direct = without subcontractor), late arrivals today, early
     * departures today and yesterday, and absent members (on a shift, not come today).
     */
    private Reply attendance(ApiRequest req) {
        Workforce w = new Workforce(store);
        long present = 0, direct = 0, late = 0, early = 0, earlyYesterday = 0, absent = 0;
        for (Data.Member m : store.members(req.sites())) {
            if (w.present(m)) {
                present++;
                if (m.subcontractorId == null)
                    direct++;
            }
            if (w.lateMinutes(m, w.today) > 0)
                late++;
            if (w.earlyDeparture(m, w.today) != null)
                early++;
            if (w.earlyDeparture(m, w.today.minusDays(1)) != null)
                earlyYesterday++;
            if (w.shift(m) != null && !w.present(m) && w.sessionsOn(m, w.today).isEmpty())
                absent++;
        }
        return summary(Json.obj(
                "Present", present,
                "Direct", direct,
                "Indirect", present - direct,
                "LateArrival", late,
                "EarlyDeparture", early,
                "YesterdayEarlyDeparture", earlyYesterday,
                "Absent", absent));
    }

    /** Present = direct + subcontractor staff; the direct ones are allocated or idle. */
    private Reply workforceStatus(ApiRequest req) {
        Workforce w = new Workforce(store);
        long present = 0, direct = 0, allocated = 0;
        for (Data.Member m : w.present(req.sites())) {
            present++;
            if (m.subcontractorId == null) {
                direct++;
                if (w.allocation(m) != null)
                    allocated++;
            }
        }
        return summary(Json.obj(
                "Direct", direct,
                "Present", present,
                "Allocated", allocated,
                "Idle", direct - allocated,
                "SubContractor", present - direct));
    }

    /** Today's time of the roster in productivity zones, elsewhere and on breaks (hours). */
    private Reply workforceProductivity(ApiRequest req) {
        Workforce w = new Workforce(store);
        double[] minutes = new double[3];
        for (Data.Member m : store.members(req.sites()))
            for (Workforce.Session s : w.sessionsOn(m, w.today))
                for (int k = 0; k < 3; k++)
                    minutes[k] += w.minutes(s, k);
        double total = minutes[0] + minutes[1] + minutes[2];
        return summary(Json.obj(
                "ProductiveZonePercent", total == 0 ? 0.0 : Workforce.round2(minutes[0] * 100 / total),
                "UnProductiveZonePercent", total == 0 ? 0.0 : Workforce.round2(minutes[1] * 100 / total),
                "IdlePercent", total == 0 ? 0.0 : Workforce.round2(minutes[2] * 100 / total),
                "ProductiveZoneHrs", Workforce.round2(minutes[0] / 60),
                "UnProductiveZoneHrs", Workforce.round2(minutes[1] / 60),
                "IdleHrs", Workforce.round2(minutes[2] / 60)));
    }

    /**
     * Average minutes from clock-in to the first work zone (today) and from leaving the last work
     * zone to clock-out (yesterday).
     */
    private Reply arrivalDepartureDelays(ApiRequest req) {
        Workforce w = new Workforce(store);
        return summary(Json.obj(
                "FromArrivalToWorkzone", average(delays(w, req.sites(), true)),
                "FromWorkzoneToDeparture", average(delays(w, req.sites(), false))));
    }

    // ---- project status ----

    /**
     * Per level (the site's projects, work packages and tasks): delayed, in process, and active
     * now (present members allocated to it); and the share of the present members who hold a
     * task allocation.
     */
    private Reply projectStatus(ApiRequest req) {
        Workforce w = new Workforce(store);
        Set<Long> sites = req.sites();
        List<Data.Member> present = w.present(sites);
        long[] inProcess = new long[4], delayed = new long[4], active = new long[4];
        for (int level = 1; level <= 3; level++)
            for (Object item : items(w, sites, level)) {
                if (delayed(w, statusOf(item), endOf(item)))
                    delayed[level]++;
                else if (inProcess(w, statusOf(item), startOf(item), endOf(item)))
                    inProcess[level]++;
                if (workforce(w, present, item) > 0)
                    active[level]++;
            }
        long allocated = 0;
        for (Data.Member m : present)
            if (w.allocation(m) != null)
                allocated++;
        return summary(Json.obj(
                "InProccessProject", inProcess[1],
                "ProjectWorkforceActiveNow", active[1],
                "ProjectDelayed", delayed[1],
                "InProccessProduction", inProcess[2],
                "ProductionWorkforceActiveNow", active[2],
                "ProductionDelayed", delayed[2],
                "InProccessTask", inProcess[3],
                "TaskWorkforceActiveNow", active[3],
                "TaskDelayed", delayed[3],
                "WorkforceAllocatedPercent", present.isEmpty() ? 0.0 : Workforce.round2(allocated * 100.0 / present.size()),
                "TotalWorkforceAllocated", allocated));
    }

    /** Not closed and past its end date. */
    private static boolean delayed(Workforce w, int status, String end) {
        Instant e = Dates.parse(end);
        return !w.work.isClosed(status) && e != null && Workforce.day(e).isBefore(w.today);
    }

    /** Active (status named so), started and not delayed. */
    private boolean inProcess(Workforce w, int status, String start, String end) {
        Instant s = Dates.parse(start);
        Integer activeValue = null;
        for (Data.Status st : store.data.statuses)
            if ("Active".equalsIgnoreCase(st.name))
                activeValue = st.value;
        return activeValue != null && activeValue == status && (s == null || !s.isAfter(w.now)) && !delayed(w, status, end);
    }

    /** Present members allocated to the task, to a task of the work package or of the project. */
    private long workforce(Workforce w, List<Data.Member> present, Object item) {
        Data.Project proj = as(item, Data.Project.class);
        Data.Production prod = as(item, Data.Production.class);
        Data.Task task = as(item, Data.Task.class);
        long n = 0;
        for (Data.Member m : present) {
            Data.Task t = w.task(m);
            Data.Production tp = t == null ? null : w.work.production(t.productionId);
            if (t != null && ((task != null && task.rowId.equals(t.rowId))
                    || (prod != null && prod.rowId.equals(t.productionId))
                    || (proj != null && tp != null && proj.rowId.equals(tp.projectId))))
                n++;
        }
        return n;
    }

    /** Items (1 projects, 2 work packages, 3 tasks) with present members on them now. */
    private Reply activeList(ApiRequest req, int level) {
        Workforce w = new Workforce(store);
        Set<Long> sites = req.sites();
        List<Data.Member> present = w.present(sites);
        List<Object> out = new ArrayList<>();
        for (Object item : items(w, sites, level)) {
            long people = workforce(w, present, item);
            if (people > 0) {
                Map<String, Object> row = itemRow(w, item);
                row.put("AllocatedWorkforce", people);
                row.put("TotalPercentCompleted", row.remove("TotalPercentCompletion"));
                out.add(row);
            }
        }
        return rows(out);
    }

    /**
     * Type=1: items in process, with DaysRemaining as today minus the end date (the list shows
     * it negated); Type=2: delayed items, with DaysRemaining as end date minus today (negative).
     */
    private Reply statusList(ApiRequest req, int level) {
        Workforce w = new Workforce(store);
        int type = req.queryInt("Type", 1);
        List<Object> out = new ArrayList<>();
        for (Object item : items(w, req.sites(), level)) {
            boolean isDelayed = delayed(w, statusOf(item), endOf(item));
            boolean isInProcess = !isDelayed && inProcess(w, statusOf(item), startOf(item), endOf(item));
            if (type == 2 ? isDelayed : isInProcess) {
                Map<String, Object> row = itemRow(w, item);
                Long days = (Long) row.get("DaysRemaining");
                if (type != 2 && days != null)
                    row.put("DaysRemaining", -days);
                out.add(row);
            }
        }
        return rows(out);
    }

    private List<Object> items(Workforce w, Set<Long> sites, int level) {
        return new ArrayList<>(level == 1 ? projects(w, sites) : level == 2 ? productions(w, sites) : tasks(w, sites));
    }

    private static <T> T as(Object o, Class<T> type) {
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /** KPIActiveList / KPIDelayedList item: the item with its project and work package. */
    private Map<String, Object> itemRow(Workforce w, Object item) {
        Data.Task task = as(item, Data.Task.class);
        Data.Production prod = task != null ? w.work.production(task.productionId) : as(item, Data.Production.class);
        Data.Project proj = prod != null ? w.work.project(prod.projectId) : as(item, Data.Project.class);
        Map<String, Object> row = new LinkedHashMap<>();
        if (proj != null) {
            row.put("ProjectId", proj.code);
            row.put("ProjectName", proj.name);
            row.put("ProjectRefId", proj.refId);
            row.put("ProjectLocation", w.locationName(proj.locationId));
        }
        Long subcontractorId = null;
        if (prod != null) {
            row.put("ProductionId", prod.code);
            row.put("ProductionName", prod.name);
            row.put("ProductionRefId", prod.refId);
            row.put("ProductionCSIId", csiCode(prod.csiId));
            row.put("ProductionLocation", w.locationName(prod.locationId));
            subcontractorId = prod.subcontractorId;
        }
        if (task != null) {
            row.put("TaskId", task.code);
            row.put("TaskName", task.name);
            row.put("TaskRefId", task.refId);
            row.put("TaskCSIId", csiCode(task.csiId));
            row.put("TaskLocation", w.locationName(task.locationId));
            Data.Member manager = store.member(task.managerId);
            row.put("TaskManager", manager == null ? null : Store.fullName(manager));
            if (task.subcontractorId != null)
                subcontractorId = task.subcontractorId;
        }
        double percent = task != null ? w.work.percent(task) : prod != null ? w.work.percent(prod) : w.work.percent(proj);
        Data.Subcontractor sub = Store.find(store.data.subcontractors, s -> s.rowId, subcontractorId);
        row.put("Subcontractor", sub == null ? null : sub.name);
        row.put("StartDate", Dates.format(startOf(item)));
        row.put("EndDate", Dates.format(endOf(item)));
        row.put("DaysRemaining", w.work.daysRemaining(endOf(item), statusOf(item)));
        row.put("TotalPercentCompletion", Json.num(Workforce.round2(percent)));
        return row;
    }

    private static String startOf(Object item) {
        return item instanceof Data.Project ? ((Data.Project) item).startDate
                : item instanceof Data.Production ? ((Data.Production) item).startDate : ((Data.Task) item).startDate;
    }

    private static String endOf(Object item) {
        return item instanceof Data.Project ? ((Data.Project) item).endDate
                : item instanceof Data.Production ? ((Data.Production) item).endDate : ((Data.Task) item).endDate;
    }

    private static int statusOf(Object item) {
        return item instanceof Data.Project ? ((Data.Project) item).status
                : item instanceof Data.Production ? ((Data.Production) item).status : ((Data.Task) item).status;
    }

    private String csiCode(Long csiId) {
        Data.CsiTemplate t = Store.find(store.data.csiTemplates, c -> c.rowId, csiId);
        return t == null ? null : t.code;
    }

    // ---- resources, idle members, subcontractors ----

    /** Per member category of the roster: present members, allocated and idle. */
    private Reply availableResources(ApiRequest req) {
        Workforce w = new Workforce(store);
        Map<Long, long[]> counts = new LinkedHashMap<>();
        for (Data.Member m : store.members(req.sites())) {
            Data.MemberType t = w.category(m);
            if (t == null)
                continue;
            long[] c = counts.computeIfAbsent(t.id, k -> new long[3]);
            if (w.present(m)) {
                c[0]++;
                c[w.allocation(m) != null ? 1 : 2]++;
            }
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : counts.entrySet())
            out.add(Json.obj(
                    "ResourceId", e.getKey(),
                    "ResourceName", Store.find(store.data.memberTypes, t -> t.id, e.getKey()).name,
                    "Available", e.getValue()[0],
                    "Allocated", e.getValue()[1],
                    "Idle", e.getValue()[2]));
        return summary(out);
    }

    /** Present roster members without an allocation; TotalMember is their count. */
    private Reply idleMembers(ApiRequest req) {
        Workforce w = new Workforce(store);
        List<Data.Member> present = w.present(req.sites());
        List<Object> idle = new ArrayList<>();
        for (Data.Member m : present)
            if (w.allocation(m) == null)
                idle.add(Json.obj(
                        "Category", w.categoryName(m),
                        "MemberName", Store.fullName(m),
                        "ReportsTo", w.managerName(m)));
        return summary(Json.obj(
                "TotalMember", (long) idle.size(),
                "TotalIdlePercent", present.isEmpty() ? 0.0 : Workforce.round2(idle.size() * 100.0 / present.size()),
                "IdleMembers", idle));
    }

    /** Per subcontractor with roster members: its present staff and their share of all present. */
    private Reply subcontractors(ApiRequest req) {
        Workforce w = new Workforce(store);
        List<Data.Member> roster = store.members(req.sites());
        long present = 0;
        Map<Long, Long> counts = new LinkedHashMap<>();
        for (Data.Member m : roster) {
            if (w.present(m))
                present++;
            if (w.subcontractor(m) != null)
                counts.merge(m.subcontractorId, w.present(m) ? 1L : 0L, Long::sum);
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, Long> e : counts.entrySet())
            out.add(Json.obj(
                    "SubcontractorId", e.getKey(),
                    "SubcontractorName", Store.find(store.data.subcontractors, s -> s.rowId, e.getKey()).name,
                    "TotalPercent", present == 0 ? 0.0 : Workforce.round2(e.getValue() * 100.0 / present),
                    "Total", e.getValue()));
        return summary(out);
    }

    private Reply availableResourcesList(ApiRequest req) {
        Workforce w = new Workforce(store);
        Long category = req.queryId("CategoryRowId");
        List<Object> out = new ArrayList<>();
        for (Data.Member m : w.present(req.sites())) {
            if (category == null || !category.equals(m.memberTypeId))
                continue;
            Data.Allocation a = w.allocation(m);
            Data.Task t = w.task(m);
            out.add(Json.obj(
                    "MemberId", m.code,
                    "MemberName", Store.fullName(m),
                    "CategoryName", w.categoryName(m),
                    "TitleName", w.titleName(m),
                    "SubcontractorName", w.subcontractorName(m),
                    "ReportsToName", w.managerName(m),
                    "ArrivedShift", w.shiftName(m),
                    "AllocatedTaskId", t == null ? null : t.code,
                    "CurrentLocationName", w.locationName(w.currentLocation(m)),
                    "TaskRefId", t == null ? null : t.refId,
                    "TaskCSIID", t == null ? null : csiCode(t.csiId),
                    "TaskName", t == null ? null : t.name,
                    "AllocatedDateTime", a == null ? null : Dates.format(a.assigned),
                    "Status", a == null ? "Idle" : "Allocated"));
        }
        return rows(out);
    }

    private Reply subcontractorsList(ApiRequest req) {
        Workforce w = new Workforce(store);
        Long sub = req.queryId("SubContractorRowId");
        List<Object> out = new ArrayList<>();
        for (Data.Member m : w.present(req.sites())) {
            if (sub == null || !sub.equals(m.subcontractorId))
                continue;
            Data.PayScale pay = w.payScale(m);
            out.add(Json.obj(
                    "MemberId", m.code,
                    "MemberName", Store.fullName(m),
                    "CategoryName", w.categoryName(m),
                    "TitleName", w.titleName(m),
                    "GradeName", w.gradeName(m),
                    "PayscaleName", pay == null ? null : pay.name,
                    "SubcontractorName", w.subcontractorName(m)));
        }
        return rows(out);
    }

    // ---- attendance lists ----

    /** Yesterday's worked minutes per roster member against the shift's net minutes. */
    private Reply laborHoursList(ApiRequest req) {
        Workforce w = new Workforce(store);
        LocalDate day = w.today.minusDays(1);
        List<Object> out = new ArrayList<>();
        for (Data.Member m : store.members(req.sites())) {
            List<Workforce.Session> list = w.sessionsOn(m, day);
            if (list.isEmpty())
                continue;
            Data.Shift shift = w.shift(m);
            long net = Workforce.shiftMinutes(shift);
            long worked = w.worked(list);
            Workforce.Session last = list.get(list.size() - 1);
            Long site = store.siteOf(m.assignedLocationId);
            out.add(Json.obj(
                    "Date", Workforce.date(day),
                    "SiteRowID", site,
                    "Site", w.locationName(site),
                    "MemberId", m.code,
                    "Name", Store.fullName(m),
                    "Category", w.categoryName(m),
                    "Title", w.titleName(m),
                    "Trade", w.tradeName(m),
                    "ReportsToName", w.managerName(m),
                    "Subcontractor", w.subcontractorName(m),
                    "ArrivedShift", shift == null ? null : shift.name,
                    "ShiftNetHours", String.format("%02d:%02d", net / 60, net % 60),
                    "ArrivalDateTime", Workforce.date(list.get(0).start),
                    "SystemDepartureDateTime", Workforce.date(Workforce.shiftEnd(shift, day)),
                    "DepartureDateTime", last.clockOut == null ? null : Workforce.date(last.end),
                    "ActualHours", (double) worked,
                    "Variance", (double) (worked - net),
                    "PercentVariance", net == 0 ? 0.0 : Workforce.round2((worked - net) * 100.0 / net)));
        }
        return rows(out);
    }

    /** Yesterday's labour cost per roster member (minutes split normal / overtime / weekend). */
    private Reply laborCostList(ApiRequest req) {
        Workforce w = new Workforce(store);
        LocalDate day = w.today.minusDays(1);
        List<Object> out = new ArrayList<>();
        for (Data.Member m : store.members(req.sites())) {
            if (w.sessionsOn(m, day).isEmpty())
                continue;
            long[] parts = w.split(m, day);
            out.add(Json.obj(
                    "Date", Workforce.date(day),
                    "MemberId", m.code,
                    "MemberName", Store.fullName(m),
                    "CategoryName", w.categoryName(m),
                    "TitleName", w.titleName(m),
                    "TradeName", w.tradeName(m),
                    "SucontractorName", w.subcontractorName(m),
                    "ArrivedShiftName", w.shiftName(m),
                    "NormalHrs", (double) parts[0],
                    "OvertimeHrs", (double) parts[1],
                    "HolidayHrs", 0.0,
                    "WeekendHrs", (double) parts[2],
                    "TotalHrs", (double) (parts[0] + parts[1] + parts[2]),
                    "TotalLaborCost", Workforce.round2(w.cost(m, day))));
        }
        return rows(out);
    }

    private Reply presentList(ApiRequest req) {
        Workforce w = new Workforce(store);
        List<Object> out = new ArrayList<>();
        for (Data.Member m : w.present(req.sites()))
            out.add(Json.obj(
                    "MemberId", m.code,
                    "MemberName", Store.fullName(m),
                    "ShiftName", w.shiftName(m),
                    "CategoryName", w.categoryName(m),
                    "Status", w.allocation(m) == null ? "Idle" : "Allocated",
                    "CurrentLocation", w.locationName(w.currentLocation(m)),
                    "Date", Workforce.date(w.current(m).start)));
        return rows(out);
    }

    /** Roster members who came today after their shift start; minutes late. */
    private Reply lateArrivalList(ApiRequest req) {
        Workforce w = new Workforce(store);
        List<Object> out = new ArrayList<>();
        for (Data.Member m : store.members(req.sites())) {
            long late = w.lateMinutes(m, w.today);
            if (late <= 0)
                continue;
            Workforce.Session first = w.sessionsOn(m, w.today).get(0);
            out.add(Json.obj(
                    "MemberId", m.code,
                    "MemberName", Store.fullName(m),
                    "CategoryName", w.categoryName(m),
                    "TitleName", w.titleName(m),
                    "ReportsToName", w.managerName(m),
                    "ShiftName", w.shiftName(m),
                    "ShiftStartTime", Workforce.date(Workforce.shiftStart(w.shift(m), w.today)),
                    "ArrivalDateTime", Workforce.date(first.start),
                    "ArrivalLocatin", w.locationName(first.clockIn.locationId),
                    "LateArrivalHours", (double) late,
                    "LateArrivalGP", 0.0));
        }
        return rows(out);
    }

    /** Roster members who left before their shift end today (0) or yesterday (1); minutes early. */
    private Reply earlyDepartureList(ApiRequest req, int daysAgo) {
        Workforce w = new Workforce(store);
        LocalDate day = w.today.minusDays(daysAgo);
        List<Object> out = new ArrayList<>();
        for (Data.Member m : store.members(req.sites())) {
            Workforce.Session s = w.earlyDeparture(m, day);
            if (s == null)
                continue;
            Instant shiftEnd = Workforce.shiftEnd(w.shift(m), day);
            Long site = store.siteOf(m.assignedLocationId);
            out.add(Json.obj(
                    "MemberId", m.code,
                    "MemberName", Store.fullName(m),
                    "CategoryName", w.categoryName(m),
                    "TitleName", w.titleName(m),
                    "ReportsToName", w.managerName(m),
                    "ShiftName", w.shiftName(m),
                    "ShiftEndTime", Workforce.date(shiftEnd),
                    "DepartreDateTime", Workforce.date(s.end),
                    "AssignedSite", w.locationName(site),
                    "DepartreLocatin", w.locationName(s.clockOut.locationId),
                    "EalryDepartureHours", (double) Workforce.minutes(s.end, shiftEnd),
                    "EarlyDepartureGP", 0.0));
        }
        return rows(out);
    }

    /**
     * Arrival (today's sessions): minutes from clock-in to the first work zone; departure
     * (yesterday's closed sessions): minutes from leaving the last work zone to clock-out.
     * Sessions that never reached a work zone are left out.
     */
    private List<Object> delays(Workforce w, Set<Long> sites, boolean arrival) {
        List<Object> out = new ArrayList<>();
        LocalDate day = arrival ? w.today : w.today.minusDays(1);
        for (Data.Member m : store.members(sites)) {
            for (Workforce.Session s : w.sessionsOn(m, day)) {
                Workforce.Segment zone = arrival ? w.firstProductive(s) : w.lastProductive(s);
                if (zone == null || (!arrival && s.clockOut == null))
                    continue;
                long minutes = arrival ? Workforce.minutes(s.start, zone.from) : Workforce.minutes(zone.to, s.end);
                Workforce.Segment exit = null;
                if (!arrival)
                    for (Workforce.Segment seg : s.segments)
                        if (!seg.from.isBefore(zone.to) && exit == null)
                            exit = seg;
                out.add(Json.obj(
                        "MemberId", m.code,
                        "MemberName", Store.fullName(m),
                        "CategoryName", w.categoryName(m),
                        "TitleName", w.titleName(m),
                        "TradeName", w.tradeName(m),
                        "SubcontractorName", w.subcontractorName(m),
                        "ReportsToName", w.managerName(m),
                        "ArrivedShiftName", w.shiftName(m),
                        "ArrivedLocation", w.locationName(s.clockIn.locationId),
                        "WorkZoneLocation", w.locationName(zone.locationId),
                        "ExitLocation", arrival ? null : w.locationName(exit != null ? exit.locationId : s.clockOut.locationId),
                        "ArrivedTime", Workforce.date(s.start),
                        "WorkZoneTime", Workforce.date(arrival ? zone.from : zone.to),
                        "ExitTime", arrival ? null : Workforce.date(zone.to),
                        "DepartureTime", arrival ? null : Workforce.date(s.end),
                        "Duration", (double) minutes));
            }
        }
        return out;
    }

    private static double average(List<Object> rows) {
        double sum = 0;
        for (Object row : rows)
            sum += (Double) ((Map<?, ?>) row).get("Duration");
        return rows.isEmpty() ? 0.0 : Workforce.round2(sum / rows.size());
    }

    private Reply delayList(ApiRequest req, boolean arrival) {
        return rows(delays(new Workforce(store), req.sites(), arrival));
    }

    /** Today's minutes in and out of productivity zones per roster member who worked today. */
    private Reply productivityList(ApiRequest req) {
        Workforce w = new Workforce(store);
        boolean zone = req.queryBool("IsProductivityZone", true);
        List<Object> out = new ArrayList<>();
        for (Data.Member m : store.members(req.sites())) {
            List<Workforce.Session> list = w.sessionsOn(m, w.today);
            if (list.isEmpty())
                continue;
            long productive = 0, unproductive = 0;
            for (Workforce.Session s : list) {
                productive += w.minutes(s, 0);
                unproductive += w.minutes(s, 1);
            }
            long total = productive + unproductive;
            if ((zone ? productive : unproductive) == 0)
                continue;
            out.add(Json.obj(
                    "MemberId", m.code,
                    "MemberName", Store.fullName(m),
                    "CategoryName", w.categoryName(m),
                    "TitleName", w.titleName(m),
                    "TradeName", w.tradeName(m),
                    "SucontractorName", w.subcontractorName(m),
                    "ReportsToName", w.managerName(m),
                    "ArrivedShiftName", w.shiftName(m),
                    "ShiftName", w.shiftName(m),
                    "ArrivedDate", Workforce.date(list.get(0).start),
                    "ProductiveHrs", (double) productive,
                    "UnproductiveHrs", (double) unproductive,
                    "PercentProductive", total == 0 ? 0.0 : Workforce.round2(productive * 100.0 / total),
                    "PercentUnproductive", total == 0 ? 0.0 : Workforce.round2(unproductive * 100.0 / total)));
        }
        return rows(out);
    }

    // ---- floor level ----

    /**
     * POST {locationRowIds:["id",...]}: per requested location (of the user's sites, each once)
     * the present members now in it or below it.
     */
    private Reply floorLevels(ApiRequest req) {
        Workforce w = new Workforce(store);
        Set<Long> sites = store.scopeSites(req.user, null);
        List<Object> out = new ArrayList<>();
        for (Long id : new LinkedHashSet<>(req.bodyIds("locationRowIds"))) {
            Data.Location l = store.location(id);
            if (l == null || !sites.contains(store.siteOf(id)))
                continue;
            out.add(Json.obj(
                    "locationRowId", l.id,
                    "LocationParentRowId", l.parentId,
                    "LocationName", l.name,
                    "LocationCount", (long) w.presentAt(w.below(l.id)).size(),
                    "ProductivityZone", l.productivityZone));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "data", out));
    }

    /**
     * GET ?locationRowId=: the present members in the location or below it, one row each, or
     * (summary) one row per location they are in with its head count.
     */
    private Reply floorDetails(ApiRequest req, boolean summary) {
        Workforce w = new Workforce(store);
        Long id = req.queryId("locationRowId");
        List<Data.Member> members = id == null ? new ArrayList<>() : w.presentAt(w.below(id));
        List<Object> out = new ArrayList<>();
        if (summary) {
            Map<Long, Long> counts = new LinkedHashMap<>();
            for (Data.Member m : members)
                counts.merge(w.currentLocation(m), 1L, Long::sum);
            for (Map.Entry<Long, Long> e : counts.entrySet())
                out.add(Json.obj(
                        "LocationRowId", e.getKey(),
                        "LocationName", w.locationName(e.getKey()),
                        "ProductivityZone", w.productive(e.getKey()),
                        "WorkforceCount", String.valueOf(e.getValue())));
        } else {
            for (Data.Member m : members) {
                Data.Task t = w.task(m);
                Long at = w.currentLocation(m);
                out.add(Json.obj(
                        "ItemRowId", m.rowId,
                        "MemberId", m.code,
                        "MemberName", Store.fullName(m),
                        "LocationName", w.locationName(at),
                        "Status", t == null ? "Idle" : "Allocated",
                        "LocationRowId", at,
                        "IsDirect", m.subcontractorId == null,
                        "TaskName", t == null ? null : t.name,
                        "TaskLocation", t == null ? null : w.locationName(t.locationId),
                        "Category", w.categoryName(m),
                        "ProductivityZone", w.productive(at),
                        "TaskId", t == null ? null : t.code));
            }
        }
        return rows(out);
    }

    // ---- scope ----

    private List<Data.Project> projects(Workforce w, Set<Long> sites) {
        List<Data.Project> out = new ArrayList<>();
        for (Data.Project p : store.data.projects)
            if (w.work.inScope(p, sites))
                out.add(p);
        return out;
    }

    private List<Data.Production> productions(Workforce w, Set<Long> sites) {
        List<Data.Production> out = new ArrayList<>();
        for (Data.Project p : projects(w, sites))
            out.addAll(w.work.productions(p.rowId));
        return out;
    }

    private List<Data.Task> tasks(Workforce w, Set<Long> sites) {
        List<Data.Task> out = new ArrayList<>();
        for (Data.Production p : productions(w, sites))
            out.addAll(w.work.tasks(p.rowId));
        return out;
    }

    private static long days(LocalDate from, LocalDate to) {
        return ChronoUnit.DAYS.between(from, to);
    }
}
