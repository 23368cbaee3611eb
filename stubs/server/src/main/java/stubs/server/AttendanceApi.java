package stubs.server;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attendance: the punch in / out of one member (mobile/GetClockInOutStatus, ClockInOut and the
 * photo upload), of a crew by their tags (GetValidMembersClockInOut, ClockInOutBulk) and the
 * attendance register's location update (Massupdate/LocationUpdate). Every clock action and
 * location read is kept as an event in Data.events; the member's current location follows the
 * reads, its last seen time the reads and clock actions.
 *
 * Clock state of a member = the last of its clock events: none or ClockOut = out, ClockIn or
 * ClockBreakOut = in, ClockBreakIn = on a break.
 */
final class AttendanceApi implements Controller {
    static final String CLOCK_IN = "ClockIn";
    static final String CLOCK_OUT = "ClockOut";
    static final String BREAK_IN = "ClockBreakIn";
    static final String BREAK_OUT = "ClockBreakOut";
    static final String READ = "Read";

    private static final Pattern FORM_FIELD = Pattern.compile(
            "Content-Disposition: form-data; name=\"([^\"]+)\"(; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*?)\r\n--",
            Pattern.DOTALL);

    private final Store store;
    private final SearchMemberApi tags;

    AttendanceApi(Store store) {
        this.store = store;
        this.tags = new SearchMemberApi(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/mobile/GetClockInOutStatus", this::getClockInOutStatus);
        router.add("/api/mobile/ClockInOut/", this::clockInOut);
        router.add("/api/mobile/GetValidMembersClockInOut/", this::getValidMembersClockInOut);
        router.add("/api/mobile/ClockInOutBulk/", this::clockInOutBulk);
        router.add("/apiv2/uploader/UploadClockInOutImage", this::uploadClockInOutImage);
        router.add("/api/Massupdate/LocationUpdate/", this::locationUpdate);
    }

    // ---- shared with the other controllers ----

    /** The member's events, oldest first (events at the same time keep their order). */
    static List<Data.Event> events(Store store, Long memberId) {
        List<Data.Event> out = new ArrayList<>();
        for (Data.Event e : store.data.events)
            if (memberId != null && memberId.equals(e.memberId) && Dates.parse(e.time) != null)
                out.add(e);
        out.sort(Comparator.comparing(e -> Dates.parse(e.time)));
        return out;
    }

    /** The member's last clock event (not a read), or null. */
    static Data.Event lastClock(Store store, Long memberId) {
        Data.Event last = null;
        for (Data.Event e : events(store, memberId))
            if (!READ.equals(e.type))
                last = e;
        return last;
    }

    /** Clocked in now (working or on a break). */
    static boolean clockedIn(Store store, Long memberId) {
        Data.Event last = lastClock(store, memberId);
        return last != null && !CLOCK_OUT.equals(last.type);
    }

    /** Adds an event for the member and returns it. */
    static Data.Event addEvent(Store store, Data.Member m, String type, Long locationId, String time) {
        Data.Event e = new Data.Event();
        e.rowId = Store.nextId(store.data.events, x -> x.rowId);
        e.memberId = m.rowId;
        e.type = type;
        e.locationId = locationId;
        e.time = time;
        store.data.events.add(e);
        return e;
    }

    /** A location read: the member was seen at the location at that time. */
    static void read(Store store, Data.Member m, Long locationId, String tag, String time) {
        Data.Event e = addEvent(store, m, READ, locationId, time);
        e.tagId = tag;
        m.currentLocationId = locationId;
        m.lastSeen = time;
    }

    // ---- single member ----

    /**
     * GET ?ItemRowId=. The member's current attendance: the clock events from its last clock-in
     * on, {status:200, Data:{MemberId, MemberName, ItemRowId, TotalClockedInDuration,
     * TotalBreakDuration (minutes), Movements:[{ArrivalDateTime, DepartureDateTime, Duration
     * (minutes), Location, ClockInOutType 1-4}]}}. status 400 when it has never clocked in.
     */
    private Reply getClockInOutStatus(ApiRequest req) {
        Data.Member m = store.member(req.queryId("ItemRowId"));
        if (m == null)
            return Reply.error(400, "No data found");
        List<Data.Event> session = new ArrayList<>();
        for (Data.Event e : events(store, m.rowId)) {
            if (READ.equals(e.type))
                continue;
            if (CLOCK_IN.equals(e.type))
                session.clear();
            session.add(e);
        }
        if (session.isEmpty() || !CLOCK_IN.equals(session.get(0).type))
            return Reply.error(400, "No data found");

        Instant now = Dates.now();
        List<Object> movements = new ArrayList<>();
        double worked = 0;
        double onBreak = 0;
        for (int i = 0; i < session.size(); i++) {
            Data.Event e = session.get(i);
            Instant from = Dates.parse(e.time);
            Instant to = i + 1 < session.size() ? Dates.parse(session.get(i + 1).time) : null;
            double minutes = Duration.between(from, to == null ? now : to).getSeconds() / 60.0;
            if (BREAK_IN.equals(e.type))
                onBreak += minutes;
            else if (!CLOCK_OUT.equals(e.type))
                worked += minutes;
            Data.Location l = store.location(e.locationId);
            movements.add(Json.obj(
                    "ArrivalDateTime", Dates.format(from),
                    "DepartureDateTime", Dates.format(to),
                    "Duration", to == null ? null : minutes,
                    "Location", l == null ? null : l.name,
                    "ClockInOutType", typeNumber(e.type)));
        }
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", Json.obj(
                        "MemberId", m.code,
                        "MemberName", Store.fullName(m),
                        "ItemRowId", m.rowId,
                        "TotalClockedInDuration", worked,
                        "TotalBreakDuration", onBreak,
                        "Movements", movements)));
    }

    /**
     * POST sync.ClockRequest {ItemRowId, Latitude, Longitude, clockInOutType:"ClockIn" |
     * "ClockOut" | "ClockBreakIn" | "ClockBreakOut"}: records the action where the member is,
     * with the position. {status:200, message, token} (the token names the action for the
     * photo upload); status 400 with the reason when the action does not fit the clock state.
     */
    private Reply clockInOut(ApiRequest req) {
        Data.Member m = store.member(req.bodyId("ItemRowId"));
        if (m == null)
            return Reply.error(404, "Member not found.");
        String type = req.bodyString("clockInOutType");
        String refused = refusal(m, type);
        if (refused != null)
            return Reply.error(400, refused);
        Data.Event e = addEvent(store, m, type, m.currentLocationId, Dates.format(Dates.now()));
        m.lastSeen = e.time;
        e.lat = ApiRequest.decimal(req.bodyObject().get("Latitude"));
        e.lng = ApiRequest.decimal(req.bodyObject().get("Longitude"));
        e.token = UUID.randomUUID().toString();
        return Reply.json(Json.obj("status", 200, "message", done(type), "token", e.token));
    }

    /**
     * POST multipart (no key): Token, ItemRowId, clockInOutType ("1" clock-in, "2" clock-out),
     * file-1 = the photo. The photo's file name is kept with the clock event the token names.
     * {status:200, message}; 404 when no such clock event of that member exists.
     */
    private Reply uploadClockInOutImage(ApiRequest req) {
        String token = null;
        Long itemRowId = null;
        String type = null;
        String file = null;
        Matcher f = FORM_FIELD.matcher(req.body);
        while (f.find()) {
            String name = f.group(1);
            if (f.group(2) != null) {
                if (name.equals("file-1"))
                    file = f.group(3);
            } else if (name.equals("Token")) {
                token = f.group(4).trim();
            } else if (name.equals("ItemRowId")) {
                itemRowId = ApiRequest.id(f.group(4).trim());
            } else if (name.equals("clockInOutType")) {
                type = f.group(4).trim();
            }
        }
        for (Data.Event e : store.data.events) {
            if (token != null && token.equals(e.token) && e.memberId.equals(itemRowId)
                    && String.valueOf(typeNumber(e.type)).equals(type)) {
                if (file == null)
                    return Reply.error(400, "No photo sent.");
                e.photo = file;
                return Reply.json(Json.obj("status", 200, "message", "Photo saved"));
            }
        }
        return Reply.error(404, "Clock action not found.");
    }

    // ---- crews by tag ----

    /**
     * POST {tagList:[tag...]}: for each tag held by a member of the request's sites,
     * {TagId (as sent, upper-case), ItemRowId, MemberId, FullName, ClockedInBefore (clocked in
     * now)}. {status:200, message, list}.
     */
    private Reply getValidMembersClockInOut(ApiRequest req) {
        List<Object> list = new ArrayList<>();
        for (String tag : req.bodyStrings("tagList")) {
            Data.Member m = tags.memberByTag(tag);
            if (m == null || !store.inSites(m.assignedLocationId, req.sites()))
                continue;
            list.add(Json.obj(
                    "TagId", tag.trim().toUpperCase(Locale.ROOT),
                    "ItemRowId", m.rowId,
                    "MemberId", m.code,
                    "FullName", Store.fullName(m),
                    "ClockedInBefore", clockedIn(store, m.rowId)));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "list", list));
    }

    /**
     * POST {tagList, latitude, longitude, clockInOutType:"ClockIn"|"ClockOut"}: clocks each
     * tag's member in or out. One row per tag: {tagId, itemRowId, status (200 = done), message,
     * token}.
     */
    private Reply clockInOutBulk(ApiRequest req) {
        String type = req.bodyString("clockInOutType");
        if (!CLOCK_IN.equals(type) && !CLOCK_OUT.equals(type))
            return Reply.error(400, "Unknown clock action: " + type);
        Double lat = ApiRequest.decimal(req.bodyObject().get("latitude"));
        Double lng = ApiRequest.decimal(req.bodyObject().get("longitude"));
        String now = Dates.format(Dates.now());
        List<Object> list = new ArrayList<>();
        for (String tag : req.bodyStrings("tagList")) {
            String t = tag.trim().toUpperCase(Locale.ROOT);
            Data.Member m = tags.memberByTag(t);
            if (m == null || !store.inSites(m.assignedLocationId, req.sites())) {
                list.add(Json.obj("tagId", t, "status", 404, "message", "Tag not found."));
                continue;
            }
            String refused = refusal(m, type);
            if (refused != null) {
                list.add(Json.obj("tagId", t, "itemRowId", m.rowId, "status", 400, "message", refused));
                continue;
            }
            Data.Event e = addEvent(store, m, type, m.currentLocationId, now);
            m.lastSeen = now;
            e.tagId = t;
            e.lat = lat;
            e.lng = lng;
            e.token = UUID.randomUUID().toString();
            list.add(Json.obj("tagId", t, "itemRowId", m.rowId, "status", 200, "message", done(type),
                    "token", e.token));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "list", list));
    }

    /**
     * POST sync.AttendanceUpdateRequest {TagIdList, LocationRowId, ActionDate:"yyyy/MM/dd HH:mm"}:
     * each tag's member was seen at the location then (a location read). {status:200, message,
     * result:[{TagId, Status:"200"|"404", Message}]}; status 400 for a location outside the
     * request's sites.
     */
    private Reply locationUpdate(ApiRequest req) {
        Long locationId = req.bodyId("LocationRowId");
        if (store.location(locationId) == null || !req.sites().contains(store.siteOf(locationId)))
            return Reply.error(400, "Location not found.");
        Instant when = Dates.parse(req.bodyString("ActionDate"));
        String time = Dates.format(when == null ? Dates.now() : when);
        List<Map<String, Object>> result = new ArrayList<>();
        for (String tag : req.bodyStrings("TagIdList")) {
            String t = tag.trim().toUpperCase(Locale.ROOT);
            Data.Member m = tags.memberByTag(t);
            if (m == null || !store.inSites(m.assignedLocationId, req.sites())) {
                result.add(Json.obj("TagId", t, "Status", "404", "Message", "Tag not found."));
                continue;
            }
            read(store, m, locationId, t, time);
            result.add(Json.obj("TagId", t, "Status", "200", "Message", "Updated"));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "result", result));
    }

    // ---- helpers ----

    /** Why the action does not fit the member's clock state, or null when it does. */
    private String refusal(Data.Member m, String type) {
        Data.Event last = lastClock(store, m.rowId);
        String state = last == null ? CLOCK_OUT : last.type;
        String name = Store.fullName(m);
        if (CLOCK_IN.equals(type))
            return CLOCK_OUT.equals(state) ? null : name + " is already clocked in.";
        if (CLOCK_OUT.equals(type))
            return CLOCK_OUT.equals(state) ? name + " is not clocked in." : null;
        if (BREAK_IN.equals(type)) {
            if (CLOCK_OUT.equals(state))
                return name + " is not clocked in.";
            return BREAK_IN.equals(state) ? name + " is already on a break." : null;
        }
        if (BREAK_OUT.equals(type))
            return BREAK_IN.equals(state) ? null : name + " is not on a break.";
        return "Unknown clock action: " + type;
    }

    private static String done(String type) {
        switch (type) {
            case CLOCK_IN:
                return "Clocked in";
            case CLOCK_OUT:
                return "Clocked out";
            case BREAK_IN:
                return "Break started";
            default:
                return "Break ended";
        }
    }

    /** 1 ClockIn, 2 ClockOut, 3 ClockBreakIn, 4 ClockBreakOut (the app's numbers). */
    static Integer typeNumber(String type) {
        switch (type) {
            case CLOCK_IN:
                return 1;
            case CLOCK_OUT:
                return 2;
            case BREAK_IN:
                return 3;
            case BREAK_OUT:
                return 4;
            default:
                return null;
        }
    }
}
