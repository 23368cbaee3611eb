package stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * MemberMaster/SearchMember: finds members by the tags read by a scan, or by the search form's
 * filters (the screens that scan or search people share it).
 */
final class SearchMemberApi implements Controller {
    private final Store store;

    SearchMemberApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/MemberMaster/SearchMember/", this::searchMember);
    }

    /**
     * POST. Two bodies: a scan {TagID:[tag...]} gives one row per member holding one of the tags
     * (AccessCardId = the first of its tags read); the search form {ItemId, FirstName, LastName,
     * TagId, ItemTypeId, ItemSpecificationTypeID, ItemSpecificationValueString, LocationId,
     * ShiftRowId, IsSearchAll} gives the members matching every filter set (text filters match
     * a part, case-insensitively). Members of the request's sites only. {status:200, items:[...]}
     * (an empty list when nothing matches).
     */
    private Reply searchMember(ApiRequest req) {
        Set<Long> sites = req.sites();
        JsonObject body = req.bodyObject();
        List<Map<String, Object>> items = new ArrayList<>();
        if (body.has("TagID")) {
            Map<Data.Member, String> found = new LinkedHashMap<>();
            for (String tag : req.bodyStrings("TagID")) {
                Data.Member m = memberByTag(tag);
                if (m != null && store.inSites(m.assignedLocationId, sites) && !found.containsKey(m))
                    found.put(m, tag.trim().toUpperCase(Locale.ROOT));
            }
            for (Map.Entry<Data.Member, String> e : found.entrySet())
                items.add(item(e.getKey(), e.getValue()));
        } else {
            for (Data.Member m : store.members(sites))
                if (matches(m, req))
                    items.add(item(m, firstTag(m)));
        }
        return Reply.json(Json.obj("status", 200, "message", items.isEmpty() ? "No match was found" : "Success",
                "items", items));
    }

    /** The member holding an active access card with this tag (case-insensitive), or null. */
    Data.Member memberByTag(String tag) {
        if (tag == null || tag.trim().isEmpty())
            return null;
        String t = tag.trim().toUpperCase(Locale.ROOT);
        for (Data.Member m : store.data.members)
            for (Data.AccessCard card : m.accessCards)
                if (card.active && t.equals(card.tagId))
                    return m;
        return null;
    }

    private static String firstTag(Data.Member m) {
        for (Data.AccessCard card : m.accessCards)
            if (card.active)
                return card.tagId;
        return null;
    }

    private boolean matches(Data.Member m, ApiRequest req) {
        if (!contains(m.code, req.bodyString("ItemId"))
                || !contains(m.firstName, req.bodyString("FirstName"))
                || !contains(m.lastName, req.bodyString("LastName")))
            return false;
        String tag = req.bodyString("TagId");
        if (tag != null) {
            boolean any = false;
            for (Data.AccessCard card : m.accessCards)
                any |= contains(card.tagId, tag);
            if (!any)
                return false;
        }
        Long type = req.bodyId("ItemTypeId");
        if (type != null && !typeWithin(m.memberTypeId, type))
            return false;
        Long location = req.bodyId("LocationId");
        if (location != null && !within(m.currentLocationId, location) && !within(m.assignedLocationId, location))
            return false;
        Long shift = req.bodyId("ShiftRowId");
        if (shift != null && !m.shiftIds.contains(shift))
            return false;
        Long attribute = req.bodyId("ItemSpecificationTypeID");
        if (attribute != null && !hasAttribute(m, attribute, req.bodyString("ItemSpecificationValueString")))
            return false;
        return true;
    }

    private static boolean contains(String value, String part) {
        return part == null || (value != null
                && value.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT)));
    }

    /** True when the location is the given one or lies below it. */
    private boolean within(Long locationId, Long ancestorId) {
        Data.Location l = store.location(locationId);
        for (int guard = 0; l != null && guard < 100; guard++) {
            if (l.id.equals(ancestorId))
                return true;
            l = store.location(l.parentId);
        }
        return false;
    }

    private boolean typeWithin(Long typeId, Long ancestorId) {
        Data.MemberType t = Store.find(store.data.memberTypes, x -> x.id, typeId);
        for (int guard = 0; t != null && guard < 100; guard++) {
            if (t.id.equals(ancestorId))
                return true;
            t = Store.find(store.data.memberTypes, x -> x.id, t.parentId);
        }
        return false;
    }

    /** The member has a value for the attribute; with a value text, that value (list or typed). */
    private boolean hasAttribute(Data.Member m, Long attributeId, String value) {
        Data.AttributeDef def = Store.find(store.data.attributes, a -> a.rowId, attributeId);
        for (Data.MemberAttribute a : m.attributeValues) {
            if (!attributeId.equals(a.attributeId))
                continue;
            if (value == null)
                return true;
            String text = a.text;
            if (a.valueRowId != null && def != null) {
                Data.AttributeValue v = Store.find(def.values, x -> x.rowId, a.valueRowId);
                text = v == null ? null : v.value;
            }
            if (text != null && text.equalsIgnoreCase(value.trim()))
                return true;
        }
        return false;
    }

    /** A sync.Member row; AccessCardId is the tag given. */
    private Map<String, Object> item(Data.Member m, String tag) {
        Data.Location assigned = store.location(m.assignedLocationId);
        Data.Location current = store.location(m.currentLocationId);
        Data.MemberType type = Store.find(store.data.memberTypes, x -> x.id, m.memberTypeId);
        Data.Grade grade = Store.find(store.data.grades, x -> x.rowId, m.gradeId);
        String lastSeen = Dates.format(m.lastSeen);
        return Json.obj(
                "RowId", m.rowId,
                "MemberRowId", m.rowId,
                "ItemId", m.code,
                "FirstName", m.firstName,
                "LastName", m.lastName,
                "ItemTypeRowId", m.memberTypeId,
                "ItemTypeName", type == null ? null : type.name,
                "GradeRowId", m.gradeId,
                "GradeName", grade == null ? null : grade.name,
                "LocationRowId", m.assignedLocationId,
                "LocationName", assigned == null ? null : assigned.name,
                "CurrentLocationRowId", m.currentLocationId,
                "CurrentLocation", current == null ? null : current.name,
                "Location", current == null ? null : current.name,
                "AssemblyPointLocationRowId", m.assemblyPointLocationId,
                "AccessCardId", tag,
                "ImageSource", m.images.isEmpty() ? null : m.images.get(0),
                "ActionDate", lastSeen,
                "ModifiedDate", lastSeen,
                "IsMustering", current != null && current.isMustering,
                "IsFacilityOut", current != null && current.facilityOut,
                "ItemStatusId", m.statusId);
    }
}
