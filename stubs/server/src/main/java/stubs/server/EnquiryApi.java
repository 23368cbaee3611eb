package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A member's record for the enquiry screens (PeopleViolation, PersonEnquiry): MemberMaster/LoadItem,
 * MemberMaster/LoadInfo, MemberMaster/SearchMovement and MemberSkill/GetMemberSkillList, all POST
 * {itemRowId} (the member's rowId), for members of the request's sites.
 */
final class EnquiryApi implements Controller {
    private final Store store;

    EnquiryApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/MemberMaster/LoadItem/", this::loadItem);
        router.add("/api/MemberMaster/LoadInfo/", this::loadInfo);
        router.add("/api/MemberMaster/SearchMovement/", this::searchMovement);
        router.add("/api/MemberSkill/GetMemberSkillList/", this::skillList);
    }

    /** The member of the body's itemRowId when it lies in the request's sites, else null. */
    private Data.Member member(ApiRequest req) {
        Data.Member m = store.member(req.bodyId("itemRowId"));
        return m == null || !store.inSites(m.assignedLocationId, req.sites()) ? null : m;
    }

    /** {status:200, item:Item} (ImageList never null); status 400 for an unknown member. */
    private Reply loadItem(ApiRequest req) {
        Data.Member m = member(req);
        if (m == null)
            return Reply.error(400, "Member not found.");
        Data data = store.data;
        Data.MemberType type = Store.find(data.memberTypes, x -> x.id, m.memberTypeId);
        Data.Member manager = store.member(m.managerId);
        Data.Location assigned = store.location(m.assignedLocationId);
        Data.Location current = store.location(m.currentLocationId);
        String tag = null, controlCard = null;
        for (Data.AccessCard card : m.accessCards)
            if (card.active && tag == null) {
                tag = card.tagId;
                controlCard = card.controlCardId;
            }
        List<String> meals = new ArrayList<>();
        for (Long meal : m.mealIds)
            meals.add(String.valueOf(meal));
        StringBuilder shifts = new StringBuilder();
        for (Long shift : m.shiftIds)
            shifts.append(shifts.length() == 0 ? "" : ",").append(shift);
        List<Object> specifications = new ArrayList<>();
        for (Data.MemberAttribute a : m.attributeValues) {
            Data.AttributeDef def = Store.find(data.attributes, x -> x.rowId, a.attributeId);
            if (def == null)
                continue;
            Data.AttributeValue value = Store.find(def.values, x -> x.rowId, a.valueRowId);
            specifications.add(Json.obj(
                    "RowId", def.rowId,
                    "SpecificationName", a.valueRowId == null ? a.text : value == null ? null : value.value,
                    "SpecificationType", "List".equals(def.type) ? "MultipleData" : def.type,
                    "SelectedValueRowId", a.valueRowId));
        }
        Map<String, Object> item = Json.obj(
                "RowId", m.rowId,
                "ItemId", m.code,
                "FirstName", m.firstName,
                "MiddleName", m.middleName,
                "LastName", m.lastName,
                "DateJoined", Dates.format(m.dateJoined),
                "ItemTypeRowId", m.memberTypeId,
                "ItemTypeName", type == null ? null : type.name,
                "GradeRowId", m.gradeId,
                "TitleRowId", m.titleId,
                "ManagerId", m.managerId,
                "ManagerName", manager == null ? null : Store.fullName(manager),
                "TradeId", m.tradeId,
                "ContractorRowId", m.subcontractorId,
                "ItemStatusId", m.statusId,
                "ControlCardId", controlCard,
                "TagId", tag,
                "PayScaleRowId", m.payScaleId,
                "ImageList", m.images,
                "LocationRowId", m.assignedLocationId,
                "LocationName", assigned == null ? null : assigned.name,
                "CurrentLocationName", current == null ? null : current.name,
                "MealRowIds", meals,
                "ExcludeTracking", m.excludeTracking,
                "AllowedShiftIds", shifts.toString(),
                "Specifications", specifications,
                "AssemblyPointLocationId", m.assemblyPointLocationId);
        return Reply.json(Json.obj("status", 200, "message", "Success", "item", item));
    }

    /** An Item with only RowId and info (the contact and document details); status 400 when unknown. */
    private Reply loadInfo(ApiRequest req) {
        Data.Member m = member(req);
        if (m == null)
            return Reply.error(400, "Member not found.");
        return Reply.json(Json.obj("RowId", m.rowId, "info", m.info));
    }

    /**
     * {status:200, movements:[ItemMovement]}: the member's location changes, newest first, read
     * off their clock and location events (each event at another location than the one before);
     * status 400 when unknown.
     */
    private Reply searchMovement(ApiRequest req) {
        Data.Member m = member(req);
        if (m == null)
            return Reply.error(400, "Member not found.");
        List<Data.Event> events = new ArrayList<>();
        for (Data.Event e : store.data.events)
            if (m.rowId.equals(e.memberId) && e.locationId != null && Dates.parse(e.time) != null)
                events.add(e);
        events.sort(Comparator.comparing(e -> Dates.parse(e.time)));
        List<Object> movements = new ArrayList<>();
        for (int i = 1; i < events.size(); i++) {
            Long from = events.get(i - 1).locationId, to = events.get(i).locationId;
            if (from.equals(to))
                continue;
            Data.Location a = store.location(from), b = store.location(to);
            movements.add(0, Json.obj(
                    "RowId", events.get(i).rowId,
                    "FromLocationRowId", from,
                    "FromLocationName", a == null ? null : a.name,
                    "ToLocationRowId", to,
                    "ToLocationName", b == null ? null : b.name,
                    "CreatedTime", Dates.format(events.get(i).time)));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "movements", movements));
    }

    /** {status:200, skillList:[MemberSkill]}; status 400 when unknown. */
    private Reply skillList(ApiRequest req) {
        Data.Member m = member(req);
        if (m == null)
            return Reply.error(400, "Member not found.");
        List<Object> skills = new ArrayList<>();
        for (Data.Skill s : m.skills) {
            Data.Location at = store.location(s.locationId);
            skills.add(Json.obj(
                    "RowId", s.rowId,
                    "ItemRowId", m.rowId,
                    "SkillLevelRowId", s.skillLevelRowId,
                    "SkillLevelName", s.skillLevelName,
                    "Days", s.days,
                    "Hours", s.hours,
                    "StartDate", Dates.format(s.startDate),
                    "EndDate", Dates.format(s.endDate),
                    "TrainingTitle", s.trainingTitle,
                    "LocationRowId", s.locationId,
                    "LocationName", at == null ? null : at.name,
                    "AttachmentRowId", s.attachmentRowId,
                    "Notes", s.notes));
        }
        return Reply.json(Json.obj("status", 200, "message", "Success", "skillList", skills));
    }
}
