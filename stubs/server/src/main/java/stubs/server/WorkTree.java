package stubs.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * Projects, work packages (productions) and tasks as the app reads them (com.valtarex.sync
 * .ProjectNew.*), with the figures worked out from the data: captured quantity = the sum of a
 * task's captures, percent complete = captured of target (a work package weighs its tasks by
 * their % of production, a project its work packages and child projects by their % of parent),
 * days remaining = days from today to the end date (0 once closed), people = current allocations.
 * Shared by the productivity controllers.
 */
final class WorkTree {
    private final Store store;

    WorkTree(Store store) {
        this.store = store;
    }

    // ---- lookups ----

    Data.Project project(Long rowId) {
        return Store.find(store.data.projects, p -> p.rowId, rowId);
    }

    Data.Production production(Long rowId) {
        return Store.find(store.data.productions, p -> p.rowId, rowId);
    }

    Data.Task task(Long rowId) {
        return Store.find(store.data.tasks, t -> t.rowId, rowId);
    }

    List<Data.Project> children(Long projectId) {
        List<Data.Project> out = new ArrayList<>();
        for (Data.Project p : store.data.projects)
            if (projectId != null && projectId.equals(p.parentId))
                out.add(p);
        return out;
    }

    List<Data.Production> productions(Long projectId) {
        List<Data.Production> out = new ArrayList<>();
        for (Data.Production p : store.data.productions)
            if (projectId != null && projectId.equals(p.projectId))
                out.add(p);
        return out;
    }

    List<Data.Task> tasks(Long productionId) {
        List<Data.Task> out = new ArrayList<>();
        for (Data.Task t : store.data.tasks)
            if (productionId != null && productionId.equals(t.productionId))
                out.add(t);
        return out;
    }

    /** A project is in scope when its location lies in one of the sites (no location: all). */
    boolean inScope(Data.Project p, Set<Long> sites) {
        return p != null && store.inSites(p.locationId, sites);
    }

    /** The value of the status named "Closed", or null when there is none. */
    Integer closedValue() {
        for (Data.Status s : store.data.statuses)
            if ("Closed".equalsIgnoreCase(s.name))
                return s.value;
        return null;
    }

    boolean isClosed(int status) {
        Integer closed = closedValue();
        return closed != null && closed == status;
    }

    boolean isStatus(Integer value) {
        if (value == null)
            return false;
        for (Data.Status s : store.data.statuses)
            if (s.value == value)
                return true;
        return false;
    }

    // ---- figures ----

    static double captured(Data.Task t) {
        double sum = 0;
        for (Data.Capture c : t.captures)
            sum += c.qty;
        return sum;
    }

    /** Captured of target in percent, at most 100; 100 once closed, 0 without a target. */
    double percent(Data.Task t) {
        if (isClosed(t.status))
            return 100;
        if (t.targetQty == null || t.targetQty <= 0)
            return 0;
        return Math.min(100, captured(t) * 100 / t.targetQty);
    }

    /** The tasks' percents weighed by their % of production (plain average when none is set). */
    double percent(Data.Production p) {
        if (isClosed(p.status))
            return 100;
        List<Data.Task> list = tasks(p.rowId);
        return weighted(list.size(), i -> percent(list.get(i)), i -> list.get(i).percentOfProduction);
    }

    /** Work packages weighed by % of project and child projects by % of parent. */
    double percent(Data.Project p) {
        List<Data.Production> prods = productions(p.rowId);
        List<Data.Project> kids = children(p.rowId);
        int n = prods.size() + kids.size();
        return weighted(n,
                i -> i < prods.size() ? percent(prods.get(i)) : percent(kids.get(i - prods.size())),
                i -> i < prods.size() ? prods.get(i).percentOfProject : kids.get(i - prods.size()).percentOfParent);
    }

    private static double weighted(int n, IntFunction<Double> value, IntFunction<Double> weight) {
        if (n == 0)
            return 0;
        double total = 0, weights = 0, plain = 0;
        for (int i = 0; i < n; i++) {
            double v = value.apply(i);
            Double w = weight.apply(i);
            plain += v;
            if (w != null && w > 0) {
                total += v * w;
                weights += w;
            }
        }
        double result = weights > 0 ? total / weights : plain / n;
        return Math.round(result * 100) / 100.0;
    }

    /** Days from today (UTC) to the end date; negative when overdue, 0 once closed. */
    Long daysRemaining(String endDate, int status) {
        if (isClosed(status))
            return 0L;
        Instant end = Dates.parse(endDate);
        if (end == null)
            return null;
        return ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), end.atOffset(ZoneOffset.UTC).toLocalDate());
    }

    /** Members currently allocated to the task. */
    List<Long> workforce(Long taskId) {
        Set<Long> out = new LinkedHashSet<>();
        for (Data.Allocation a : store.data.allocations)
            if (taskId != null && taskId.equals(a.taskId) && a.unassigned == null && a.memberId != null)
                out.add(a.memberId);
        return new ArrayList<>(out);
    }

    // ---- shapes ----

    /** ProjectNew.Project as listed by GetProjects (no nested lists). */
    Map<String, Object> projectRow(Data.Project p) {
        return Json.obj(
                "RowId", p.rowId,
                "ProjectId", p.code,
                "ProjectName", p.name,
                "RefId", p.refId,
                "ParentProjectRowId", p.parentId,
                "ProjectStatus", p.status,
                "StartDate", Dates.format(p.startDate),
                "EndDate", Dates.format(p.endDate),
                "FinishedDate", Dates.format(p.finishedDate),
                "TargetHours", Json.num(p.targetHours),
                "TargetCosts", Json.num(p.targetCosts),
                "PercentOfCompletion", percent(p),
                "PercentOfParent", p.percentOfParent,
                "LocationRowId", p.locationId,
                "ManagerRowId", p.managerId,
                "BaseProjectCodeRowId", p.baseProjectCodeRowId);
    }

    /** ProjectNew.Project with contacts, images, attachments and its work packages and tasks. */
    Map<String, Object> projectDetail(Data.Project p, boolean includeClosed) {
        Map<String, Object> out = projectRow(p);
        List<Object> contacts = new ArrayList<>();
        for (Data.Contact c : p.contacts)
            contacts.add(contact(p, c));
        List<Object> images = new ArrayList<>();
        for (Data.Image i : p.images)
            images.add(Json.obj("RowId", i.rowId, "ImgUrl", i.url));
        List<Object> prods = new ArrayList<>();
        for (Data.Production prod : productions(p.rowId))
            if (includeClosed || !isClosed(prod.status))
                prods.add(production(prod, includeClosed));
        out.put("Contacts", contacts);
        out.put("Images", images);
        out.put("Attachments", attachments("Pr_Project_Attachement", p.rowId));
        out.put("Productions", prods);
        return out;
    }

    /** ProjectNew.Production with its tasks and attachments. */
    Map<String, Object> production(Data.Production p, boolean includeClosed) {
        double captured = 0;
        List<Object> tasks = new ArrayList<>();
        for (Data.Task t : tasks(p.rowId)) {
            captured += captured(t);
            if (includeClosed || !isClosed(t.status))
                tasks.add(task(t));
        }
        return Json.obj(
                "RowId", p.rowId,
                "RefId", p.refId,
                "ProductionId", p.code,
                "ProductionName", p.name,
                "ProjectId", p.projectId,
                "ProductionStatus", p.status,
                "LocationId", p.locationId,
                "SupervisorId", p.supervisorId,
                "UoMId", p.uomId,
                "CostCodeRowId", p.costCodeId,
                "ContractorId", p.subcontractorId,
                "OrderId", p.orderId,
                "OrderType", p.orderType,
                "AllowedShifts", p.allowedShifts,
                "StartDate", Dates.format(p.startDate),
                "EndDate", Dates.format(p.endDate),
                "FinishedDate", Dates.format(p.finishedDate),
                "Hours", Json.num(p.targetHours),
                "TargetCost", Json.num(p.targetCost),
                "TargetQty", p.targetQty,
                "CapturedQty", captured,
                "PercentOfProject", p.percentOfProject,
                "PercentOfCompletion", percent(p),
                "DaysRemaining", daysRemaining(p.endDate, p.status),
                "UseWP", p.useWP,
                "manpower_day", p.manpowerDay,
                "week_no", p.weekNo,
                "day_no", p.dayNo,
                "hour_day", p.hourDay,
                "CSIRowId", p.csiId,
                "RowOrder", p.rowOrder,
                "Tasks", tasks,
                "Attachments", attachments("Pr_Production_Attachement", p.rowId));
    }

    /** sync.Production (Status and the percentages as text). */
    Map<String, Object> syncProduction(Data.Project project, Data.Production p) {
        Data.Location l = store.location(p.locationId);
        Data.Member supervisor = store.member(p.supervisorId);
        Data.Option uom = Store.find(store.data.uoms, x -> x.id, p.uomId);
        Data.Subcontractor s = Store.find(store.data.subcontractors, x -> x.rowId, p.subcontractorId);
        double captured = 0;
        long people = 0;
        for (Data.Task t : tasks(p.rowId)) {
            captured += captured(t);
            people += workforce(t.rowId).size();
        }
        return Json.obj(
                "RowId", p.rowId,
                "RefId", p.refId,
                "ProductionId", p.code,
                "ProductionName", p.name,
                "ProjectId", p.projectId,
                "ProjectName", project.name,
                "Status", String.valueOf(p.status),
                "LocationId", p.locationId,
                "LocationName", l == null ? null : l.name,
                "SupervisorId", p.supervisorId,
                "SupervisorName", supervisor == null ? null : Store.fullName(supervisor),
                "UoM", p.uomId,
                "UomName", uom == null ? null : uom.value,
                "TargetHours", Json.num(p.targetHours),
                "TargetCosts", Json.num(p.targetCost),
                "TargetQty", p.targetQty,
                "CapturedQty", captured,
                "PercentOfproject", Json.num(p.percentOfProject),
                "PercentOfCompleted", Json.num(percent(p)),
                "StartDate", Dates.format(p.startDate),
                "EndDate", Dates.format(p.endDate),
                "FinishedDate", Dates.format(p.finishedDate),
                "CostCodeRowId", p.costCodeId,
                "ContractorId", p.subcontractorId == null ? null : String.valueOf(p.subcontractorId),
                "ContractorName", s == null ? null : s.name,
                "OrderID", p.orderId == null ? null : String.valueOf(p.orderId),
                "OrderType", p.orderType,
                "AllowedShifts", p.allowedShifts == null ? null : String.valueOf(p.allowedShifts),
                "manpower_day", p.manpowerDay == null ? null : String.valueOf(p.manpowerDay),
                "week_no", p.weekNo == null ? null : String.valueOf(p.weekNo),
                "day_no", p.dayNo == null ? null : String.valueOf(p.dayNo),
                "hour_day", p.hourDay == null ? null : String.valueOf(p.hourDay),
                "PeopleWorkForceLocalCount", people,
                "UseWP", p.useWP,
                "DaysRemaining", daysRemaining(p.endDate, p.status));
    }

    /** ProjectNew.Task with its project / work package context, EVM rows and attachments. */
    Map<String, Object> task(Data.Task t) {
        Data.Production prod = production(t.productionId);
        Data.Project proj = prod == null ? null : project(prod.projectId);
        List<Long> people = workforce(t.rowId);
        List<Object> evm = new ArrayList<>();
        for (Data.Evm e : t.evm)
            evm.add(Json.obj(
                    "RowId", e.rowId,
                    "ProductionRowId", t.productionId,
                    "TaskRowId", t.rowId,
                    "TradeRowId", e.tradeId,
                    "FromDate", Dates.format(e.fromDate),
                    "ToDate", Dates.format(e.toDate),
                    "PlannedLaborHour", Json.num(e.plannedLaborHour),
                    "PlannedLaborCost", Json.num(e.plannedLaborCost),
                    "Baseis", e.basis));
        return Json.obj(
                "RowId", t.rowId,
                "RefId", t.refId,
                "TaskId", t.code,
                "TaskName", t.name,
                "TaskStatus", t.status,
                "ProductionRowId", t.productionId,
                "ProjectRowId", proj == null ? null : proj.rowId,
                "ProjectId", proj == null ? null : proj.code,
                "ProjectRefId", proj == null ? null : proj.refId,
                "ProjectName", proj == null ? null : proj.name,
                "ProjectLocationRowId", proj == null || proj.locationId == null ? null : String.valueOf(proj.locationId),
                "ProductionId", prod == null ? null : prod.code,
                "ProductionRefId", prod == null ? null : prod.refId,
                "ProductionName", prod == null ? null : prod.name,
                "ProductionLocationRowId", prod == null || prod.locationId == null ? null : String.valueOf(prod.locationId),
                "LocationRowId", t.locationId,
                "ManagerRowId", t.managerId,
                "UOMId", t.uomId == null ? null : String.valueOf(t.uomId),
                "TargetQty", t.targetQty,
                "CapturedQty", captured(t),
                "PercentOfProduction", Json.num(t.percentOfProduction),
                "PercentOfCompletion", Math.round(percent(t) * 100) / 100.0,
                "TargetHours", Json.num(t.targetHours),
                "TargetCost", Json.num(t.targetCost),
                "SubcontractorRowId", t.subcontractorId,
                "CostCodeRowId", t.costCodeId,
                "OrderId", t.orderId,
                "OrderType", t.orderType,
                "StartDate", Dates.format(t.startDate),
                "EndDate", Dates.format(t.endDate),
                "FinishedDate", Dates.format(t.finishedDate),
                "DaysRemaining", daysRemaining(t.endDate, t.status),
                "PeopleWorkForceLocalCount", (long) people.size(),
                "WorkForceMemberIds", people,
                "TaskEVM", evm,
                "Attachments", attachments("Pr_Task_Attachement", t.rowId),
                "CSIRowId", t.csiId,
                "RowOrder", t.rowOrder);
    }

    /** ProjectNew.Contact (ContactId as text). */
    Map<String, Object> contact(Data.Project p, Data.Contact c) {
        Map<String, Object> out = contactRow(p, c);
        out.put("ContactId", c.contactId == null ? null : String.valueOf(c.contactId));
        return out;
    }

    /** sync.ProjectContact (ContactId as a number). */
    Map<String, Object> contactRow(Data.Project p, Data.Contact c) {
        Data.Option title = Store.find(store.data.titles, o -> o.id, c.titleId);
        return Json.obj(
                "RowId", c.rowId,
                "ContactId", c.contactId,
                "ProjectId", p.rowId,
                "TitleId", c.titleId,
                "TitleName", title == null ? null : title.value,
                "ContactName", c.name,
                "Email", c.email,
                "Mobile", c.mobile,
                "ExcludeFromNotifications", c.excludeFromNotifications);
    }

    /** ProjectNew.Attachment rows of one project, work package or task. */
    List<Object> attachments(String tableName, Long rowId) {
        List<Object> out = new ArrayList<>();
        for (Data.Attachment a : store.data.attachments)
            if (tableName.equalsIgnoreCase(a.tableName) && rowId != null && rowId.equals(a.tableRowId))
                out.add(Json.obj(
                        "RowId", a.rowId,
                        "TableRowId", a.tableRowId,
                        "TableName", a.tableName,
                        "FileName", a.fileName,
                        "Extension", a.extension,
                        "FileExtention", a.extension,
                        "RowDescription", a.description,
                        "ModifiedDate", Dates.format(a.modifiedDate)));
        return out;
    }

    // ---- managers ----

    /** The kinds of entity managers are assigned to, as the app names them in its paths. */
    enum Kind {
        Project, Production, Task
    }

    /** The direct assignment's entity id of the kind, or null. */
    static Long entityOf(Data.ManagerAssignment a, Kind kind) {
        return kind == Kind.Project ? a.projectId : kind == Kind.Production ? a.productionId : a.taskId;
    }

    /** True when the entity exists. */
    boolean exists(Kind kind, Long id) {
        return kind == Kind.Project ? project(id) != null
                : kind == Kind.Production ? production(id) != null : task(id) != null;
    }

    /** True when the entity (or the work package / project above it) is closed. */
    boolean closed(Kind kind, Long id) {
        if (kind == Kind.Task) {
            Data.Task t = task(id);
            return t != null && isClosed(t.status);
        }
        if (kind == Kind.Production) {
            Data.Production p = production(id);
            return p != null && isClosed(p.status);
        }
        Data.Project p = project(id);
        return p != null && isClosed(p.status);
    }

    /**
     * sync.Manager rows of one entity: its own assignments (Inheritance false), then those of the
     * work package and projects above it (Inheritance true), each member once.
     */
    List<Object> managers(Kind kind, Long id) {
        List<Object> out = new ArrayList<>();
        Set<Long> seen = new LinkedHashSet<>();
        String idField = kind + "RowId";
        // Own assignments first, then up the tree.
        List<Data.ManagerAssignment> chain = new ArrayList<>();
        List<Boolean> inherited = new ArrayList<>();
        Long projectId = null;
        if (kind == Kind.Task) {
            Data.Task t = task(id);
            addAssignments(chain, inherited, Kind.Task, id, false);
            if (t != null) {
                addAssignments(chain, inherited, Kind.Production, t.productionId, true);
                Data.Production p = production(t.productionId);
                projectId = p == null ? null : p.projectId;
            }
        } else if (kind == Kind.Production) {
            addAssignments(chain, inherited, Kind.Production, id, false);
            Data.Production p = production(id);
            projectId = p == null ? null : p.projectId;
        } else {
            addAssignments(chain, inherited, Kind.Project, id, false);
            Data.Project p = project(id);
            projectId = p == null ? null : p.parentId;
        }
        for (int guard = 0; projectId != null && guard < 100; guard++) {
            addAssignments(chain, inherited, Kind.Project, projectId, true);
            Data.Project p = project(projectId);
            projectId = p == null ? null : p.parentId;
        }
        for (int i = 0; i < chain.size(); i++) {
            Data.ManagerAssignment a = chain.get(i);
            Data.Member m = store.member(a.memberId);
            if (m == null || !seen.add(m.rowId))
                continue;
            out.add(Json.obj(
                    "RowId", a.rowId,
                    "ManagerRowId", m.rowId,
                    "FullName", Store.fullName(m),
                    "ItemId", m.code,
                    "Inheritance", inherited.get(i),
                    idField, id));
        }
        return out;
    }

    private void addAssignments(List<Data.ManagerAssignment> chain, List<Boolean> inherited, Kind kind, Long id,
                                boolean inherit) {
        if (id == null)
            return;
        for (Data.ManagerAssignment a : store.data.managerAssignments)
            if (id.equals(entityOf(a, kind))) {
                chain.add(a);
                inherited.add(inherit);
            }
    }
}
