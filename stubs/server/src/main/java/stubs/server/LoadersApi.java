package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's loaders that no screen calls (com.valtarex.apis GetAllMembers, GetProjects,
 * GetProjectWithDetail, GetProductionWithDetail, GetTaskWithDetail, GetProductions, GetTasks,
 * GetProductionNumberSetting, GetImages, GetPeople): the member list, the project tree, one
 * project / work package / task with its details, a project's work packages, a work package's
 * tasks, the date format, a project's images and a task's workforce. GETs: mobile/GetMembers and
 * the three GetWithDetail; the rest POST.
 */
final class LoadersApi implements Controller {
    /** Id of the company node that heads the Project/List tree. */
    private static final String COMPANY_NODE = "0";

    private final Store store;
    private final WorkTree tree;
    private final WorkforceApi workforce;

    LoadersApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
        this.workforce = new WorkforceApi(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/mobile/GetMembers", this::getMembers);
        router.add("/api/Project/List/", this::projectList);
        router.add("/api/Project/GetWithDetail", this::projectWithDetail);
        router.add("/api/Project/GetImages/", this::projectImages);
        router.add("/api/Production/GetAll/", this::productions);
        router.add("/api/Production/GetTasks/", this::tasks);
        router.add("/api/Production/GetWithDetail", this::productionWithDetail);
        router.add("/api/Production/IsAutoNumberSetting/", this::dateFormat);
        router.add("/api/task/GetPeople", this::people);
        router.add("/api/Task/GetWithDetail", this::taskWithDetail);
    }

    // ---- scope ----

    private Data.Project project(ApiRequest req, Long rowId) {
        Data.Project p = tree.project(rowId);
        return tree.inScope(p, req.sites()) ? p : null;
    }

    /** The work package when its project is in scope and, when given, is the named project. */
    private Data.Production production(ApiRequest req, Long projectRowId, Long rowId) {
        Data.Production p = tree.production(rowId);
        if (p == null || (projectRowId != null && !projectRowId.equals(p.projectId)))
            return null;
        return project(req, p.projectId) == null ? null : p;
    }

    /** The task when its work package (and project) are in scope and match the ones given. */
    private Data.Task task(ApiRequest req, Long projectRowId, Long productionRowId, Long rowId) {
        Data.Task t = tree.task(rowId);
        if (t == null || (productionRowId != null && !productionRowId.equals(t.productionId)))
            return null;
        return production(req, projectRowId, t.productionId) == null ? null : t;
    }

    // ---- members ----

    /**
     * GET ?Take&Skip&IncludeClosed. One page of the members of the request's sites,
     * {status, Data:{TotalRow, Take, Members:[ProjectNew.Member]}}.
     */
    private Reply getMembers(ApiRequest req) {
        int take = req.queryInt("Take", 1000);
        int skip = Math.max(req.queryInt("Skip", 0), 0);
        List<Data.Member> all = store.members(req.sites());
        Workforce w = new Workforce(store);
        List<Object> page = new ArrayList<>();
        for (int i = skip; i < all.size() && page.size() < take; i++)
            page.add(workforce.member(w, all.get(i)));
        return Reply.json(Json.obj("status", 200, "message", "Success",
                "Data", Json.obj("TotalRow", all.size(), "Take", take, "Members", page)));
    }

    /**
     * POST {ProjectRowId, ProductionRowId, TaskRowId}: the members now allocated to the
     * task, {status, data:[sync.AssignedPerson]}; 404 for a task not found.
     */
    private Reply people(ApiRequest req) {
        Data.Task t = task(req, req.bodyId("ProjectRowId"), req.bodyId("ProductionRowId"), req.bodyId("TaskRowId"));
        if (t == null)
            return Reply.error(404, "Task not found.");
        Workforce w = new Workforce(store);
        List<Object> list = new ArrayList<>();
        for (Long id : tree.workforce(t.rowId)) {
            Data.Member m = store.member(id);
            if (m != null)
                list.add(workforce.person(w, m));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "data", list));
    }

    // ---- projects ----

    /**
     * POST {Status, Locations}: the project tree, {Projects:[{id, projectId, parent, type, text,
     * statusId, opened}]}, headed by the company node (id "0", type "Company", no parent) under
     * which the top-level projects hang. Status "0" or none = every status, else that status
     * value; Locations (ids) = projects located in or below one of them, none = all.
     */
    private Reply projectList(ApiRequest req) {
        String status = req.bodyString("Status");
        Set<Long> locations = new LinkedHashSet<>();
        for (String id : req.bodyStrings("Locations"))
            for (Data.Location l : store.subtree(ApiRequest.id(id)))
                locations.add(l.id);
        boolean anyLocation = req.bodyStrings("Locations").isEmpty();
        List<Object> nodes = new ArrayList<>();
        nodes.add(Json.obj(
                "id", COMPANY_NODE,
                "type", "Company",
                "text", store.data.settings.companyName,
                "opened", true));
        for (Data.Project p : store.data.projects) {
            if (!tree.inScope(p, req.sites()))
                continue;
            if (status != null && !status.equals("0") && !status.equals(String.valueOf(p.status)))
                continue;
            if (!anyLocation && !locations.contains(p.locationId))
                continue;
            nodes.add(Json.obj(
                    "id", String.valueOf(p.rowId),
                    "projectId", p.code,
                    "parent", p.parentId == null ? COMPANY_NODE : String.valueOf(p.parentId),
                    "type", "Project",
                    "text", p.name,
                    "statusId", String.valueOf(p.status),
                    "opened", false));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "Projects", nodes));
    }

    /**
     * GET ?ProjectRowId: the project with contacts, images, attachments and every work package
     * and task, {status, Project:ProjectNew.Project}; 404 for a project not found.
     */
    private Reply projectWithDetail(ApiRequest req) {
        Data.Project p = project(req, req.queryId("ProjectRowId"));
        if (p == null)
            return Reply.error(404, "Project not found.");
        return Reply.json(Json.obj("status", 200, "message", "Success", "Project", tree.projectDetail(p, true)));
    }

    /**
     * POST {RowId, TableName:"Pr_Project_image"}: a bare array of the project's images
     * [{RowId, ImgUrl}]; empty for another table or a project not found.
     */
    private Reply projectImages(ApiRequest req) {
        List<Object> out = new ArrayList<>();
        Data.Project p = project(req, req.bodyId("RowId"));
        if (p != null && "Pr_Project_image".equalsIgnoreCase(req.bodyString("TableName")))
            for (Data.Image i : p.images)
                out.add(Json.obj("RowId", i.rowId, "ImgUrl", i.url));
        return Reply.json(out);
    }

    // ---- work packages and tasks ----

    /**
     * POST {ProjectId}: the project's work packages with their tasks,
     * {status, Productions:[sync.Production]}; 404 for a project not found.
     */
    private Reply productions(ApiRequest req) {
        Data.Project project = project(req, req.bodyId("ProjectId"));
        if (project == null)
            return Reply.error(404, "Project not found.");
        List<Object> list = new ArrayList<>();
        for (Data.Production p : tree.productions(project.rowId)) {
            List<Object> tasks = new ArrayList<>();
            for (Data.Task t : tree.tasks(p.rowId))
                tasks.add(syncTask(t));
            Map<String, Object> row = tree.syncProduction(project, p);
            row.put("Tasks", tasks);
            list.add(row);
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "Productions", list));
    }

    /** POST {ProductionRowId}: {status, data:[sync.Task]}; 404 for a work package not found. */
    private Reply tasks(ApiRequest req) {
        Data.Production p = production(req, null, req.bodyId("ProductionRowId"));
        if (p == null)
            return Reply.error(404, "Work package not found.");
        List<Object> list = new ArrayList<>();
        for (Data.Task t : tree.tasks(p.rowId))
            list.add(syncTask(t));
        return Reply.json(Json.obj("status", 200, "message", "Success", "data", list));
    }

    /**
     * GET ?ProjectRowId&ProductionRowId: the work package with its tasks and attachments,
     * {status, Production:ProjectNew.Production}; 404 for a work package not found.
     */
    private Reply productionWithDetail(ApiRequest req) {
        Data.Production p = production(req, req.queryId("ProjectRowId"), req.queryId("ProductionRowId"));
        if (p == null)
            return Reply.error(404, "Work package not found.");
        return Reply.json(Json.obj("status", 200, "message", "Success", "Production", tree.production(p, true)));
    }

    /**
     * GET ?ProjectRowId&ProductionRowId&TaskRowId: {status, Task:ProjectNew.Task}; 404 for a task
     * not found.
     */
    private Reply taskWithDetail(ApiRequest req) {
        Data.Task t = task(req, req.queryId("ProjectRowId"), req.queryId("ProductionRowId"), req.queryId("TaskRowId"));
        if (t == null)
            return Reply.error(404, "Task not found.");
        return Reply.json(Json.obj("status", 200, "message", "Success", "Task", tree.task(t)));
    }

    /** POST. {status, DateFormat}: the date pattern (as GeneralSettings/GetDateTimeFormat). */
    private Reply dateFormat(ApiRequest req) {
        return Reply.json(Json.obj("status", 200, "message", "Success", "DateFormat", store.data.settings.dateFormat));
    }

    // ---- shapes ----

    /** sync.Task (UOMId, SubcontractorRowId, OrderType and the hours / cost as text). */
    private Map<String, Object> syncTask(Data.Task t) {
        return Json.obj(
                "RowId", t.rowId,
                "RefId", t.refId,
                "TaskId", t.code,
                "TaskName", t.name,
                "ProductionRowId", t.productionId,
                "Status", t.status,
                "UOMId", t.uomId == null ? null : String.valueOf(t.uomId),
                "TargetQty", t.targetQty,
                "CapturedQty", WorkTree.captured(t),
                "PercentOfProduction", t.percentOfProduction,
                "PercentOfCompleted", Json.num(Math.round(tree.percent(t) * 100) / 100.0),
                "TargetHours", Json.num(t.targetHours),
                "TargetCost", Json.num(t.targetCost),
                "LocationRowId", t.locationId,
                "ManagerRowId", t.managerId,
                "SubcontractorRowId", t.subcontractorId == null ? null : String.valueOf(t.subcontractorId),
                "CostCodeRowId", t.costCodeId,
                "OrderId", t.orderId,
                "OrderType", t.orderType == null ? null : String.valueOf(t.orderType),
                "StartDate", Dates.format(t.startDate),
                "EndDate", Dates.format(t.endDate),
                "FinishedDate", Dates.format(t.finishedDate),
                "PeopleWorkForceLocalCount", (long) tree.workforce(t.rowId).size(),
                "RowOrder", t.rowOrder);
    }
}
