package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The live dashboards other than KPI and mustering: who is in, resources by category, shift
 * attendance, occupancy and the workforce analytics drill-down (WhoIsIn, CategoryDashboard,
 * AttendanceDashboard, Occupancy and SiteProductivityDashboard controllers). Attendance is worked
 * out from the clock and location events (see {@link Workforce}); "present" means clocked in
 * now, a member's location is where the last event of the session put them.
 */
final class DashboardsApi implements Controller {
    private final Store store;

    DashboardsApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/WhoIsIn/GetWhoIsInDashboard/", this::whoIsIn);
        router.add("/api/CategoryDashboard/GetAvailableResourcesAtSiteDashboard/", this::categories);
        router.add("/api/AttendanceDashboard/GetActiveShifts/", this::activeShifts);
        router.add("/api/AttendanceDashboard/Status/", this::shiftStatus);
        router.add("/api/AttendanceDashboard/GetDashboardDataList/", this::shiftDetails);
        router.add("/api/Occupancy/GetDashboardData/", this::occupancy);
        router.add("/api/SiteProductivityDashboard/GetSiteProductivityShift/", req -> analytics(req, 0));
        router.add("/api/SiteProductivityDashboard/GetSiteProductivityDirectManager/", req -> analytics(req, 1));
        router.add("/api/SiteProductivityDashboard/GetSiteProductivityMembers/", req -> analytics(req, 2));
    }

    /**
     * POST. Who is at the request's sites now, per location: with entrance = clocked in, without
     * entrance = read at a location today without clocking in.
     */
    private Reply whoIsIn(ApiRequest req) {
        Workforce w = new Workforce(store);
        Set<Long> sites = req.sites();
        Map<Long, long[]> chart = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        long with = 0, without = 0;
        for (Data.Member m : store.data.members) {
            Data.Event read = w.readWithoutClockIn(m);
            boolean in = w.present(m);
            Long at = in ? w.currentLocation(m) : read == null ? null : read.locationId;
            if ((!in && read == null) || at == null || !sites.contains(store.siteOf(at)))
                continue;
            chart.computeIfAbsent(at, k -> new long[2])[in ? 0 : 1]++;
            if (in)
                with++;
            else
                without++;
            Data.Shift shift = w.shift(m);
            list.add(Json.obj(
                    "MemberRowId", m.rowId,
                    "LocationRowId", at,
                    "FullName", Store.fullName(m),
                    "FirstName", m.firstName,
                    "LastName", m.lastName,
                    "LocationName", w.locationName(at),
                    "CategoryName", w.categoryName(m),
                    "TradeId", m.tradeId == null ? null : String.valueOf(m.tradeId),
                    "TradeName", w.tradeName(m),
                    "OccupancyDateTime", Dates.format(in ? w.atLocationSince(m) : Dates.parse(read.time)),
                    "ShiftID", shift == null ? null : shift.rowId,
                    "ShiftName", shift == null ? null : shift.name,
                    "ItemID", m.code,
                    "Status", in));
        }
        List<Object> dataChart = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : chart.entrySet())
            dataChart.add(Json.obj(
                    "LocationName", w.locationName(e.getKey()),
                    "LocationRowId", e.getKey(),
                    "WithEntrance", e.getValue()[0],
                    "WithoutEntrance", e.getValue()[1],
                    "ProductivityZone", w.productive(e.getKey())));
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", Json.obj(
                        "TotalPresent", with + without,
                        "TotalWithEntrance", with,
                        "TotalWithoutEntrance", without,
                        "DataChart", dataChart,
                        "DataList", list)));
    }

    /**
     * POST {request:[{StieRowID, StieName, ChildLocation:[ids]}]}: the present members now at the
     * picked location or the listed locations below it, per member category (every category,
     * in data order), allocated (holding a task) or idle.
     */
    private Reply categories(ApiRequest req) {
        Workforce w = new Workforce(store);
        JsonElement request = req.bodyObject().get("request");
        if (request == null || !request.isJsonArray() || request.getAsJsonArray().size() == 0
                || !request.getAsJsonArray().get(0).isJsonObject())
            return Reply.error(400, "No location given.");
        JsonObject picked = request.getAsJsonArray().get(0).getAsJsonObject();
        Long siteRowId = ApiRequest.id(picked.get("StieRowID"));
        Set<Long> locations = new LinkedHashSet<>();
        if (siteRowId != null)
            locations.add(siteRowId);
        locations.addAll(ApiRequest.ids(picked.get("ChildLocation")));
        List<String> names = new ArrayList<>();
        List<Long> allocated = new ArrayList<>();
        List<Long> idle = new ArrayList<>();
        for (Data.MemberType t : store.data.memberTypes) {
            names.add(t.name);
            allocated.add(0L);
            idle.add(0L);
        }
        long totalAllocated = 0, totalIdle = 0;
        for (Data.Member m : w.presentAt(locations)) {
            boolean busy = w.allocation(m) != null;
            if (busy)
                totalAllocated++;
            else
                totalIdle++;
            int i = store.data.memberTypes.indexOf(w.category(m));
            if (i >= 0) {
                List<Long> counts = busy ? allocated : idle;
                counts.set(i, counts.get(i) + 1);
            }
        }
        String name = ApiRequest.string(picked.get("StieName"));
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", Json.obj(
                        "TotalMemebrs", totalAllocated + totalIdle,
                        "TotalAllocated", totalAllocated,
                        "TotalIdle", totalIdle,
                        "Categories", names,
                        "Locations", List.of(Json.obj(
                                "LocationName", name != null ? name : w.locationName(siteRowId),
                                "AllocatedCount", allocated,
                                "IdleCount", idle)))));
    }

    /** POST. The active shifts: {shifts:[{Id, Name}]}. */
    private Reply activeShifts(ApiRequest req) {
        List<Object> shifts = new ArrayList<>();
        for (Data.Shift s : store.data.shifts)
            if (s.active)
                shifts.add(Json.obj("Id", s.rowId, "Name", s.name));
        return Reply.json(Json.obj("status", 200, "message", "Success", "shifts", shifts));
    }

    /** The roster of the user's sites, narrowed to one shift when the body has a ShiftId. */
    private List<Data.Member> shiftRoster(ApiRequest req) {
        Long shiftId = req.bodyId("ShiftId");
        List<Data.Member> out = new ArrayList<>();
        for (Data.Member m : store.members(req.sites()))
            if (shiftId == null || m.shiftIds.contains(shiftId))
                out.add(m);
        return out;
    }

    /**
     * POST {ShiftId?}: per assigned location of the (shift's) roster, its members and how many of
     * them are present.
     */
    private Reply shiftStatus(ApiRequest req) {
        Workforce w = new Workforce(store);
        Map<Long, int[]> counts = new LinkedHashMap<>();
        for (Data.Location l : store.data.locations)
            counts.put(l.id, new int[2]);
        for (Data.Member m : shiftRoster(req)) {
            int[] c = counts.get(m.assignedLocationId);
            if (c == null)
                continue;
            c[1]++;
            if (w.present(m))
                c[0]++;
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Long, int[]> e : counts.entrySet())
            if (e.getValue()[1] > 0) {
                Data.Location l = store.location(e.getKey());
                list.add(Json.obj(
                        "LocationName", l.name,
                        "TotalPresent", e.getValue()[0],
                        "TotalMembers", e.getValue()[1],
                        "IsMustering", l.isMustering));
            }
        return Reply.json(Json.obj("status", 200, "message", "Success", "list", list));
    }

    /** POST {ShiftId?}: the present members of the (shift's) roster with arrival and location. */
    private Reply shiftDetails(ApiRequest req) {
        Workforce w = new Workforce(store);
        List<Object> details = new ArrayList<>();
        for (Data.Member m : shiftRoster(req)) {
            Workforce.Session s = w.current(m);
            if (s == null)
                continue;
            Data.Location at = store.location(s.lastLocation());
            String arrival = Dates.format(s.start);
            details.add(Json.obj(
                    "ItemId", m.code,
                    "Item_RowId", m.rowId,
                    "ArrivalTime", arrival,
                    "LastSeen", Dates.format(s.segments.get(s.segments.size() - 1).from),
                    "FullName", Store.fullName(m),
                    "Category", w.categoryName(m),
                    "LocationName", at == null ? null : at.name,
                    "ActionDate", arrival,
                    "IsMustering", at != null && at.isMustering,
                    "IsFacilityOut", at != null && at.facilityOut,
                    "ShiftName", w.shiftName(m),
                    "ItemTypeName", w.categoryName(m)));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "Details", details));
    }

    /**
     * POST. Per location of the user's sites that has a capacity or people in it: present
     * members now in that very location against its capacity.
     */
    private Reply occupancy(ApiRequest req) {
        Workforce w = new Workforce(store);
        Set<Long> sites = req.sites();
        List<Object> in = new ArrayList<>();
        for (Data.Location l : store.data.locations) {
            if (l.parentId == null || !sites.contains(store.siteOf(l.id)))
                continue;
            int inside = w.presentAt(Set.of(l.id)).size();
            if (l.maxCapacity == null && inside == 0)
                continue;
            in.add(Json.obj(
                    "LocationName", l.name,
                    "LocationId", l.id,
                    "TotalMembers", inside,
                    "MaxCapacity", l.maxCapacity,
                    "IsFacilityOut", l.facilityOut,
                    "IsMustering", l.isMustering));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "In", in));
    }

    /**
     * GET, three levels: 0 the shifts, 1 the direct managers of a shift (ShiftRowId), 2 the
     * members of a shift and direct manager (ShiftRowId, DirectManagerRowId; none given = members
     * without a manager). Members are the roster members with a shift who clocked in today. Each
     * row's movements cover its members' time today in dateStep-minute steps (default 5): a run of
     * steps with the same share of the working members in a productivity zone is one movement.
     */
    private Reply analytics(ApiRequest req, int level) {
        Workforce w = new Workforce(store);
        Long shiftId = req.queryId("ShiftRowId");
        Long managerId = req.queryId("DirectManagerRowId");
        int step = Math.max(1, req.queryInt("dateStep", 5));
        Map<String, List<Data.Member>> groups = new LinkedHashMap<>();
        for (Data.Member m : store.members(req.sites())) {
            Data.Shift shift = w.shift(m);
            if (shift == null || w.sessionsOn(m, w.today).isEmpty())
                continue;
            if (level >= 1 && !shift.rowId.equals(shiftId))
                continue;
            if (level == 2 && !Objects.equals(m.managerId, managerId))
                continue;
            String key = level == 0 ? "S" + shift.rowId : level == 1 ? "M" + m.managerId : "P" + m.rowId;
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
        }
        List<Object> data = new ArrayList<>();
        for (List<Data.Member> group : groups.values()) {
            Data.Member m = group.get(0);
            Data.Shift shift = w.shift(m);
            Data.Member boss = w.manager(m);
            Map<String, Object> row = Json.obj(
                    "ShiftRowId", shift.rowId,
                    "ShiftName", shift.name,
                    "TotalMember", (long) group.size(),
                    "Movments", movements(w, group, step));
            if (level >= 1) {
                row.put("DirectManagerRowId", m.managerId);
                row.put("DirectManagerName", boss == null ? null : Store.fullName(boss));
                row.put("DirectManagerId", boss == null ? null : boss.code);
            }
            if (level == 2) {
                Data.MemberType category = w.category(m);
                row.put("ItemRowId", m.rowId);
                row.put("MemberId", m.code);
                row.put("MemberName", Store.fullName(m));
                row.put("CategoryRowId", m.memberTypeId);
                row.put("CategoryName", category == null ? null : category.name);
                row.put("TitleRowId", m.titleId);
                row.put("TitleName", w.titleName(m));
            }
            data.add(row);
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "data", data));
    }

    private static List<Object> movements(Workforce w, List<Data.Member> group, int stepMinutes) {
        Instant from = null, to = null;
        for (Data.Member m : group)
            for (Workforce.Session s : w.sessionsOn(m, w.today)) {
                from = from == null || s.start.isBefore(from) ? s.start : from;
                to = to == null || s.end.isAfter(to) ? s.end : to;
            }
        List<Object> out = new ArrayList<>();
        if (from == null)
            return out;
        Duration step = Duration.ofMinutes(stepMinutes);
        Instant runStart = null;
        Double runPercent = null;
        for (Instant t = from; t.isBefore(to); t = t.plus(step)) {
            Instant end = t.plus(step).isAfter(to) ? to : t.plus(step);
            Instant mid = t.plus(Duration.between(t, end).dividedBy(2));
            int working = 0, productive = 0;
            for (Data.Member m : group)
                if (w.workingAt(m, mid)) {
                    working++;
                    if (w.productiveAt(m, mid))
                        productive++;
                }
            Double percent = working == 0 ? null : Workforce.round2(productive * 100.0 / working);
            if (!Objects.equals(percent, runPercent)) {
                if (runPercent != null)
                    out.add(movement(runStart, t, runPercent));
                runStart = t;
                runPercent = percent;
            }
            if (!end.isBefore(to) && runPercent != null)
                out.add(movement(runStart, end, runPercent));
        }
        return out;
    }

    private static Map<String, Object> movement(Instant from, Instant to, double percent) {
        return Json.obj(
                "ArrivalDateTime", Dates.format(from),
                "DepartureDateTime", Dates.format(to),
                "PercentProductivityZone", percent);
    }
}
