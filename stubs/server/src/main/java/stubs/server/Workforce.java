package stubs.server;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attendance as the dashboards read it, worked out from the members' clock and location events
 * (Data.events) at one moment ("now"):
 * - a session runs from a ClockIn to the next ClockOut; a member is present (clocked in) while
 *   the last session is open, as the punch screens have it;
 * - within a session each event starts a segment at its location (an event without a location
 *   keeps the previous one) that lasts until the next event, the ClockOut or now; segments
 *   between ClockBreakIn and ClockBreakOut are breaks;
 * - productive time is time outside breaks in a location marked as productivity zone,
 *   unproductive time the rest outside breaks; worked time is both;
 * - days are UTC days and a session belongs to the day it started; shift times are UTC.
 * Also the member lookups the dashboard rows share (category, title, shift, manager...).
 */
final class Workforce {
    /** A stretch of a session at one location. */
    static final class Segment {
        Instant from;
        Instant to;
        Long locationId;
        boolean onBreak;
    }

    /** From a ClockIn to its ClockOut (clockOut null while open; end is then now). */
    static final class Session {
        Data.Event clockIn;
        Data.Event clockOut;
        Instant start;
        Instant end;
        boolean open;
        final List<Segment> segments = new ArrayList<>();

        Long lastLocation() {
            return segments.isEmpty() ? clockIn.locationId : segments.get(segments.size() - 1).locationId;
        }
    }

    final Store store;
    final WorkTree work;
    final Instant now;
    final LocalDate today;
    private final Map<Long, List<Session>> sessions = new HashMap<>();
    private final Map<Long, Data.Event> lastEvents = new HashMap<>();

    Workforce(Store store) {
        this.store = store;
        this.work = new WorkTree(store);
        this.now = Dates.now();
        this.today = now.atOffset(ZoneOffset.UTC).toLocalDate();
        Map<Long, List<Data.Event>> byMember = new HashMap<>();
        for (Data.Event e : store.data.events) {
            Instant t = Dates.parse(e.time);
            if (e.memberId == null || t == null || t.isAfter(now))
                continue;
            byMember.computeIfAbsent(e.memberId, k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<Long, List<Data.Event>> entry : byMember.entrySet()) {
            List<Data.Event> list = entry.getValue();
            list.sort(Comparator.comparing((Data.Event e) -> Dates.parse(e.time))
                    .thenComparing(e -> e.rowId == null ? 0L : e.rowId));
            sessions.put(entry.getKey(), build(list));
            lastEvents.put(entry.getKey(), list.get(list.size() - 1));
        }
    }

    private List<Session> build(List<Data.Event> events) {
        List<Session> out = new ArrayList<>();
        Session s = null;
        for (Data.Event e : events) {
            Instant t = Dates.parse(e.time);
            if ("ClockIn".equals(e.type)) {
                if (s != null)
                    close(s, t, null);
                s = new Session();
                s.clockIn = e;
                s.start = t;
                s.open = true;
                segment(s, t, e.locationId, false);
                out.add(s);
            } else if (s != null && s.open) {
                if ("ClockOut".equals(e.type)) {
                    close(s, t, e);
                    s = null;
                } else {
                    Segment last = s.segments.get(s.segments.size() - 1);
                    boolean onBreak = "ClockBreakIn".equals(e.type) || (!"ClockBreakOut".equals(e.type) && last.onBreak);
                    segment(s, t, e.locationId != null ? e.locationId : last.locationId, onBreak);
                }
            }
        }
        if (s != null && s.open) {
            s.end = now;
            s.segments.get(s.segments.size() - 1).to = now;
        }
        return out;
    }

    private static void segment(Session s, Instant from, Long locationId, boolean onBreak) {
        if (!s.segments.isEmpty())
            s.segments.get(s.segments.size() - 1).to = from;
        Segment seg = new Segment();
        seg.from = from;
        seg.to = from;
        seg.locationId = locationId;
        seg.onBreak = onBreak;
        s.segments.add(seg);
    }

    private static void close(Session s, Instant end, Data.Event clockOut) {
        s.open = false;
        s.end = end;
        s.clockOut = clockOut;
        s.segments.get(s.segments.size() - 1).to = end;
    }

    // ---- sessions and presence ----

    List<Session> sessions(Data.Member m) {
        List<Session> list = sessions.get(m.rowId);
        return list == null ? new ArrayList<>() : list;
    }

    /** The open session of a present member, else null. */
    Session current(Data.Member m) {
        List<Session> list = sessions(m);
        Session last = list.isEmpty() ? null : list.get(list.size() - 1);
        return last != null && last.open ? last : null;
    }

    boolean present(Data.Member m) {
        return current(m) != null;
    }

    /** The sessions started on a day. */
    List<Session> sessionsOn(Data.Member m, LocalDate day) {
        List<Session> out = new ArrayList<>();
        for (Session s : sessions(m))
            if (day(s.start).equals(day))
                out.add(s);
        return out;
    }

    /** The member's last event when it is a location read after the last session (seen without clocking in). */
    Data.Event readWithoutClockIn(Data.Member m) {
        Data.Event last = lastEvents.get(m.rowId);
        if (last == null || !"Read".equals(last.type) || present(m))
            return null;
        List<Session> list = sessions(m);
        Instant t = Dates.parse(last.time);
        if (!day(t).equals(today) || (!list.isEmpty() && !list.get(list.size() - 1).end.isBefore(t)))
            return null;
        return last;
    }

    /** Where a present member is now. */
    Long currentLocation(Data.Member m) {
        Session s = current(m);
        return s == null ? null : s.lastLocation();
    }

    /** Since when a present member is at the current location. */
    Instant atLocationSince(Data.Member m) {
        Session s = current(m);
        if (s == null)
            return null;
        Instant since = s.segments.get(s.segments.size() - 1).from;
        for (int i = s.segments.size() - 1; i >= 0 && same(s.segments.get(i).locationId, s.lastLocation()); i--)
            since = s.segments.get(i).from;
        return since;
    }

    /** Present members of the roster (members assigned to the sites). */
    List<Data.Member> present(Set<Long> sites) {
        List<Data.Member> out = new ArrayList<>();
        for (Data.Member m : store.members(sites))
            if (present(m))
                out.add(m);
        return out;
    }

    /** Present members (of any site) who are now at one of the locations. */
    List<Data.Member> presentAt(Set<Long> locationIds) {
        List<Data.Member> out = new ArrayList<>();
        for (Data.Member m : store.data.members)
            if (present(m) && locationIds.contains(currentLocation(m)))
                out.add(m);
        return out;
    }

    // ---- time figures (minutes) ----

    static long minutes(Instant from, Instant to) {
        return from == null || to == null ? 0 : Math.max(0, Duration.between(from, to).toMinutes());
    }

    /** Productive (kind 0), unproductive (1) or break (2) minutes of a session. */
    long minutes(Session s, int kind) {
        long sum = 0;
        for (Segment seg : s.segments) {
            int k = seg.onBreak ? 2 : productive(seg.locationId) ? 0 : 1;
            if (k == kind)
                sum += minutes(seg.from, seg.to);
        }
        return sum;
    }

    long worked(Session s) {
        return minutes(s, 0) + minutes(s, 1);
    }

    long worked(List<Session> list) {
        long sum = 0;
        for (Session s : list)
            sum += worked(s);
        return sum;
    }

    /** The first productive segment of a session, or null. */
    Segment firstProductive(Session s) {
        for (Segment seg : s.segments)
            if (!seg.onBreak && productive(seg.locationId))
                return seg;
        return null;
    }

    /** The last productive segment of a session, or null. */
    Segment lastProductive(Session s) {
        Segment found = null;
        for (Segment seg : s.segments)
            if (!seg.onBreak && productive(seg.locationId))
                found = seg;
        return found;
    }

    /** Whether the member is in a productivity zone (and not on a break) at the moment. */
    boolean productiveAt(Data.Member m, Instant t) {
        for (Session s : sessions(m))
            for (Segment seg : s.segments)
                if (!t.isBefore(seg.from) && t.isBefore(seg.to))
                    return !seg.onBreak && productive(seg.locationId);
        return false;
    }

    /** Whether the member is clocked in at the moment. */
    boolean workingAt(Data.Member m, Instant t) {
        for (Session s : sessions(m))
            if (!t.isBefore(s.start) && t.isBefore(s.end))
                return true;
        return false;
    }

    // ---- shifts ----

    /** The member's first known shift, or null. */
    Data.Shift shift(Data.Member m) {
        for (Long id : m.shiftIds) {
            Data.Shift s = Store.find(store.data.shifts, x -> x.rowId, id);
            if (s != null)
                return s;
        }
        return null;
    }

    static Instant shiftStart(Data.Shift s, LocalDate day) {
        LocalTime t = time(s == null ? null : s.startTime);
        return t == null ? null : day.atTime(t).toInstant(ZoneOffset.UTC);
    }

    /** The shift end on a day; an end before the start falls on the next day. */
    static Instant shiftEnd(Data.Shift s, LocalDate day) {
        LocalTime start = time(s == null ? null : s.startTime);
        LocalTime end = time(s == null ? null : s.endTime);
        if (end == null)
            return null;
        return day.plusDays(start != null && !end.isAfter(start) ? 1 : 0).atTime(end).toInstant(ZoneOffset.UTC);
    }

    /** Net minutes of a shift (8 hours when its times are unknown). */
    static long shiftMinutes(Data.Shift s) {
        Instant start = shiftStart(s, LocalDate.EPOCH);
        Instant end = shiftEnd(s, LocalDate.EPOCH);
        return start == null || end == null ? 480 : minutes(start, end);
    }

    private static LocalTime time(String text) {
        try {
            return text == null ? null : LocalTime.parse(text.length() == 4 ? "0" + text : text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Minutes the member came after the shift start on the day (0 when on time or absent). */
    long lateMinutes(Data.Member m, LocalDate day) {
        List<Session> list = sessionsOn(m, day);
        Instant start = shiftStart(shift(m), day);
        if (list.isEmpty() || start == null)
            return 0;
        return minutes(start, list.get(0).start);
    }

    /**
     * The session of the day that ended before the shift end (the member left and has not come
     * back that day), else null.
     */
    Session earlyDeparture(Data.Member m, LocalDate day) {
        List<Session> list = sessionsOn(m, day);
        Instant end = shiftEnd(shift(m), day);
        if (list.isEmpty() || end == null)
            return null;
        Session last = list.get(list.size() - 1);
        return last.clockOut != null && Dates.parse(last.clockOut.time).isBefore(end) ? last : null;
    }

    // ---- pay ----

    /** Hourly rate of the member's pay scale (a day is 8 hours, a month 26 days). */
    double rate(Data.Member m) {
        Data.PayScale p = payScale(m);
        if (p == null)
            return 0;
        if ("Day".equalsIgnoreCase(p.perWhat))
            return p.amount / 8;
        if ("Month".equalsIgnoreCase(p.perWhat))
            return p.amount / (26 * 8);
        return p.amount;
    }

    Data.PayScale payScale(Data.Member m) {
        return Store.find(store.data.payScales, p -> p.rowId, m.payScaleId);
    }

    /**
     * Minutes of a day's work split as {normal, overtime, weekend}: on Saturday and Sunday all
     * of it is weekend time, otherwise what exceeds the shift's net minutes is overtime.
     */
    long[] split(Data.Member m, LocalDate day) {
        long worked = worked(sessionsOn(m, day));
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY)
            return new long[]{0, 0, worked};
        long normal = Math.min(worked, shiftMinutes(shift(m)));
        return new long[]{normal, worked - normal, 0};
    }

    /** Labour cost of a day's work at the pay scale's rate and multipliers. */
    double cost(Data.Member m, LocalDate day) {
        long[] parts = split(m, day);
        Data.PayScale p = payScale(m);
        double rate = rate(m);
        double overtime = p == null ? 1 : p.overTime;
        double weekend = p == null ? 1 : p.weekend;
        return (parts[0] * rate + parts[1] * rate * overtime + parts[2] * rate * weekend) / 60.0;
    }

    // ---- allocations ----

    /** The member's current task allocation, or null. */
    Data.Allocation allocation(Data.Member m) {
        Data.Allocation found = null;
        for (Data.Allocation a : store.data.allocations) {
            Instant assigned = Dates.parse(a.assigned);
            if (m.rowId.equals(a.memberId) && a.unassigned == null && (assigned == null || !assigned.isAfter(now)))
                found = a;
        }
        return found;
    }

    Data.Task task(Data.Member m) {
        Data.Allocation a = allocation(m);
        return a == null ? null : work.task(a.taskId);
    }

    // ---- names ----

    Data.MemberType category(Data.Member m) {
        return Store.find(store.data.memberTypes, t -> t.id, m.memberTypeId);
    }

    String categoryName(Data.Member m) {
        Data.MemberType t = category(m);
        return t == null ? null : t.name;
    }

    String titleName(Data.Member m) {
        Data.Option o = Store.find(store.data.titles, x -> x.id, m.titleId);
        return o == null ? null : o.value;
    }

    String tradeName(Data.Member m) {
        Data.Option o = Store.find(store.data.trades, x -> x.id, m.tradeId);
        return o == null ? null : o.value;
    }

    String gradeName(Data.Member m) {
        Data.Grade g = Store.find(store.data.grades, x -> x.rowId, m.gradeId);
        return g == null ? null : g.name;
    }

    Data.Subcontractor subcontractor(Data.Member m) {
        return Store.find(store.data.subcontractors, s -> s.rowId, m.subcontractorId);
    }

    String subcontractorName(Data.Member m) {
        Data.Subcontractor s = subcontractor(m);
        return s == null ? null : s.name;
    }

    Data.Member manager(Data.Member m) {
        return store.member(m.managerId);
    }

    String managerName(Data.Member m) {
        Data.Member boss = manager(m);
        return boss == null ? null : Store.fullName(boss);
    }

    String shiftName(Data.Member m) {
        Data.Shift s = shift(m);
        return s == null ? null : s.name;
    }

    String locationName(Long id) {
        Data.Location l = store.location(id);
        return l == null ? null : l.name;
    }

    boolean productive(Long locationId) {
        Data.Location l = store.location(locationId);
        return l != null && l.productivityZone;
    }

    /** The location and every location below it. */
    Set<Long> below(Long locationId) {
        Set<Long> out = new LinkedHashSet<>();
        for (Data.Location l : store.subtree(locationId))
            out.add(l.id);
        return out;
    }

    static LocalDate day(Instant t) {
        return t.atOffset(ZoneOffset.UTC).toLocalDate();
    }

    static String date(Instant t) {
        return Dates.format(t);
    }

    static String date(LocalDate day) {
        return Dates.format(day.atStartOfDay().toInstant(ZoneOffset.UTC));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static boolean same(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }
}
