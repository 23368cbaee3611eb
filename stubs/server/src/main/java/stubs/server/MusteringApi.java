package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Mustering controller: who is expected at the assembly points, and who has reached one. */
final class MusteringApi implements Controller {
    private final Store store;

    MusteringApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/Mustering/GetDashboardData/", this::getDashboardData);
    }

    /**
     * POST. Expected = the members of the request's sites who are clocked in now; present = those
     * of them whose current location is a mustering location, the others are missing.
     * {status:200, message, Data:{DataList:[{ItemId, FullName, LocationName (current), ShiftName,
     * ActionDate (last seen), IsMustering (present), Category}], DataChart:{Locations:[{LocationName,
     * MemberCount (present there)}] (every mustering location of the sites), TotalPresent,
     * TotalMissing, TotalExpected}}}.
     */
    private Reply getDashboardData(ApiRequest req) {
        Data data = store.data;
        Set<Long> sites = req.sites();
        Map<Long, Long> present = new LinkedHashMap<>();
        for (Data.Location l : data.locations)
            if (l.isMustering && sites.contains(store.siteOf(l.id)))
                present.put(l.id, 0L);

        List<Object> list = new ArrayList<>();
        long totalPresent = 0;
        for (Data.Member m : store.members(sites)) {
            if (!AttendanceApi.clockedIn(store, m.rowId))
                continue;
            Data.Location at = store.location(m.currentLocationId);
            boolean mustered = at != null && present.containsKey(at.id);
            if (mustered) {
                present.put(at.id, present.get(at.id) + 1);
                totalPresent++;
            }
            Data.MemberType type = Store.find(data.memberTypes, t -> t.id, m.memberTypeId);
            Data.Shift shift = m.shiftIds.isEmpty() ? null : Store.find(data.shifts, s -> s.rowId, m.shiftIds.get(0));
            // Last seen; a member never read anywhere was last seen clocking in.
            String seen = Dates.format(m.lastSeen != null ? m.lastSeen : AttendanceApi.lastClock(store, m.rowId).time);
            list.add(Json.obj(
                    "ItemId", m.code,
                    "FullName", Store.fullName(m),
                    "LocationName", at == null ? null : at.name,
                    "ShiftName", shift == null ? null : shift.name,
                    "ActionDate", seen,
                    "IsMustering", mustered,
                    "Category", type == null ? null : type.name));
        }
        List<Object> locations = new ArrayList<>();
        for (Map.Entry<Long, Long> e : present.entrySet())
            locations.add(Json.obj("LocationName", store.location(e.getKey()).name, "MemberCount", e.getValue()));
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", Json.obj(
                        "DataList", list,
                        "DataChart", Json.obj(
                                "Locations", locations,
                                "TotalPresent", totalPresent,
                                "TotalMissing", list.size() - totalPresent,
                                "TotalExpected", (long) list.size()))));
    }
}
