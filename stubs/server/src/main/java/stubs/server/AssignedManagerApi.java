package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Managers assigned to projects, work packages and tasks (/api/mobile/{Get|Add|Remove}{Project|
 * Production|Task}Managers/, POST), and the member search of the manager picker
 * (/api/membermaster/SearchMemberPaging, GET).
 */
final class AssignedManagerApi implements Controller {
    private final Store store;
    private final WorkTree tree;

    AssignedManagerApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        for (WorkTree.Kind kind : WorkTree.Kind.values()) {
            router.add("/api/mobile/Get" + kind + "Managers/", req -> get(req, kind));
            router.add("/api/mobile/Add" + kind + "Managers/", req -> add(req, kind));
            router.add("/api/mobile/Remove" + kind + "Managers/", req -> remove(req, kind));
        }
        router.add("/api/membermaster/SearchMemberPaging/", this::searchMemberPaging);
    }

    /**
     * Body {ProjectRowIds | ProductionRowIds | TaskRowIds: ["id", ...]}: the managers of each
     * entity, own ones (Inheritance false) and those of the levels above (Inheritance true),
     * each row carrying the requested entity id. {status, Data:[Manager]}.
     */
    private Reply get(ApiRequest req, WorkTree.Kind kind) {
        List<Object> data = new ArrayList<>();
        for (Long id : req.bodyIds(kind + "RowIds"))
            if (tree.exists(kind, id))
                data.addAll(tree.managers(kind, id));
        return Reply.json(Json.obj("status", 200, "message", "Success", "Data", data));
    }

    /** Body {<Kind>RowId, ManagerRowIds}: assigns the members directly (once each). */
    private Reply add(ApiRequest req, WorkTree.Kind kind) {
        Long id = req.bodyId(kind + "RowId");
        String problem = check(kind, id);
        if (problem != null)
            return Reply.error(400, problem);
        List<Long> members = req.bodyIds("ManagerRowIds");
        if (members.isEmpty())
            return Reply.error(400, "No manager given.");
        for (Long memberId : members)
            if (store.member(memberId) == null)
                return Reply.error(400, "Member " + memberId + " not found.");
        for (Long memberId : members) {
            if (direct(kind, id, memberId) != null)
                continue;
            Data.ManagerAssignment a = new Data.ManagerAssignment();
            a.rowId = Store.nextId(store.data.managerAssignments, x -> x.rowId);
            a.memberId = memberId;
            if (kind == WorkTree.Kind.Project)
                a.projectId = id;
            else if (kind == WorkTree.Kind.Production)
                a.productionId = id;
            else
                a.taskId = id;
            store.data.managerAssignments.add(a);
        }
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }

    /** Body {<Kind>RowId, ManagerRowIds}: ends the members' direct assignments. */
    private Reply remove(ApiRequest req, WorkTree.Kind kind) {
        Long id = req.bodyId(kind + "RowId");
        String problem = check(kind, id);
        if (problem != null)
            return Reply.error(400, problem);
        int removed = 0;
        for (Long memberId : req.bodyIds("ManagerRowIds")) {
            Data.ManagerAssignment a = direct(kind, id, memberId);
            if (a != null && store.data.managerAssignments.remove(a))
                removed++;
        }
        if (removed == 0)
            return Reply.error(400, "The manager is not assigned here directly.");
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }

    private String check(WorkTree.Kind kind, Long id) {
        String what = kind == WorkTree.Kind.Project ? "Project" : kind == WorkTree.Kind.Production ? "Work package" : "Task";
        if (!tree.exists(kind, id))
            return what + " not found.";
        if (tree.closed(kind, id))
            return what + " is closed.";
        return null;
    }

    private Data.ManagerAssignment direct(WorkTree.Kind kind, Long id, Long memberId) {
        for (Data.ManagerAssignment a : store.data.managerAssignments)
            if (id.equals(WorkTree.entityOf(a, kind)) && memberId.equals(a.memberId))
                return a;
        return null;
    }

    /**
     * GET ?content=<text>[&page=N]. Members of the request's sites whose code or name contains the
     * text (any case), a page at a time (settings.pageSize, page 1 first):
     * {total_count, Items:[{id, MemberRowId, ItemId, FullName, Image}]}.
     */
    private Reply searchMemberPaging(ApiRequest req) {
        String content = req.query("content");
        String text = content == null ? "" : content.toLowerCase(Locale.ROOT);
        Set<Long> sites = req.sites();
        List<Data.Member> found = new ArrayList<>();
        for (Data.Member m : store.members(sites)) {
            String name = Store.fullName(m).toLowerCase(Locale.ROOT);
            String code = m.code == null ? "" : m.code.toLowerCase(Locale.ROOT);
            if (name.contains(text) || code.contains(text))
                found.add(m);
        }
        int size = store.data.settings.pageSize == null || store.data.settings.pageSize <= 0
                ? 20 : store.data.settings.pageSize;
        int page = Math.max(1, req.queryInt("page", 1));
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * size; i < found.size() && items.size() < size; i++) {
            Data.Member m = found.get(i);
            items.add(Json.obj(
                    "id", m.rowId,
                    "MemberRowId", m.rowId,
                    "ItemId", m.code,
                    "FullName", Store.fullName(m),
                    "Image", m.images.isEmpty() ? null : m.images.get(0)));
        }
        return Reply.json(Json.obj("total_count", (long) found.size(), "Items", items));
    }
}
