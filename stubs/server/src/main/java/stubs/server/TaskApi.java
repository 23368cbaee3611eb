package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tasks of the productivity screens (CaptureWorkPackage, NewTask, CaptureTask, MyTasks,
 * NewMyTask, CaptureMyTask): one task, the foreman's tasks, create / update (body = the app's
 * sync.Task), capture a quantity, set the status, delete, and the default tasks of the task
 * templates. GETs: mobile/GetTask, mobile/GetMyTask; the rest POST.
 */
final class TaskApi implements Controller {
    private final Store store;
    private final WorkTree tree;

    TaskApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/mobile/GetTask/", this::getTask);
        router.add("/api/mobile/GetMyTask/", this::getMyTask);
        router.add("/api/Task/Create/", this::create);
        router.add("/api/Task/Update/", this::update);
        router.add("/api/Production/SetTaskQty/", this::setTaskQty);
        router.add("/api/Production/SetTaskStatus/", this::setTaskStatus);
        router.add("/api/Production/DeleteTask/", this::deleteTask);
        router.add("/api/CSITask/GetList/", this::csiTasks);
    }

    /** The task when it exists and its project lies in the request's sites, else null. */
    private Data.Task task(ApiRequest req, Long rowId) {
        Data.Task t = tree.task(rowId);
        if (t == null)
            return null;
        Data.Production p = tree.production(t.productionId);
        return p != null && tree.inScope(tree.project(p.projectId), req.sites()) ? t : null;
    }

    /** GET ?TaskRowId&IncludeClosed. {status, Data:ProjectNew.Task}; a closed task only when asked. */
    private Reply getTask(ApiRequest req) {
        Data.Task t = task(req, req.queryId("TaskRowId"));
        if (t == null || (tree.isClosed(t.status) && !req.queryBool("IncludeClosed", false)))
            return Reply.error(404, "Task not found.");
        return Reply.json(Json.obj("status", 200, "message", "Success", "Data", tree.task(t)));
    }

    /**
     * GET ?ForemanRowId. The tasks the member manages in the request's sites: those he is the
     * task manager of, or is assigned to as a manager of the task, its work package or project
     * (closed ones too). {status, Data:[ProjectNew.Task]}; 400 "No data found" when none.
     */
    private Reply getMyTask(ApiRequest req) {
        Long foreman = req.queryId("ForemanRowId");
        List<Object> data = new ArrayList<>();
        if (foreman != null)
            for (Data.Task t : store.data.tasks)
                if (task(req, t.rowId) != null && (foreman.equals(t.managerId) || managedBy(t, foreman)))
                    data.add(tree.task(t));
        if (data.isEmpty())
            return Reply.error(400, "No data found");
        return Reply.json(Json.obj("status", 200, "message", "Success", "Data", data));
    }

    private boolean managedBy(Data.Task t, Long member) {
        for (Object o : tree.managers(WorkTree.Kind.Task, t.rowId))
            if (member.equals(((Map<?, ?>) o).get("ManagerRowId")))
                return true;
        return false;
    }

    /**
     * sync.Task without RowId: a new task of the work package. The task id is the one sent, or
     * the next free one when none is sent and the server numbers tasks. {status, message, RowId}.
     */
    private Reply create(ApiRequest req) {
        Data.Production p = tree.production(req.bodyId("ProductionRowId"));
        if (p == null || !tree.inScope(tree.project(p.projectId), req.sites()))
            return Reply.error(404, "Work package not found.");
        if (tree.isClosed(p.status))
            return Reply.error(400, "Work package is closed.");
        String code = req.bodyString("TaskId");
        if (code == null) {
            if (!store.data.settings.autoNumberTask)
                return Reply.error(400, "Task ID is required.");
            code = nextTaskCode();
        }
        String problem = check(req, code, null);
        if (problem != null)
            return Reply.error(400, problem);

        Data.Task t = new Data.Task();
        t.rowId = Store.nextId(store.data.tasks, x -> x.rowId);
        t.productionId = p.rowId;
        t.code = code;
        t.rowOrder = (long) tree.tasks(p.rowId).size() + 1;
        apply(req, t);
        store.data.tasks.add(t);
        return Reply.json(Json.obj("status", 200, "message", "Successfully", "RowId", t.rowId));
    }

    /** sync.Task with RowId: rewrites the task's fields, status and planned hours per trade. */
    private Reply update(ApiRequest req) {
        Data.Task t = task(req, req.bodyId("RowId"));
        if (t == null)
            return Reply.error(404, "Task not found.");
        String code = req.bodyString("TaskId");
        String problem = check(req, code == null ? t.code : code, t.rowId);
        if (problem != null)
            return Reply.error(400, problem);
        if (code != null)
            t.code = code;
        apply(req, t);
        return Reply.json(Json.obj("status", 200, "message", "Successfully", "RowId", t.rowId));
    }

    /** What makes the task's form unacceptable, or null. */
    private String check(ApiRequest req, String code, Long exceptRowId) {
        if (req.bodyString("TaskName") == null)
            return "Task name is required.";
        if (!tree.isStatus(req.bodyInt("Status")))
            return "Unknown status.";
        for (Data.Task other : store.data.tasks)
            if (code.equalsIgnoreCase(other.code) && !other.rowId.equals(exceptRowId))
                return "Task ID " + code + " already exists.";
        return null;
    }

    /** The form fields of create and update (absent = cleared); captures are not touched. */
    private void apply(ApiRequest req, Data.Task t) {
        JsonObject b = req.bodyObject();
        t.name = req.bodyString("TaskName");
        t.refId = req.bodyString("RefId");
        Long location = req.bodyId("LocationRowId");
        t.locationId = store.location(location) == null ? null : location;
        Long manager = req.bodyId("ManagerRowId");
        t.managerId = store.member(manager) == null ? null : manager;
        t.uomId = Store.find(store.data.uoms, o -> o.id, req.bodyId("UOMId")) == null ? null : req.bodyId("UOMId");
        t.targetQty = ApiRequest.decimal(b.get("TargetQty"));
        t.percentOfProduction = ApiRequest.decimal(b.get("PercentOfProduction"));
        t.targetHours = ApiRequest.decimal(b.get("TargetHours"));
        t.targetCost = ApiRequest.decimal(b.get("TargetCost"));
        t.orderId = req.bodyString("OrderId");
        t.orderType = req.bodyId("OrderType");
        Long costCode = req.bodyId("CostCodeRowId");
        t.costCodeId = Store.find(store.data.costCodes, c -> c.rowId, costCode) == null ? null : costCode;
        Long sub = req.bodyId("SubcontractorRowId");
        t.subcontractorId = Store.find(store.data.subcontractors, s -> s.rowId, sub) == null ? null : sub;
        t.startDate = Dates.format(req.bodyString("StartDate"));
        t.endDate = Dates.format(req.bodyString("EndDate"));
        setStatus(t, req.bodyInt("Status"));

        t.evm = new ArrayList<>();
        JsonElement evm = b.get("TaskEVM");
        if (evm != null && evm.isJsonArray())
            for (JsonElement e : evm.getAsJsonArray()) {
                if (!e.isJsonObject())
                    continue;
                JsonObject o = e.getAsJsonObject();
                Data.Evm row = new Data.Evm();
                row.rowId = nextEvmId() + t.evm.size();
                row.tradeId = ApiRequest.id(o.get("TradeRowId"));
                Double hours = ApiRequest.decimal(o.get("PlannedLaborHour"));
                Double cost = ApiRequest.decimal(o.get("PlannedLaborCost"));
                row.plannedLaborHour = hours == null ? 0 : hours;
                row.plannedLaborCost = cost == null ? 0 : cost;
                row.fromDate = t.startDate;
                row.toDate = t.endDate;
                row.basis = "Hours";
                t.evm.add(row);
            }
    }

    private long nextEvmId() {
        long max = 0;
        for (Data.Task t : store.data.tasks)
            for (Data.Evm e : t.evm)
                if (e.rowId != null && e.rowId > max)
                    max = e.rowId;
        return max + 1;
    }

    /** Closing records the finished date, reopening clears it. */
    private void setStatus(Data.Task t, int status) {
        if (tree.isClosed(status) && !tree.isClosed(t.status))
            t.finishedDate = Dates.format(Dates.now());
        else if (!tree.isClosed(status))
            t.finishedDate = null;
        t.status = status;
    }

    private String nextTaskCode() {
        List<String> codes = new ArrayList<>();
        for (Data.Task t : store.data.tasks)
            codes.add(t.code);
        return Store.nextCode(store.data.settings.taskIdPrefix, codes);
    }

    /**
     * CaptureRequest {ProductionRowId, tasks:[{TaskRowId, TargetQty, CapturedQty, UOMRowId}]}:
     * CapturedQty is the quantity done since the last capture (it may be negative, not below a
     * total of 0); TargetQty and UOMRowId become the task's target. Answers the tasks as they
     * now stand, a JSON array [{TaskRowId, TargetQty, CapturedQty (total), UOMRowId}].
     */
    private Reply setTaskQty(ApiRequest req) {
        Long productionId = req.bodyId("ProductionRowId");
        JsonElement list = req.bodyObject().get("tasks");
        List<Data.Task> tasks = new ArrayList<>();
        List<JsonObject> items = new ArrayList<>();
        if (list != null && list.isJsonArray())
            for (JsonElement e : list.getAsJsonArray()) {
                Data.Task t = e.isJsonObject() ? task(req, ApiRequest.id(e.getAsJsonObject().get("TaskRowId"))) : null;
                if (t == null || !t.productionId.equals(productionId))
                    return Reply.error(404, "Task not found.");
                if (tree.isClosed(t.status))
                    return Reply.error(400, "Task " + t.code + " is closed.");
                tasks.add(t);
                items.add(e.getAsJsonObject());
            }
        if (tasks.isEmpty())
            return Reply.error(400, "No task given.");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            Data.Task t = tasks.get(i);
            JsonObject o = items.get(i);
            Double target = ApiRequest.decimal(o.get("TargetQty"));
            if (target != null)
                t.targetQty = target;
            Long uom = ApiRequest.id(o.get("UOMRowId"));
            if (Store.find(store.data.uoms, x -> x.id, uom) != null)
                t.uomId = uom;
            Double qty = ApiRequest.decimal(o.get("CapturedQty"));
            if (qty != null && qty != 0) {
                Data.Capture c = new Data.Capture();
                c.date = Dates.format(Dates.now());
                c.qty = Math.max(qty, -WorkTree.captured(t));
                t.captures.add(c);
            }
            out.add(Json.obj("TaskRowId", t.rowId, "TargetQty", t.targetQty,
                    "CapturedQty", WorkTree.captured(t), "UOMRowId", t.uomId));
        }
        return Reply.json(out);
    }

    /** SetStatusRequest {productionRowId, taskRowId, status}. */
    private Reply setTaskStatus(ApiRequest req) {
        Data.Task t = task(req, req.bodyId("taskRowId"));
        if (t == null || !t.productionId.equals(req.bodyId("productionRowId")))
            return Reply.error(404, "Task not found.");
        Integer status = req.bodyInt("status");
        if (!tree.isStatus(status))
            return Reply.error(400, "Unknown status.");
        setStatus(t, status);
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }

    /** GR {ProductionRowId, TaskRowId}: removes the task with its allocations, managers, attachments. */
    private Reply deleteTask(ApiRequest req) {
        Data.Task t = task(req, req.bodyId("TaskRowId"));
        if (t == null || !t.productionId.equals(req.bodyId("ProductionRowId")))
            return Reply.error(404, "Task not found.");
        if (tree.isClosed(t.status))
            return Reply.error(400, "Task is closed.");
        store.data.tasks.remove(t);
        store.data.allocations.removeIf(a -> t.rowId.equals(a.taskId));
        store.data.managerAssignments.removeIf(a -> t.rowId.equals(a.taskId));
        store.data.attachments.removeIf(a -> "Pr_Task_Attachement".equalsIgnoreCase(a.tableName)
                && t.rowId.equals(a.tableRowId));
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }

    /** The template (default) tasks: {status, tasks:[{RowId, CSIRowId, TaskId, TaskName, TaskStatus, RowOrder}]}. */
    private Reply csiTasks(ApiRequest req) {
        List<Object> tasks = new ArrayList<>();
        for (Data.CsiTemplate c : store.data.csiTemplates)
            for (Data.CsiTask t : c.tasks)
                tasks.add(Json.obj(
                        "RowId", t.rowId,
                        "CSIRowId", String.valueOf(c.rowId),
                        "TaskId", t.code,
                        "TaskName", t.name,
                        "TaskStatus", t.status,
                        "RowOrder", t.rowOrder == null ? null : String.valueOf(t.rowOrder)));
        return Reply.json(Json.obj("status", 200, "message", "Success", "tasks", tasks));
    }
}
