/*
 * Answers the people endpoints from the Store's data and edits that data in place. Attribute lists
 * keep the definitions that name no category or that name the requested category or one of its
 * ancestors, found by following parentId links. Save checks every required field and every
 * referenced id before it touches anything, so a rejected request changes nothing. It then creates
 * or updates the member. The photo upload parses the multipart body with a regular expression and
 * records only a path built from the file name. The team endpoint follows managerId links outward
 * from the foreman to collect direct and indirect reports, then splits them by
 * AttendanceApi.clockedIn and lists movements from the last clock-in onward.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The people screens: a member's record and attributes (MemberMaster/LoadDetails, Save,
 * GetAttributesByMemberType, GetAttributeValueByAttributeID and the photo upload), its access
 * cards (MemberAccessCard/List, Create, Delete), the foreman's team (mobile/GetMyTeam) and the
 * meals (Mobile/GetMeals).
 */
final class PeopleApi implements Controller {
    private static final Pattern FORM_FIELD = Pattern.compile(
            "Content-Disposition: form-data; name=\"([^\"]+)\"(; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*?)\r\n--",
            Pattern.DOTALL);

    private final Store store;

    PeopleApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/MemberMaster/LoadDetails/", this::loadDetails);
        router.add("/api/MemberMaster/GetAttributesByMemberType/", this::getAttributesByMemberType);
        router.add("/api/MemberMaster/GetAttributeValueByAttributeID/", this::getAttributeValues);
        router.add("/api/MemberMaster/Save/", this::save);
        router.add("/apiv2/Uploader/UploadMemberImage", this::uploadMemberImage);
        router.add("/api/MemberAccessCard/List/", this::listCards);
        router.add("/api/MemberAccessCard/Create/", this::createCard);
        router.add("/api/MemberAccessCard/Delete/", this::deleteCard);
        router.add("/api/mobile/GetMyTeam", this::getMyTeam);
        router.add("/api/Mobile/GetMeals/", this::getMeals);
    }

    // ---- attributes ----

    /** POST {itemTypeId}: the attributes of the member category, {status, details:[Attribute]}. */
    private Reply loadDetails(ApiRequest req) {
        return Reply.json(Json.obj("status", 200, "message", "Success",
                "details", attributesOf(req.bodyId("itemTypeId"))));
    }

    /** POST {MemberTypeID}: the same list, {status, specification:[Attribute]}. */
    private Reply getAttributesByMemberType(ApiRequest req) {
        return Reply.json(Json.obj("status", 200, "message", "Success",
                "specification", attributesOf(req.bodyId("MemberTypeID"))));
    }

    /** POST {MemberAttributeID}: the attribute's value list, {status, specificationValues}. */
    private Reply getAttributeValues(ApiRequest req) {
        Data.AttributeDef def = Store.find(store.data.attributes, a -> a.rowId, req.bodyId("MemberAttributeID"));
        if (def == null)
            return Reply.error(400, "Attribute not found.");
        return Reply.json(Json.obj("status", 200, "message", "Success",
                "specificationValues", Json.list(def.values, PeopleApi::attributeValue)));
    }

    /** Attributes for a category: those for all categories and those for it or a category above. */
    private List<Object> attributesOf(Long typeId) {
        List<Object> out = new ArrayList<>();
        for (Data.AttributeDef def : store.data.attributes)
            if (def.memberTypeIds.isEmpty() || appliesTo(def, typeId))
                out.add(Json.obj(
                        "RowId", def.rowId,
                        "SpecificationName", def.name,
                        // The app's name for a list to pick from.
                        "SpecificationType", "List".equals(def.type) ? "MultipleData" : def.type,
                        "SpecificationValues", Json.list(def.values, PeopleApi::attributeValue)));
        return out;
    }

    private boolean appliesTo(Data.AttributeDef def, Long typeId) {
        Data.MemberType t = Store.find(store.data.memberTypes, x -> x.id, typeId);
        for (int guard = 0; t != null && guard < 100; guard++) {
            if (def.memberTypeIds.contains(t.id))
                return true;
            t = Store.find(store.data.memberTypes, x -> x.id, t.parentId);
        }
        return false;
    }

    private static Object attributeValue(Data.AttributeValue v) {
        return Json.obj("RowId", v.rowId, "SpecificationValue", v.value);
    }

    // ---- member record ----

    /**
     * POST sync.SaveItem {Member:{RowId (null = new), ItemId, FirstName, LastName, ItemTypeRowId,
     * ItemStatusId, GradeRowId, ContractorRowId, LocationRowId, ManagerId, PayScaleRowId,
     * TitleRowId, TradeId, DateJoined, MealRowIds, AllowedShiftIds "a,b", ExcludeTracking},
     * Info:{...}, AttributesValue:[{RowId, SpecificationType, SpecificationName |
     * SelectedValueRowId}]}. Creates or updates the member: {status:200, RowId, itemId}; a
     * missing or taken member id, or an unknown value, gives status 400 and the reason.
     */
    private Reply save(ApiRequest req) {
        Data data = store.data;
        JsonObject body = req.bodyObject();
        JsonObject mj = body.has("Member") && body.get("Member").isJsonObject()
                ? body.getAsJsonObject("Member") : new JsonObject();
        Long rowId = ApiRequest.id(mj.get("RowId"));
        Data.Member m = null;
        if (rowId != null) {
            m = store.member(rowId);
            if (m == null)
                return Reply.error(400, "Member " + rowId + " not found.");
        }
        String code = ApiRequest.string(mj.get("ItemId"));
        String first = ApiRequest.string(mj.get("FirstName"));
        String last = ApiRequest.string(mj.get("LastName"));
        if (code == null)
            return Reply.error(400, "Member ID is required.");
        if (first == null || last == null)
            return Reply.error(400, "First name and last name are required.");
        for (Data.Member other : data.members)
            if (other != m && other.code != null && other.code.equalsIgnoreCase(code))
                return Reply.error(400, "Member ID " + code + " is already in use.");

        Long type = ApiRequest.id(mj.get("ItemTypeRowId"));
        Long status = ApiRequest.id(mj.get("ItemStatusId"));
        Long grade = ApiRequest.id(mj.get("GradeRowId"));
        Long contractor = ApiRequest.id(mj.get("ContractorRowId"));
        Long location = ApiRequest.id(mj.get("LocationRowId"));
        Long manager = ApiRequest.id(mj.get("ManagerId"));
        Long payScale = ApiRequest.id(mj.get("PayScaleRowId"));
        Long title = ApiRequest.id(mj.get("TitleRowId"));
        Long trade = ApiRequest.id(mj.get("TradeId"));
        List<Long> shifts = ApiRequest.ids(mj.get("AllowedShiftIds"));
        List<Long> meals = ApiRequest.ids(mj.get("MealRowIds"));
        String problem = unknown(type, Store.find(data.memberTypes, x -> x.id, type), "Category");
        if (problem == null && type == null)
            problem = "Category is required.";
        if (problem == null)
            problem = unknown(status, Store.find(data.memberStatuses, x -> x.id, status), "Status");
        if (problem == null)
            problem = unknown(grade, Store.find(data.grades, x -> x.rowId, grade), "Grade");
        if (problem == null)
            problem = unknown(contractor, Store.find(data.subcontractors, x -> x.rowId, contractor), "Subcontractor");
        if (problem == null)
            problem = unknown(location, store.location(location), "Location");
        if (problem == null)
            problem = unknown(manager, store.member(manager), "Manager");
        if (problem == null)
            problem = unknown(payScale, Store.find(data.payScales, x -> x.rowId, payScale), "Pay scale");
        if (problem == null)
            problem = unknown(title, Store.find(data.titles, x -> x.id, title), "Title");
        if (problem == null)
            problem = unknown(trade, Store.find(data.trades, x -> x.id, trade), "Trade");
        for (Long s : shifts)
            if (problem == null)
                problem = unknown(s, Store.find(data.shifts, x -> x.rowId, s), "Shift");
        for (Long meal : meals)
            if (problem == null)
                problem = unknown(meal, Store.find(data.meals, x -> x.rowId, meal), "Meal");
        if (problem == null && manager != null && manager.equals(rowId))
            problem = "A member cannot report to themselves.";
        if (problem != null)
            return Reply.error(400, problem);

        if (m == null) {
            m = new Data.Member();
            m.rowId = Store.nextId(data.members, x -> x.rowId);
            data.members.add(m);
        }
        m.code = code;
        m.firstName = first;
        m.lastName = last;
        m.memberTypeId = type;
        m.statusId = status;
        m.gradeId = grade;
        m.subcontractorId = contractor;
        m.assignedLocationId = location;
        m.managerId = manager;
        m.payScaleId = payScale;
        m.titleId = title;
        m.tradeId = trade;
        m.shiftIds = shifts;
        m.mealIds = meals;
        Boolean exclude = ApiRequest.string(mj.get("ExcludeTracking")) == null ? null
                : Boolean.valueOf(ApiRequest.string(mj.get("ExcludeTracking")));
        m.excludeTracking = Boolean.TRUE.equals(exclude);
        m.dateJoined = Dates.format(ApiRequest.string(mj.get("DateJoined")));

        JsonElement info = body.get("Info");
        if (info != null && info.isJsonObject())
            for (Map.Entry<String, JsonElement> e : info.getAsJsonObject().entrySet()) {
                String value = ApiRequest.string(e.getValue());
                if (value != null)
                    m.info.put(e.getKey(), value);
            }

        JsonElement attributes = body.get("AttributesValue");
        if (attributes != null && attributes.isJsonArray()) {
            m.attributeValues = new ArrayList<>();
            for (JsonElement a : attributes.getAsJsonArray()) {
                if (!a.isJsonObject())
                    continue;
                JsonObject o = a.getAsJsonObject();
                Data.MemberAttribute value = new Data.MemberAttribute();
                value.attributeId = ApiRequest.id(o.get("RowId"));
                String kind = ApiRequest.string(o.get("SpecificationType"));
                if ("UserInput".equals(kind) || "Date".equals(kind))
                    value.text = ApiRequest.string(o.get("SpecificationName"));
                else {
                    Long picked = ApiRequest.id(o.get("SelectedValueRowId"));
                    value.valueRowId = picked == null || picked == 0 ? null : picked;
                }
                if (value.attributeId != null && (value.text != null || value.valueRowId != null))
                    m.attributeValues.add(value);
            }
        }
        return Reply.json(Json.obj("status", 200, "message", "Saved", "RowId", m.rowId, "itemId", m.code));
    }

    private static String unknown(Long id, Object found, String what) {
        return id != null && found == null ? what + " " + id + " not found." : null;
    }

    /**
     * POST multipart {MemberRowId, file-1} (no ApiKey): adds the photo to the member's images.
     * Answers "OK"; otherwise the reason as text.
     */
    private Reply uploadMemberImage(ApiRequest req) {
        Long memberId = null;
        String file = null;
        Matcher f = FORM_FIELD.matcher(req.body);
        while (f.find()) {
            if (f.group(2) != null) {
                if (f.group(1).equals("file-1"))
                    file = f.group(3);
            } else if (f.group(1).equals("MemberRowId")) {
                memberId = ApiRequest.id(f.group(4).trim());
            }
        }
        Data.Member m = store.member(memberId);
        if (m == null)
            return Reply.text("Member not found");
        if (file == null || file.isEmpty())
            return Reply.text("No file");
        m.images.add("/Uploads/Members/" + m.rowId + "/" + (m.images.size() + 1) + "_" + file);
        return Reply.text("OK");
    }

    // ---- access cards ----

    /** POST {ItemRowId}: the member's cards, {status:200, data:[AccessCardDetails]}. */
    private Reply listCards(ApiRequest req) {
        Data.Member m = store.member(req.bodyId("ItemRowId"));
        if (m == null)
            return Reply.error(400, "Member not found.");
        List<Object> cards = new ArrayList<>();
        Data.Location current = store.location(m.currentLocationId);
        for (Data.AccessCard c : m.accessCards)
            cards.add(Json.obj(
                    "RowId", c.rowId,
                    "TagId", c.tagId,
                    "GearRowId", c.gearId,
                    "ControlCardId", c.controlCardId,
                    "CardIssueDate", Dates.format(c.issueDate),
                    "CardRetireDate", Dates.format(c.retireDate),
                    "CardReturnedDate", Dates.format(c.returnedDate),
                    "IsActive", c.active,
                    "IsPermanentCard", c.permanent,
                    "CurrentLocationRowId", m.currentLocationId,
                    "CurrentLocationName", current == null ? null : current.name));
        return Reply.json(Json.obj("status", 200, "message", "Success", "data", cards));
    }

    /**
     * POST {AccessCard:"<tag>", Gear:"<gear id>", ItemRowId}: a new active card for the member.
     * A tag held by an active card of any member is refused (status 400 with the holder).
     */
    private Reply createCard(ApiRequest req) {
        Data.Member m = store.member(req.bodyId("ItemRowId"));
        String tag = req.bodyString("AccessCard");
        Long gear = req.bodyId("Gear");
        if (m == null)
            return Reply.error(400, "Member not found.");
        if (tag == null)
            return Reply.error(400, "Tag ID is required.");
        if (Store.find(store.data.gears, o -> o.id, gear) == null)
            return Reply.error(400, "Safety gear not found.");
        tag = tag.toUpperCase(Locale.ROOT);
        for (Data.Member other : store.data.members)
            for (Data.AccessCard c : other.accessCards)
                if (c.active && tag.equals(c.tagId))
                    return Reply.error(400, "Tag ID " + tag + " is already assigned to "
                            + Store.fullName(other) + " (" + other.code + ").");
        long next = 1;
        for (Data.Member other : store.data.members)
            next = Math.max(next, Store.nextId(other.accessCards, c -> c.rowId));
        Data.AccessCard card = new Data.AccessCard();
        card.rowId = next;
        card.tagId = tag;
        card.gearId = gear;
        card.issueDate = Dates.format(Dates.now());
        card.active = true;
        m.accessCards.add(card);
        return Reply.json(Json.obj("status", 200, "message", "Saved", "RowId", card.rowId));
    }

    /** POST {RowId}: removes the card. */
    private Reply deleteCard(ApiRequest req) {
        Long rowId = req.bodyId("RowId");
        for (Data.Member m : store.data.members)
            for (Iterator<Data.AccessCard> it = m.accessCards.iterator(); it.hasNext(); )
                if (it.next().rowId.equals(rowId)) {
                    it.remove();
                    return Reply.json(Json.obj("status", 200, "message", "Deleted"));
                }
        return Reply.error(400, "Access card not found.");
    }

    // ---- team ----

    /**
     * GET ?ForemanRowId=: the members reporting to the foreman, directly or through others, split
     * into those clocked in (Presents) and the rest (Absents). {status:200, Data:{Absents,
     * Presents}}; status 400 "No data found" when no one reports to the foreman.
     */
    private Reply getMyTeam(ApiRequest req) {
        Long foreman = req.queryId("ForemanRowId");
        List<Data.Member> team = new ArrayList<>();
        if (foreman != null) {
            List<Long> bosses = new ArrayList<>();
            bosses.add(foreman);
            for (int i = 0; i < bosses.size(); i++)
                for (Data.Member m : store.data.members)
                    if (bosses.get(i).equals(m.managerId) && !bosses.contains(m.rowId)) {
                        bosses.add(m.rowId);
                        team.add(m);
                    }
        }
        if (team.isEmpty())
            return Reply.error(400, "No data found");
        List<Object> presents = new ArrayList<>();
        List<Object> absents = new ArrayList<>();
        for (Data.Member m : team) {
            boolean present = AttendanceApi.clockedIn(store, m.rowId);
            (present ? presents : absents).add(teamMember(m, present));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success",
                "Data", Json.obj("Absents", absents, "Presents", presents)));
    }

    /** MyTeamResponse.ResponseMember; the movements are the events since the last clock-in. */
    private Map<String, Object> teamMember(Data.Member m, boolean present) {
        Data.MemberType type = Store.find(store.data.memberTypes, x -> x.id, m.memberTypeId);
        Data.Option title = Store.find(store.data.titles, x -> x.id, m.titleId);
        Data.Location current = store.location(m.currentLocationId);
        Data.Task task = currentTask(m.rowId);
        Data.Location taskLocation = task == null ? null : store.location(task.locationId);

        List<Object> movements = new ArrayList<>();
        Instant since = null;
        if (present) {
            List<Data.Event> events = AttendanceApi.events(store, m.rowId);
            int start = 0;
            for (int i = 0; i < events.size(); i++)
                if (AttendanceApi.CLOCK_IN.equals(events.get(i).type))
                    start = i;
            for (int i = start; i < events.size(); i++) {
                Data.Event e = events.get(i);
                Instant at = Dates.parse(e.time);
                Instant until = i + 1 < events.size() ? Dates.parse(events.get(i + 1).time) : Dates.now();
                Data.Location l = store.location(e.locationId);
                long minutes = Math.max(0, Duration.between(at, until).toMinutes());
                movements.add(Json.obj(
                        "ActionDate", Dates.format(at),
                        "DurationString", hhmm(minutes),
                        "DurationMinutes", (double) minutes,
                        "Location", l == null ? null : l.name,
                        "ItemRowId", m.rowId));
            }
            Data.Event in = AttendanceApi.lastClock(store, m.rowId);
            since = in == null ? null : Dates.parse(in.time);
        }
        Instant seen = Dates.parse(m.lastSeen);
        long minutes = since == null ? 0 : Math.max(0, Duration.between(since, Dates.now()).toMinutes());
        return Json.obj(
                "ItemRowId", m.rowId,
                "ParentItemRowId", m.managerId,
                "MemberId", m.code,
                "MemberName", Store.fullName(m),
                "CurrentLocation", current == null ? null : current.name,
                "DurationString", hhmm(minutes),
                "DurationMinutes", (double) minutes,
                "ActionDate", Dates.format(seen),
                "Status", present ? "Present" : "Absent",
                "ProductivityStatus", productivityStatus(m.rowId),
                "TaskRowId", task == null ? null : String.valueOf(task.rowId),
                "TaskName", task == null ? null : task.name,
                "TaskID", task == null ? null : task.code,
                "TaskRefID", task == null ? null : task.refId,
                "TaskLocation", taskLocation == null ? null : taskLocation.name,
                "CategoryRowId", m.memberTypeId,
                "CategoryName", type == null ? null : type.name,
                "TitleRowId", m.titleId,
                "TitleName", title == null ? null : title.value,
                "Movements", movements);
    }

    /** The task the member is on now (an allocation not ended), or null. */
    Data.Task currentTask(Long memberId) {
        for (Data.Allocation a : store.data.allocations)
            if (memberId.equals(a.memberId) && a.unassigned == null)
                return Store.find(store.data.tasks, t -> t.rowId, a.taskId);
        return null;
    }

    /** "Active" clocked in and on a task, "Idle" clocked in without one, else "Inactive". */
    String productivityStatus(Long memberId) {
        if (!AttendanceApi.clockedIn(store, memberId))
            return "Inactive";
        return currentTask(memberId) != null ? "Active" : "Idle";
    }

    private static String hhmm(long minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    // ---- meals ----

    /** GET: the active meals, {status:200, Data:[{RowId, MealID, MealName, IsActive, DateFrom, DateTo}]}. */
    private Reply getMeals(ApiRequest req) {
        List<Object> meals = new ArrayList<>();
        for (Data.Meal meal : store.data.meals)
            if (meal.active)
                meals.add(Json.obj(
                        "RowId", meal.rowId,
                        "MealID", meal.code,
                        "MealName", meal.name,
                        "IsActive", meal.active,
                        "DateFrom", Dates.format(meal.dateFrom),
                        "DateTo", Dates.format(meal.dateTo)));
        return Reply.json(Json.obj("status", 200, "message", "Success", "Data", meals));
    }
}
