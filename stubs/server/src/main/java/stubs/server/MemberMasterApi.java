package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** MemberMaster controller (/api/MemberMaster/..., also spelled /api/membermaster/...). */
final class MemberMasterApi implements Controller {
    private final Store store;

    MemberMasterApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/MemberMaster/GetAllManager/", this::getAllManager);
        router.add("/api/membermaster/pageLoad/", this::pageLoad);
        router.add("/api/MemberMaster/GetMemberTypes/", this::getMemberTypes);
    }

    /** POST. Members who can supervise, of the request's sites: {Managers:[{RowId, MemberId, FullName}]}. */
    private Reply getAllManager(ApiRequest req) {
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Managers", Json.list(store.managers(req.sites()), Dto::manager)));
    }

    /** POST. Lookup lists of the member screens, and the next member code. */
    private Reply pageLoad(ApiRequest req) {
        Data data = store.data;
        Set<Long> sites = req.sites();
        List<String> codes = new ArrayList<>();
        for (Data.Member m : data.members)
            codes.add(m.code);
        Map<String, Object> answer = Json.obj(
                "status", 200,
                "message", "Success",
                "grades", Json.list(data.grades, Dto::grade),
                "managers", Json.list(store.managers(sites), Dto::manager),
                "contractor", Json.list(data.subcontractors, Dto::contractor),
                "itemStatuses", Json.list(data.memberStatuses, Dto::itemStatus),
                "timeSlot", Json.list(data.shifts, Dto::timeSlot),
                "itemCategories", Json.list(data.memberTypes, Dto::category),
                "employees", Json.list(store.members(sites), Dto::employee),
                "reasons", Json.list(data.reasons, Dto::reason),
                "noteSubjects", Json.list(data.noteSubjects, Dto::noteSubject),
                "nextNumber", Store.nextCode(data.settings.memberIdPrefix, codes),
                "isAutoMemberID", data.settings.autoNumberMember,
                "isAccessCard", data.settings.isAccessCard,
                "pageSize", data.settings.pageSize);
        return Reply.json(answer);
    }

    /** POST. The member category tree: {itemTypes:{Company, ItemTypes:[{id, name, parentid}]}}. */
    private Reply getMemberTypes(ApiRequest req) {
        Data data = store.data;
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "itemTypes", Json.obj(
                        "Company", data.settings.companyName,
                        "ItemTypes", Json.list(data.memberTypes, Dto::memberType))));
    }
}
