package stubs.server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Safety/GetAll: the safety events (falls, SOS calls) for the safety dashboard. */
final class SafetyApi implements Controller {
    private final Store store;

    SafetyApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/Safety/GetAll/", this::getAll);
    }

    /**
     * POST, empty body. The events at the request's sites, newest first:
     * {status:200, list:[{RowId, EventType, Status, Title, SiteName, LocationName, ShiftName,
     * MemberId, MemberName, Category, ActionDate, RecordTime, RespondedTime, Lat, Lng}]}.
     */
    private Reply getAll(ApiRequest req) {
        Data data = store.data;
        Set<Long> sites = req.sites();
        List<Data.SafetyEvent> events = new ArrayList<>();
        for (Data.SafetyEvent e : data.safetyEvents)
            if (sites.contains(store.siteOf(e.locationId)))
                events.add(e);
        events.sort(Comparator.comparing((Data.SafetyEvent e) -> {
            Instant at = Dates.parse(e.actionDate);
            return at == null ? Instant.MIN : at;
        }).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.SafetyEvent e : events) {
            Data.Location location = store.location(e.locationId);
            Data.Location site = store.location(store.siteOf(e.locationId));
            Data.Shift shift = Store.find(data.shifts, s -> s.rowId, e.shiftId);
            Data.Member member = store.member(e.memberId);
            Data.MemberType type = member == null ? null
                    : Store.find(data.memberTypes, t -> t.id, member.memberTypeId);
            list.add(Json.obj(
                    "RowId", e.rowId,
                    "EventType", e.eventType,
                    "Status", e.status,
                    "Title", e.title,
                    "SiteName", site == null ? null : site.name,
                    "LocationName", location == null ? null : location.name,
                    "ShiftName", shift == null ? null : shift.name,
                    "MemberId", member == null ? null : member.code,
                    "MemberName", member == null ? null : Store.fullName(member),
                    "Category", type == null ? null : type.name,
                    "ActionDate", Dates.format(e.actionDate),
                    "RecordTime", Dates.format(e.recordTime),
                    "RespondedTime", Dates.format(e.respondedTime),
                    "Lat", e.lat,
                    "Lng", e.lng));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "list", list));
    }
}
