package stubs.server;

import java.util.Map;

/**
 * Entity to JSON shapes, with the field names of the app's classes (com.valtarex.sync.*).
 * Shared by the controllers; each method names the app class it feeds.
 */
final class Dto {
    private Dto() {
    }

    /** sync.inv_Location; roots get Parentid 0 (the app looks roots up by parent "0"). */
    static Map<String, Object> location(Store store, Data.Location l) {
        return Json.obj(
                "Id", l.id,
                "Name", l.name,
                "Parentid", l.parentId == null ? 0L : l.parentId,
                "isBranch", store.hasChildren(l.id),
                "IsMustering", l.isMustering,
                "assignedToMap", l.assignedToMap,
                "Coordinates", l.coordinates);
    }

    /** sync.Site. */
    static Map<String, Object> site(Data.Location l) {
        return Json.obj("id", l.id, "name", l.name);
    }

    /** sync.TypeStatus (Value is an integer string). */
    static Map<String, Object> status(Data.Status s) {
        return Json.obj(
                "Name", s.name,
                "Value", String.valueOf(s.value),
                "Confirmation", s.confirmation,
                "IsSystem", s.system);
    }

    /**
     * A DefaultOptionSetup value (sync.UoM / Trade / Title / Gear). Titles and gears have a
     * String Id in the app, the other lists a Long.
     */
    static Map<String, Object> option(Data.Option o, boolean stringId) {
        return Json.obj(
                "Id", stringId && o.id != null ? String.valueOf(o.id) : o.id,
                "Value", o.value,
                "IsManager", o.isManager,
                "IsSystemSetting", o.isSystemSetting);
    }

    /** sync.Supervisor (RowId = member id); also read as sync.Foreman. */
    static Map<String, Object> manager(Data.Member m) {
        return Json.obj("RowId", m.rowId, "MemberId", m.code, "FullName", Store.fullName(m));
    }

    /** sync.Employee. */
    static Map<String, Object> employee(Data.Member m) {
        return Json.obj(
                "rowId", String.valueOf(m.rowId),
                "employeeId", m.code,
                "firstName", m.firstName,
                "lastName", m.lastName);
    }

    /** sync.CostCode. */
    static Map<String, Object> costCode(Data.CostCode c) {
        return Json.obj("RowId", c.rowId, "Name", c.name, "Description", c.description);
    }

    /** sync.Contractor (without Projects / Staff). */
    static Map<String, Object> contractor(Data.Subcontractor s) {
        return Json.obj(
                "RowId", s.rowId,
                "ContractorId", s.code,
                "ContractorName", s.name,
                "ContactName", s.contactName,
                "PhoneNo", s.phoneNo,
                "Email", s.email,
                "Website", s.website,
                "Status", s.status,
                "Address1", s.address1,
                "Address2", s.address2,
                "City", s.city,
                "State", s.state,
                "ZipCode", s.zipCode,
                "CountryId", s.countryId,
                "TradeId", s.tradeId);
    }

    /** sync.PayScale (amounts are Strings in the app). */
    static Map<String, Object> payScale(Data.PayScale p) {
        return Json.obj(
                "RowId", p.rowId,
                "Name", p.name,
                "Amount", Json.num(p.amount),
                "PerWhat", p.perWhat,
                "OverTime", Json.num(p.overTime),
                "Weekend", Json.num(p.weekend),
                "Holiday", Json.num(p.holiday),
                "TotalBenefit", Json.num(p.totalBenefit),
                "WeekendHolidayOverlap", p.weekendHolidayOverlap,
                "CreationDate", Dates.format(p.creationDate));
    }

    /** sync.TimeSlot. */
    static Map<String, Object> timeSlot(Data.Shift s) {
        return Json.obj(
                "RowId", s.rowId,
                "TimeIntervalId", s.timeIntervalId,
                "TimeIntervalName", s.timeIntervalName,
                "TimeSlotName", s.name,
                "IsActive", s.active);
    }

    /** sync.Grade (RowId is a String in the app). */
    static Map<String, Object> grade(Data.Grade g) {
        return Json.obj("RowId", String.valueOf(g.rowId), "GradeName", g.name);
    }

    /** sync.MemberCategory as GetMemberTypes sends it (lower-case keys, roots under 0). */
    static Map<String, Object> memberType(Data.MemberType t) {
        return Json.obj("id", t.id, "name", t.name, "parentid", t.parentId == null ? 0L : t.parentId);
    }

    /** sync.Category. */
    static Map<String, Object> category(Data.MemberType t) {
        return Json.obj("CategoryName", t.name, "RowId", String.valueOf(t.id));
    }

    /** sync.ItemStatus. */
    static Map<String, Object> itemStatus(Data.Option o) {
        return Json.obj("RowId", o.id, "ItemStatusName", o.value);
    }

    /** sync.Reason. */
    static Map<String, Object> reason(Data.Named n) {
        return Json.obj("ReasonName", n.name, "RowId", String.valueOf(n.rowId));
    }

    /** sync.NoteSubject. */
    static Map<String, Object> noteSubject(Data.Named n) {
        return Json.obj("subjectName", n.name, "rowId", String.valueOf(n.rowId));
    }
}
