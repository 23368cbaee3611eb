package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The upload of offline mode's queued edits (Defaults.UpdateAll, all POST with a JSON array):
 * Production/BulkUpdate, BulkSetProductionStatus, BulkSetTaskQty, BulkSetTaskStatus,
 * Task/BulkUpdate, task/BulkAssignPeople and task/BulkRemovePeople. Each row is applied as the
 * single-row endpoint applies it (the row is handed to that endpoint's handler), and the answer
 * {status:200, message, result:[...]} reports every row with OperationStatus 200 when it was
 * applied, else the status and message the single-row endpoint refused it with.
 */
final class BulkApi implements Controller {
    private final Store store;
    private final WorkTree tree;
    private Router router;

    BulkApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        this.router = router;
        router.add("/api/Production/BulkUpdate/", this::productionUpdate);
        router.add("/api/Production/BulkSetProductionStatus/", this::productionStatus);
        router.add("/api/Production/BulkSetTaskQty/", this::taskQty);
        router.add("/api/Production/BulkSetTaskStatus/", this::taskStatus);
        router.add("/api/Task/BulkUpdate/", this::taskUpdate);
        router.add("/api/task/BulkAssignPeople/", this::assignPeople);
        router.add("/api/task/BulkRemovePeople/", this::removePeople);
    }

    /** The outcome of one row: the single-row endpoint's status and message. */
    private static final class Outcome {
        int status;
        String message;
    }

    /**
     * Hands one row to a single-row endpoint, as the same caller. A JSON array answer (SetTaskQty)
     * is a success; an object answer carries status and message.
     */
    private Outcome call(ApiRequest req, String path, Object body) throws Exception {
        ApiRequest one = new ApiRequest(store, "POST", path, null, req.apiKey, req.site, Json.toJson(body));
        Reply reply = router.find(path).handle(one);
        JsonElement answer = JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8));
        Outcome out = new Outcome();
        out.status = 200;
        if (answer.isJsonObject()) {
            JsonObject o = answer.getAsJsonObject();
            Long status = ApiRequest.number(o.get("status"));
            out.status = status == null ? 200 : status.intValue();
            out.message = ApiRequest.string(o.get("message"));
        }
        if (out.status == 200)
            out.message = "Successfully";
        return out;
    }

    /** The request rows (array elements that are objects). */
    private static List<JsonObject> rows(ApiRequest req) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : req.bodyArray())
            if (e.isJsonObject())
                out.add(e.getAsJsonObject());
        return out;
    }

    /** A copy of the row with the outcome added. */
    private static JsonObject result(JsonObject row, Outcome outcome) {
        JsonObject out = row.deepCopy();
        out.addProperty("OperationStatus", outcome.status);
        out.addProperty("OperationMessage", outcome.message);
        return out;
    }

    private static Reply answer(List<Object> result) {
        return Reply.json(Json.obj("status", 200, "message", "Successfully", "result", result));
    }

    // ---- work packages ----

    /**
     * [ProductionRequest] → Production/Update/ per row. Result rows {RowId, OperationStatus,
     * OperationMessage}.
     */
    private Reply productionUpdate(ApiRequest req) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject row : rows(req)) {
            Outcome o = call(req, "/api/Production/Update/", row);
            result.add(Json.obj("RowId", ApiRequest.id(row.get("RowId")),
                    "OperationStatus", o.status, "OperationMessage", o.message));
        }
        return answer(result);
    }

    /**
     * [{ProductionRowId, status}] → Production/SetProductionStatus/ per row. Result rows
     * {ProductionRowId, OperationStatus, OperationMessage}.
     */
    private Reply productionStatus(ApiRequest req) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject row : rows(req)) {
            Long id = ApiRequest.id(row.get("ProductionRowId"));
            Outcome o = call(req, "/api/Production/SetProductionStatus/",
                    Json.obj("productionRowId", id, "status", ApiRequest.string(row.get("status"))));
            result.add(Json.obj("ProductionRowId", id, "OperationStatus", o.status, "OperationMessage", o.message));
        }
        return answer(result);
    }

    // ---- tasks ----

    /**
     * [{ProductionRowId, date, tasks:[{TaskRowId, TargetQty, CapturedQty (the increment),
     * UOMRowId}]}] → Production/SetTaskQty/ per task. The quantity was captured on the device
     * while the task was open, so a task closed since then takes it too: the upload sends work
     * package statuses, which close their tasks, before the quantities. Result rows
     * {ProductionRowId, Tasks:[{TaskRowId, OperationStatus, OperationMessage}]}.
     */
    private Reply taskQty(ApiRequest req) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject row : rows(req)) {
            Long production = ApiRequest.id(row.get("ProductionRowId"));
            List<Object> tasks = new ArrayList<>();
            JsonElement list = row.get("tasks");
            if (list != null && list.isJsonArray())
                for (JsonElement e : list.getAsJsonArray()) {
                    if (!e.isJsonObject())
                        continue;
                    JsonArray one = new JsonArray();
                    one.add(e);
                    Data.Task t = tree.task(ApiRequest.id(e.getAsJsonObject().get("TaskRowId")));
                    Integer closed = t != null && tree.isClosed(t.status) ? t.status : null;
                    Outcome o;
                    try {
                        if (closed != null)
                            t.status = openStatus();
                        o = call(req, "/api/Production/SetTaskQty/",
                                Json.obj("ProductionRowId", production, "tasks", one));
                    } finally {
                        if (closed != null)
                            t.status = closed;
                    }
                    tasks.add(Json.obj("TaskRowId", ApiRequest.id(e.getAsJsonObject().get("TaskRowId")),
                            "OperationStatus", o.status, "OperationMessage", o.message));
                }
            result.add(Json.obj("ProductionRowId", production, "Tasks", tasks));
        }
        return answer(result);
    }

    /** A status value that is not the closed one. */
    private int openStatus() {
        for (Data.Status s : store.data.statuses)
            if (!tree.isClosed(s.value))
                return s.value;
        throw new IllegalStateException("No open status");
    }

    /**
     * [{ProductionId (work package RowId), TaskId (task RowId), Status}] →
     * Production/SetTaskStatus/ per row. Result rows {ProductionId, TaskId, Status,
     * OperationStatus, OperationMessage}.
     */
    private Reply taskStatus(ApiRequest req) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject row : rows(req)) {
            Outcome o = call(req, "/api/Production/SetTaskStatus/", Json.obj(
                    "productionRowId", ApiRequest.id(row.get("ProductionId")),
                    "taskRowId", ApiRequest.id(row.get("TaskId")),
                    "status", ApiRequest.string(row.get("Status"))));
            result.add(result(row, o));
        }
        return answer(result);
    }

    /**
     * [sync.Task] → Task/Update/ per row. The device's stored task carries no TaskEVM: a row
     * without one keeps the task's planned hours per trade. Result rows {RowId, OperationStatus,
     * OperationMessage}.
     */
    private Reply taskUpdate(ApiRequest req) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject row : rows(req)) {
            Data.Task t = tree.task(ApiRequest.id(row.get("RowId")));
            List<Data.Evm> evm = t == null || row.has("TaskEVM") ? null : t.evm;
            Outcome o = call(req, "/api/Task/Update/", row);
            if (evm != null)
                t.evm = evm;
            result.add(Json.obj("RowId", ApiRequest.id(row.get("RowId")),
                    "OperationStatus", o.status, "OperationMessage", o.message));
        }
        return answer(result);
    }

    // ---- workforce ----

    /**
     * [{ProductionRowId, TaskRowId, ShiftRowId, AssignDate, Members:[{MemberRowId, TradeRowId?}]}]
     * → task/AssignPeople/ per row. Result rows: the row with Members echoed and the outcome.
     */
    private Reply assignPeople(ApiRequest req) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject row : rows(req)) {
            List<Long> members = new ArrayList<>();
            JsonElement list = row.get("Members");
            if (list != null && list.isJsonArray())
                for (JsonElement e : list.getAsJsonArray())
                    if (e.isJsonObject() && ApiRequest.id(e.getAsJsonObject().get("MemberRowId")) != null)
                        members.add(ApiRequest.id(e.getAsJsonObject().get("MemberRowId")));
            Outcome o = call(req, "/api/task/AssignPeople/", Json.obj(
                    "ProductionRowId", ApiRequest.id(row.get("ProductionRowId")),
                    "TaskRowId", ApiRequest.id(row.get("TaskRowId")),
                    "ShiftRowId", ApiRequest.id(row.get("ShiftRowId")),
                    "memberRowIds", members,
                    "Members", list));
            result.add(result(row, o));
        }
        return answer(result);
    }

    /**
     * [{ProductionRowId, TaskRowId, UnAssignDate, memberRowIds}] → Production/RemovePeople/ per
     * row, for the members still on the task: a member who already left it (moved to another
     * task earlier in the same upload) counts as removed. Result rows: the row with memberRowIds
     * echoed and the outcome.
     */
    private Reply removePeople(ApiRequest req) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject row : rows(req)) {
            Long task = ApiRequest.id(row.get("TaskRowId"));
            List<Long> onTask = new ArrayList<>();
            List<Long> now = tree.workforce(task);
            for (Long id : ApiRequest.ids(row.get("memberRowIds")))
                if (now.contains(id))
                    onTask.add(id);
            Outcome o;
            if (onTask.isEmpty() && tree.task(task) != null) {
                o = new Outcome();
                o.status = 200;
                o.message = "Successfully";
            } else {
                Map<String, Object> body = Json.obj(
                        "ProductionRowId", ApiRequest.id(row.get("ProductionRowId")),
                        "TaskRowId", task,
                        "memberRowIds", onTask);
                o = call(req, "/api/Production/RemovePeople/", body);
            }
            result.add(result(row, o));
        }
        return answer(result);
    }
}
