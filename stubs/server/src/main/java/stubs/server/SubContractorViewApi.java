package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The subcontractor view: one subcontractor with its projects (SubContractor/Find), its staff
 * (SubContractor/GetStaffList) and its work packages in a project
 * (Project/GetSubContractorProductions).
 */
final class SubContractorViewApi implements Controller {
    private final Store store;
    private final PeopleApi people;

    SubContractorViewApi(Store store) {
        this.store = store;
        this.people = new PeopleApi(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/SubContractor/Find/", this::find);
        router.add("/api/SubContractor/GetStaffList/", this::getStaffList);
        router.add("/api/Project/GetSubContractorProductions/", this::getProductions);
    }

    /**
     * POST {RowId}: the bare sync.Contractor with Projects:[{RowID, ProjectID, ProjectName,
     * LocationName}], the projects holding work packages or tasks of the subcontractor. An
     * unknown subcontractor gives {status:400, message}.
     */
    private Reply find(ApiRequest req) {
        Data.Subcontractor s = Store.find(store.data.subcontractors, x -> x.rowId, req.bodyId("RowId"));
        if (s == null)
            return Reply.error(400, "Subcontractor not found.");
        Set<Long> projectIds = new LinkedHashSet<>();
        for (Data.Production p : store.data.productions)
            if (worksOn(p, s.rowId))
                projectIds.add(p.projectId);
        List<Object> projects = new ArrayList<>();
        for (Long id : projectIds) {
            Data.Project p = Store.find(store.data.projects, x -> x.rowId, id);
            if (p == null)
                continue;
            Data.Location l = store.location(p.locationId);
            projects.add(Json.obj("RowID", p.rowId, "ProjectID", p.code, "ProjectName", p.name,
                    "LocationName", l == null ? null : l.name));
        }
        Map<String, Object> answer = Dto.contractor(s);
        answer.put("Projects", projects);
        return Reply.json(answer);
    }

    /**
     * POST {SubcontractorRowId}: the members employed by the subcontractor, {status:200,
     * data:[{ItemRowId, MemberRowId, MemberID, Name, Category, CategoryId, Status (productivity),
     * title, Images, Email}]}; {"status":400} when it has none.
     */
    private Reply getStaffList(ApiRequest req) {
        Long id = req.bodyId("SubcontractorRowId");
        List<Object> staff = new ArrayList<>();
        for (Data.Member m : store.data.members) {
            if (id == null || !id.equals(m.subcontractorId))
                continue;
            Data.MemberType type = Store.find(store.data.memberTypes, x -> x.id, m.memberTypeId);
            Data.Option title = Store.find(store.data.titles, x -> x.id, m.titleId);
            staff.add(Json.obj(
                    "ItemRowId", m.rowId,
                    "MemberRowId", m.rowId,
                    "MemberID", m.code,
                    "Name", Store.fullName(m),
                    "Category", type == null ? null : type.name,
                    "CategoryId", m.memberTypeId,
                    "Status", people.productivityStatus(m.rowId),
                    "title", title == null ? null : title.value,
                    "Images", m.images,
                    "Email", m.info.get("Email")));
        }
        if (staff.isEmpty())
            return Reply.error(400, "No staff found.");
        return Reply.json(Json.obj("status", 200, "message", "Success", "data", staff));
    }

    /**
     * POST {ProjectId, SubcontractorRowId}: a bare array of sync.Production, the project's work
     * packages the subcontractor works on (its own or with one of its tasks).
     */
    private Reply getProductions(ApiRequest req) {
        Long project = req.bodyId("ProjectId");
        Long sub = req.bodyId("SubcontractorRowId");
        List<Object> out = new ArrayList<>();
        for (Data.Production p : store.data.productions) {
            if (project == null || sub == null || !project.equals(p.projectId) || !worksOn(p, sub))
                continue;
            Data.Project pr = Store.find(store.data.projects, x -> x.rowId, p.projectId);
            Data.Option uom = Store.find(store.data.uoms, x -> x.id, p.uomId);
            Data.Location l = store.location(p.locationId);
            Data.Subcontractor s = Store.find(store.data.subcontractors, x -> x.rowId, p.subcontractorId);
            out.add(Json.obj(
                    "RowId", p.rowId,
                    "RefId", p.refId,
                    "ProductionId", p.code,
                    "ProductionName", p.name,
                    "ProjectId", p.projectId,
                    "ProjectName", pr == null ? null : pr.name,
                    "Status", String.valueOf(p.status),
                    "LocationId", p.locationId,
                    "LocationName", l == null ? null : l.name,
                    "UoM", p.uomId,
                    "UomName", uom == null ? null : uom.value,
                    "OrderType", p.orderType,
                    "OrderID", p.orderId == null ? null : String.valueOf(p.orderId),
                    "ContractorId", p.subcontractorId == null ? null : String.valueOf(p.subcontractorId),
                    "ContractorName", s == null ? null : s.name,
                    "TargetHours", Json.num(p.targetHours),
                    "TargetCosts", Json.num(p.targetCost),
                    "TargetQty", p.targetQty,
                    "StartDate", Dates.format(p.startDate),
                    "EndDate", Dates.format(p.endDate)));
        }
        return Reply.json(out);
    }

    /** The work package is the subcontractor's, or one of its tasks is. */
    private boolean worksOn(Data.Production p, Long subId) {
        if (subId.equals(p.subcontractorId))
            return true;
        for (Data.Task t : store.data.tasks)
            if (p.rowId.equals(t.productionId) && subId.equals(t.subcontractorId))
                return true;
        return false;
    }
}
