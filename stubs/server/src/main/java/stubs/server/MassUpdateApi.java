package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MassUpdate/Update: sets the same fields on many members at once (mass update, my team's
 * manager change, the muster scan's move to an assembly point).
 */
final class MassUpdateApi implements Controller {
    private final Store store;

    MassUpdateApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/MassUpdate/Update/", this::update);
    }

    /**
     * POST sync.UpdateRequest {ItemRowId:[member ids], ManagerId?, AssignedLocationRowId?,
     * CurrentLocationRowId?, AllowedShiftIds?, MemberStatus?, GradeId?, ContractId?, PayScaleId?,
     * TitleId?, TradeId?, MealRowId?:[...], Exclude?}: every field sent is set on every member.
     * All or nothing: when a member or a value is unknown, nothing changes and result lists the
     * problems ({status:200, result:[{ItemRowId, RowId, ValidationId, ValidationMessage,
     * ItemId}]}; an empty result = done). A new current location counts as a location read
     * (an event at this time), as the dashboards see it.
     */
    private Reply update(ApiRequest req) {
        Data data = store.data;
        List<Long> ids = req.bodyIds("ItemRowId");
        if (ids.isEmpty())
            return Reply.error(400, "No members to update.");

        List<Map<String, Object>> problems = new ArrayList<>();
        List<Data.Member> members = new ArrayList<>();
        for (Long id : ids) {
            Data.Member m = store.member(id);
            if (m == null)
                problems.add(problem(id, null, 1, "Member " + id + " not found."));
            else
                members.add(m);
        }
        Long manager = req.bodyId("ManagerId");
        Long assigned = req.bodyId("AssignedLocationRowId");
        Long current = req.bodyId("CurrentLocationRowId");
        Long status = req.bodyId("MemberStatus");
        Long grade = req.bodyId("GradeId");
        Long contractor = req.bodyId("ContractId");
        Long payScale = req.bodyId("PayScaleId");
        Long title = req.bodyId("TitleId");
        Long trade = req.bodyId("TradeId");
        List<Long> shifts = ApiRequest.ids(req.bodyObject().get("AllowedShiftIds"));
        List<Long> meals = req.bodyIds("MealRowId");
        Boolean exclude = req.bodyBool("Exclude");

        checkKnown(problems, manager, store.member(manager), "Manager");
        checkKnown(problems, assigned, store.location(assigned), "Assigned location");
        checkKnown(problems, current, store.location(current), "Location");
        checkKnown(problems, status, Store.find(data.memberStatuses, o -> o.id, status), "Status");
        checkKnown(problems, grade, Store.find(data.grades, g -> g.rowId, grade), "Grade");
        checkKnown(problems, contractor, Store.find(data.subcontractors, s -> s.rowId, contractor), "Subcontractor");
        checkKnown(problems, payScale, Store.find(data.payScales, p -> p.rowId, payScale), "Pay scale");
        checkKnown(problems, title, Store.find(data.titles, o -> o.id, title), "Title");
        checkKnown(problems, trade, Store.find(data.trades, o -> o.id, trade), "Trade");
        for (Long s : shifts)
            checkKnown(problems, s, Store.find(data.shifts, x -> x.rowId, s), "Shift");
        for (Long meal : meals)
            checkKnown(problems, meal, Store.find(data.meals, x -> x.rowId, meal), "Meal");
        if (manager != null)
            for (Data.Member m : members)
                if (manager.equals(m.rowId))
                    problems.add(problem(m.rowId, m.code, 3, Store.fullName(m) + " cannot report to themselves."));
        if (!problems.isEmpty())
            return Reply.json(Json.obj("status", 200, "message", "Not updated", "result", problems));

        String now = Dates.format(Dates.now());
        for (Data.Member m : members) {
            if (manager != null)
                m.managerId = manager;
            if (assigned != null)
                m.assignedLocationId = assigned;
            if (status != null)
                m.statusId = status;
            if (grade != null)
                m.gradeId = grade;
            if (contractor != null)
                m.subcontractorId = contractor;
            if (payScale != null)
                m.payScaleId = payScale;
            if (title != null)
                m.titleId = title;
            if (trade != null)
                m.tradeId = trade;
            if (!shifts.isEmpty())
                m.shiftIds = new ArrayList<>(shifts);
            if (!meals.isEmpty())
                m.mealIds = new ArrayList<>(meals);
            if (exclude != null)
                m.excludeTracking = exclude;
            if (current != null)
                AttendanceApi.read(store, m, current, null, now);
        }
        return Reply.json(Json.obj("status", 200, "message", members.size() + " members updated",
                "result", new ArrayList<>()));
    }

    private static void checkKnown(List<Map<String, Object>> problems, Long id, Object found, String what) {
        if (id != null && found == null)
            problems.add(problem(null, null, 2, what + " " + id + " not found."));
    }

    private static Map<String, Object> problem(Long itemRowId, String itemId, int validationId, String message) {
        return Json.obj("ItemRowId", itemRowId, "RowId", itemRowId, "ValidationId", validationId,
                "ValidationMessage", message, "ItemId", itemId);
    }
}
