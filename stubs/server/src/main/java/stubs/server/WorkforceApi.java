package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A task's workforce (AssignedPeople, AssignPeople, ReassignPeople): the people lists by filter
 * and the allocations of members to tasks (Data.allocations: member, task, shift, trade, assigned
 * and unassigned time; a current allocation has no unassigned time). All POST.
 *
 * A member's ProductivityStatus here: "offsite" when not clocked in, "idle" when clocked in and on
 * no task, "active" when on a task and in a productivity zone (not on a break), else "inactive".
 */
final class WorkforceApi implements Controller {
    private final Store store;
    private final WorkTree tree;

    WorkforceApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/mobile/GetPeopleByFilterPaging/", this::getPeopleByFilterPaging);
        router.add("/api/Production/GetAllPeopleByFilter", this::getAllPeopleByFilter);
        router.add("/api/task/AssignPeople/", this::assignPeople);
        router.add("/api/Production/RemovePeople/", this::removePeople);
    }

    // ---- lists ----

    /**
     * {TagIds?, TradeRowId?, GradeRowId?, SubcontractorRowId?, CategoryRowId?, ForemanRowId?,
     * ProjectRowId?, ProductionRowId?, TaskRowId?, Take, Skip, ReturnRowCount}. The members of the
     * request's sites: with ForemanRowId the foreman and everyone reporting to him (at any depth);
     * otherwise those now allocated to the task (or to a task of the work package / project);
     * with none of these, all. The other filters narrow that. ReturnRowCount: {status, Data:
     * {TotalCount}} (400 when there is none); else one page {status, Data:{TotalCount, Take,
     * Members:[ProjectNew.Member]}}.
     */
    private Reply getPeopleByFilterPaging(ApiRequest req) {
        Workforce w = new Workforce(store);
        List<Data.Member> all = new ArrayList<>();
        Long foreman = req.bodyId("ForemanRowId");
        Set<Long> team = foreman == null ? null : team(foreman);
        Set<Long> tasks = foreman != null ? null : tasks(req);
        for (Data.Member m : store.members(req.sites())) {
            if (team != null && !team.contains(m.rowId))
                continue;
            if (tasks != null && (w.allocation(m) == null || !tasks.contains(w.allocation(m).taskId)))
                continue;
            if (matches(m, req.bodyId("TradeRowId"), req.bodyId("GradeRowId"), req.bodyId("SubcontractorRowId"),
                    req.bodyId("CategoryRowId"), req.bodyStrings("TagIds")))
                all.add(m);
        }
        if (Boolean.TRUE.equals(req.bodyBool("ReturnRowCount"))) {
            if (all.isEmpty())
                return Reply.error(400, "No data found");
            return Reply.json(Json.obj("status", 200, "message", "Success", "Data", Json.obj("TotalCount", all.size())));
        }
        Integer take = req.bodyInt("Take");
        Integer skip = req.bodyInt("Skip");
        int from = skip == null ? 0 : Math.max(skip, 0);
        int to = take == null ? all.size() : (int) Math.min(all.size(), (long) from + Math.max(take, 0));
        List<Object> page = new ArrayList<>();
        for (int i = from; i < to; i++)
            page.add(member(w, all.get(i)));
        return Reply.json(Json.obj("status", 200, "message", "Success",
                "Data", Json.obj("TotalCount", all.size(), "Take", take, "Members", page)));
    }

    /**
     * {formanId?, subContractorRowId?, categoryRowId?, tradeRowId?, gradeRowId?}: the members of
     * the request's sites who report to the foreman (when given) and match the other filters,
     * {status, data:[AssignedPerson]} with the task each one is on now.
     */
    private Reply getAllPeopleByFilter(ApiRequest req) {
        Workforce w = new Workforce(store);
        Long foreman = req.bodyId("formanId");
        List<Object> list = new ArrayList<>();
        for (Data.Member m : store.members(req.sites()))
            if ((foreman == null || foreman.equals(m.managerId))
                    && matches(m, req.bodyId("tradeRowId"), req.bodyId("gradeRowId"), req.bodyId("subContractorRowId"),
                    req.bodyId("categoryRowId"), new ArrayList<>()))
                list.add(person(w, m));
        return Reply.json(Json.obj("status", 200, "message", "Success", "data", list));
    }

    /** The foreman and the members below him. */
    private Set<Long> team(Long foreman) {
        Set<Long> out = new LinkedHashSet<>();
        out.add(foreman);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Data.Member m : store.data.members)
                if (m.managerId != null && out.contains(m.managerId) && out.add(m.rowId))
                    grew = true;
        }
        return out;
    }

    /** Task ids named by TaskRowId, else ProductionRowId, else ProjectRowId; null for no filter. */
    private Set<Long> tasks(ApiRequest req) {
        Set<Long> out = new LinkedHashSet<>();
        Long task = req.bodyId("TaskRowId");
        Long production = req.bodyId("ProductionRowId");
        Long project = req.bodyId("ProjectRowId");
        if (task != null)
            out.add(task);
        else if (production != null)
            for (Data.Task t : tree.tasks(production))
                out.add(t.rowId);
        else if (project != null)
            for (Data.Production p : tree.productions(project))
                for (Data.Task t : tree.tasks(p.rowId))
                    out.add(t.rowId);
        else
            return null;
        return out;
    }

    /** The filters the people lists share; null = no filter. A category takes its sub-categories. */
    private boolean matches(Data.Member m, Long trade, Long grade, Long subcontractor, Long category, List<String> tags) {
        if (trade != null && !trade.equals(m.tradeId))
            return false;
        if (grade != null && !grade.equals(m.gradeId))
            return false;
        if (subcontractor != null && !subcontractor.equals(m.subcontractorId))
            return false;
        if (category != null && !inCategory(m.memberTypeId, category))
            return false;
        if (!tags.isEmpty()) {
            for (String tag : tags)
                for (Data.AccessCard c : m.accessCards)
                    if (c.active && tag.equalsIgnoreCase(c.tagId))
                        return true;
            return false;
        }
        return true;
    }

    private boolean inCategory(Long typeId, Long category) {
        for (int guard = 0; typeId != null && guard < 100; guard++) {
            if (typeId.equals(category))
                return true;
            Data.MemberType t = Store.find(store.data.memberTypes, x -> x.id, typeId);
            typeId = t == null ? null : t.parentId;
        }
        return false;
    }

    private static String status(Workforce w, Data.Member m) {
        if (!w.present(m))
            return "offsite";
        if (w.allocation(m) == null)
            return "idle";
        Workforce.Session s = w.current(m);
        Workforce.Segment last = s.segments.get(s.segments.size() - 1);
        return !last.onBreak && w.productive(last.locationId) ? "active" : "inactive";
    }

    private static List<String> tags(Data.Member m) {
        List<String> out = new ArrayList<>();
        for (Data.AccessCard c : m.accessCards)
            if (c.active && c.tagId != null)
                out.add(c.tagId);
        return out;
    }

    /** ProjectNew.Member. */
    Map<String, Object> member(Workforce w, Data.Member m) {
        Data.Allocation a = w.allocation(m);
        Data.Grade grade = Store.find(store.data.grades, x -> x.rowId, m.gradeId);
        return Json.obj(
                "ItemRowId", m.rowId,
                "MemberRowId", m.rowId,
                "MemberId", m.code,
                "FirstName", m.firstName,
                "LastName", m.lastName,
                "FullName", Store.fullName(m),
                "CategoryId", m.memberTypeId,
                "CategoryName", w.categoryName(m),
                "GradeId", m.gradeId,
                "GradeName", grade == null ? null : grade.name,
                "SubContractorId", m.subcontractorId,
                "SubContractorName", w.subcontractorName(m),
                "MemberTradeRowId", m.tradeId,
                "MemberTradeName", w.tradeName(m),
                "HistoryTradeRowId", a == null ? null : a.tradeId,
                "CurrentLocationRowId", m.currentLocationId,
                "CurrentLocationName", w.locationName(m.currentLocationId),
                "AssignedLocationRowId", m.assignedLocationId,
                "AssignedLocationName", w.locationName(m.assignedLocationId),
                "TagIds", tags(m),
                "Images", m.images,
                "ProductivityStatus", status(w, m),
                "TaskRowId", a == null ? null : a.taskId,
                "ParentRowID", m.managerId,
                "ForemanRowId", m.managerId,
                "ExcludeTracking", m.excludeTracking);
    }

    /** sync.AssignedPerson: the member fields with the task, work package and project he is on. */
    Map<String, Object> person(Workforce w, Data.Member m) {
        Map<String, Object> out = member(w, m);
        out.remove("TagIds");
        out.put("AccessCardId", String.join(",", tags(m)));
        Data.Allocation a = w.allocation(m);
        Data.Task t = a == null ? null : tree.task(a.taskId);
        Data.Production p = t == null ? null : tree.production(t.productionId);
        Data.Project j = p == null ? null : tree.project(p.projectId);
        out.put("TaskName", t == null ? null : t.name);
        out.put("TaskStatus", t == null ? null : t.status);
        out.put("ProductionRowId", p == null ? null : p.rowId);
        out.put("ProductionName", p == null ? null : p.name);
        out.put("ProductionStatus", p == null ? null : p.status);
        out.put("ProjectRowId", j == null ? null : j.rowId);
        out.put("ProjectName", j == null ? null : j.name);
        out.put("ProjectStatus", j == null ? null : j.status);
        return out;
    }

    // ---- allocations ----

    /** The task of the request, when it is in the caller's sites and its work package matches. */
    private Data.Task task(ApiRequest req) {
        Data.Task t = tree.task(req.bodyId("TaskRowId"));
        Data.Production p = t == null ? null : tree.production(t.productionId);
        Long production = req.bodyId("ProductionRowId");
        if (p == null || (production != null && !production.equals(p.rowId))
                || !tree.inScope(tree.project(p.projectId), req.sites()))
            return null;
        return t;
    }

    /**
     * {ProductionRowId, TaskRowId, ShiftRowId, memberRowIds, Members:[{MemberRowId, TradeRowId?}]}:
     * each member leaves the task he is on and is allocated to this one with the shift and the
     * trade (his own trade when none is given), from now. {status:200} or {status, message}.
     */
    private Reply assignPeople(ApiRequest req) {
        Data.Task t = task(req);
        if (t == null)
            return Reply.error(404, "Task not found.");
        if (tree.isClosed(t.status))
            return Reply.error(400, "Task is closed.");
        Data.Shift shift = Store.find(store.data.shifts, s -> s.rowId, req.bodyId("ShiftRowId"));
        if (shift == null)
            return Reply.error(400, "Shift not found.");
        List<Long> ids = req.bodyIds("memberRowIds");
        if (ids.isEmpty())
            return Reply.error(400, "No members to allocate.");
        for (Long id : ids)
            if (store.member(id) == null)
                return Reply.error(404, "Member " + id + " not found.");
        String now = Dates.format(Dates.now());
        for (Long id : ids) {
            Data.Member m = store.member(id);
            close(m.rowId, null, now);
            Data.Allocation a = new Data.Allocation();
            a.rowId = Store.nextId(store.data.allocations, x -> x.rowId);
            a.memberId = m.rowId;
            a.taskId = t.rowId;
            a.shiftId = shift.rowId;
            Long trade = tradeOf(req, m.rowId);
            a.tradeId = trade != null ? trade : m.tradeId;
            a.assigned = now;
            store.data.allocations.add(a);
        }
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }

    /** The TradeRowId sent for the member in Members, or null. */
    private static Long tradeOf(ApiRequest req, Long memberId) {
        JsonElement list = req.bodyObject().get("Members");
        if (list != null && list.isJsonArray())
            for (JsonElement e : list.getAsJsonArray())
                if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();
                    if (memberId.equals(ApiRequest.id(o.get("MemberRowId"))))
                        return ApiRequest.id(o.get("TradeRowId"));
                }
        return null;
    }

    /** Ends the member's current allocations (only those on the task, when one is given). */
    private int close(Long memberId, Long taskId, String time) {
        int n = 0;
        for (Data.Allocation a : store.data.allocations)
            if (memberId.equals(a.memberId) && a.unassigned == null && (taskId == null || taskId.equals(a.taskId))) {
                a.unassigned = time;
                n++;
            }
        return n;
    }

    /**
     * GR {ProductionRowId, TaskRowId, memberRowIds}: the members leave the task from now.
     * {status:200} or {status, message}.
     */
    private Reply removePeople(ApiRequest req) {
        Data.Task t = task(req);
        if (t == null)
            return Reply.error(404, "Task not found.");
        List<Long> ids = req.bodyIds("memberRowIds");
        if (ids.isEmpty())
            return Reply.error(400, "No members to deallocate.");
        String now = Dates.format(Dates.now());
        int n = 0;
        for (Long id : ids)
            n += close(id, t.rowId, now);
        if (n == 0)
            return Reply.error(400, "The members are not allocated to this task.");
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }
}
