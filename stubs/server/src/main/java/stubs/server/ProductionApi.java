package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Work package changes of the productivity screens (/api/Production/...): create (with the tasks
 * of the chosen template), update, delete, set status, and the next work package id. All POST
 * except GetIdMod (GET).
 */
final class ProductionApi implements Controller {
    private final Store store;
    private final WorkTree tree;

    ProductionApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/Production/GetIdMod/", this::getIdMod);
        router.add("/api/Production/Create/", this::create);
        router.add("/api/Production/Update/", this::update);
        router.add("/api/Production/Delete/", this::delete);
        router.add("/api/Production/SetProductionStatus/", this::setProductionStatus);
    }

    private String nextProductionCode() {
        List<String> codes = new ArrayList<>();
        for (Data.Production p : store.data.productions)
            codes.add(p.code);
        return Store.nextCode(store.data.settings.productionIdPrefix, codes);
    }

    private String nextTaskCode() {
        List<String> codes = new ArrayList<>();
        for (Data.Task t : store.data.tasks)
            codes.add(t.code);
        return Store.nextCode(store.data.settings.taskIdPrefix, codes);
    }

    private boolean codeInUse(String code, Long exceptRowId) {
        for (Data.Production p : store.data.productions)
            if (code.equalsIgnoreCase(p.code) && !p.rowId.equals(exceptRowId))
                return true;
        return false;
    }

    /** GET. The id the next work package gets: {status, ProductionId}. */
    private Reply getIdMod(ApiRequest req) {
        return Reply.json(Json.obj("status", 200, "message", "Success", "ProductionId", nextProductionCode()));
    }

    /**
     * NewProductionRequest. Creates the work package and its tasks: a task whose RowId is a
     * template task is made from that template task. Answers
     * {status, message, Production:{SavedProduction:{sync.Production}}}; 400 with the reason.
     */
    private Reply create(ApiRequest req) {
        JsonObject body = req.bodyObject();
        Data.Project project = tree.project(req.bodyId("ProjectId"));
        if (project == null || !tree.inScope(project, req.sites()))
            return Reply.error(400, "Project not found.");
        if (tree.isClosed(project.status))
            return Reply.error(400, "Project is closed.");
        String name = req.bodyString("ProductionName");
        if (name == null)
            return Reply.error(400, "Work package name is required.");
        String code = req.bodyString("ProductionId");
        if (code == null)
            code = nextProductionCode();
        if (codeInUse(code, null))
            return Reply.error(400, "Work package ID " + code + " already exists.");
        Integer status = req.bodyInt("Status");
        if (!tree.isStatus(status))
            return Reply.error(400, "Unknown status.");

        Data.Production p = new Data.Production();
        p.rowId = Store.nextId(store.data.productions, x -> x.rowId);
        p.code = code;
        p.projectId = project.rowId;
        p.useWP = false;
        p.rowOrder = (long) tree.productions(project.rowId).size() + 1;
        apply(req, p, status);
        store.data.productions.add(p);

        JsonElement tasks = body.get("Tasks");
        if (tasks != null && tasks.isJsonArray())
            addTasks(p, tasks.getAsJsonArray());

        return Reply.json(Json.obj(
                "status", 200,
                "message", "Successfully",
                "Production", Json.obj("SavedProduction", tree.syncProduction(tree.project(p.projectId), p))));
    }

    /** The form fields the app sends on create and update (absent = cleared). */
    private void apply(ApiRequest req, Data.Production p, int status) {
        p.name = req.bodyString("ProductionName");
        p.refId = req.bodyString("RefId");
        Long location = req.bodyId("LocationId");
        p.locationId = store.location(location) == null ? null : location;
        Long supervisor = req.bodyId("SupervisorId");
        p.supervisorId = store.member(supervisor) == null ? null : supervisor;
        p.startDate = Dates.format(req.bodyString("StartDate"));
        p.endDate = Dates.format(req.bodyString("EndDate"));
        p.percentOfProject = ApiRequest.decimal(req.bodyObject().get("PercentOfProject"));
        setStatus(p, status);
    }

    /** Sets the status; closing records the finished date, reopening clears it. */
    private void setStatus(Data.Production p, int status) {
        if (tree.isClosed(status) && !tree.isClosed(p.status))
            p.finishedDate = Dates.format(Dates.now());
        else if (!tree.isClosed(status))
            p.finishedDate = null;
        p.status = status;
    }

    private void addTasks(Data.Production p, JsonArray list) {
        long order = 0;
        for (JsonElement e : list) {
            if (!e.isJsonObject())
                continue;
            JsonObject o = e.getAsJsonObject();
            Data.CsiTask template = null;
            Long templateRowId = ApiRequest.id(o.get("RowId"));
            for (Data.CsiTemplate c : store.data.csiTemplates)
                for (Data.CsiTask ct : c.tasks)
                    if (templateRowId != null && templateRowId.equals(ct.rowId)) {
                        template = ct;
                        p.csiId = c.rowId;
                    }
            Data.Task t = new Data.Task();
            t.rowId = Store.nextId(store.data.tasks, x -> x.rowId);
            t.productionId = p.rowId;
            String code = ApiRequest.string(o.get("TaskId"));
            t.code = store.data.settings.autoNumberTask || code == null || code.equalsIgnoreCase("Automatic")
                    ? nextTaskCode() : code;
            String name = ApiRequest.string(o.get("TaskName"));
            t.name = name != null ? name : template == null ? null : template.name;
            Long status = ApiRequest.number(o.get("Status"));
            t.status = status != null && tree.isStatus(status.intValue()) ? status.intValue()
                    : template != null ? template.status : p.status;
            Long uom = ApiRequest.id(o.get("UOMId"));
            t.uomId = uom != null ? uom : template == null ? null : template.uomId;
            t.targetQty = ApiRequest.decimal(o.get("TargetQty"));
            t.targetHours = ApiRequest.decimal(o.get("TargetHours"));
            t.targetCost = ApiRequest.decimal(o.get("TargetCost"));
            t.percentOfProduction = ApiRequest.decimal(o.get("PercentOfProduction"));
            t.costCodeId = ApiRequest.id(o.get("CostCodeRowId"));
            t.subcontractorId = ApiRequest.id(o.get("SubcontractorRowId"));
            t.orderId = ApiRequest.string(o.get("OrderId"));
            t.orderType = ApiRequest.id(o.get("OrderType"));
            t.startDate = Dates.format(ApiRequest.string(o.get("StartDate")));
            t.endDate = Dates.format(ApiRequest.string(o.get("EndDate")));
            t.locationId = p.locationId;
            t.csiId = template == null ? null : p.csiId;
            t.rowOrder = template != null && template.rowOrder != null ? template.rowOrder : ++order;
            store.data.tasks.add(t);
        }
    }

    /** ProductionRequest (no tasks): rewrites the form fields and the status. */
    private Reply update(ApiRequest req) {
        Data.Production p = tree.production(req.bodyId("RowId"));
        if (p == null || !tree.inScope(tree.project(p.projectId), req.sites()))
            return Reply.error(404, "Work package not found.");
        if (req.bodyString("ProductionName") == null)
            return Reply.error(400, "Work package name is required.");
        Integer status = req.bodyInt("Status");
        if (!tree.isStatus(status))
            return Reply.error(400, "Unknown status.");
        String code = req.bodyString("ProductionId");
        if (code != null) {
            if (codeInUse(code, p.rowId))
                return Reply.error(400, "Work package ID " + code + " already exists.");
            p.code = code;
        }
        apply(req, p, status);
        return Reply.json(Json.obj("status", 200, "message", "Successfully", "RowId", p.rowId));
    }

    /**
     * GR {ProductionRowId}: removes the work package with its tasks, their allocations, manager
     * assignments and attachments. Success is the message "Successfully".
     */
    private Reply delete(ApiRequest req) {
        Data.Production p = tree.production(req.bodyId("ProductionRowId"));
        if (p == null || !tree.inScope(tree.project(p.projectId), req.sites()))
            return Reply.error(404, "Work package not found.");
        List<Long> taskIds = new ArrayList<>();
        for (Data.Task t : tree.tasks(p.rowId))
            taskIds.add(t.rowId);
        store.data.tasks.removeIf(t -> taskIds.contains(t.rowId));
        store.data.allocations.removeIf(a -> taskIds.contains(a.taskId));
        store.data.managerAssignments.removeIf(a -> p.rowId.equals(a.productionId) || taskIds.contains(a.taskId));
        store.data.attachments.removeIf(a ->
                ("Pr_Production_Attachement".equalsIgnoreCase(a.tableName) && p.rowId.equals(a.tableRowId))
                        || ("Pr_Task_Attachement".equalsIgnoreCase(a.tableName) && taskIds.contains(a.tableRowId)));
        store.data.productions.remove(p);
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }

    /**
     * SetStatusRequest {productionRowId, status}: the work package and each of its tasks that is
     * not closed take the status.
     */
    private Reply setProductionStatus(ApiRequest req) {
        Data.Production p = tree.production(req.bodyId("productionRowId"));
        if (p == null || !tree.inScope(tree.project(p.projectId), req.sites()))
            return Reply.error(404, "Work package not found.");
        Integer status = req.bodyInt("status");
        if (!tree.isStatus(status))
            return Reply.error(400, "Unknown status.");
        setStatus(p, status);
        String now = Dates.format(Dates.now());
        for (Data.Task t : tree.tasks(p.rowId))
            if (!tree.isClosed(t.status)) {
                t.status = status;
                if (tree.isClosed(status))
                    t.finishedDate = now;
            }
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }
}
