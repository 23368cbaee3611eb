package stubs.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Project contacts (/api/ProjectContact/..., POST). The app counts a change as done when the
 * answer carries a message, so failures here come as {status} without one.
 */
final class ProjectContactApi implements Controller {
    private final Store store;
    private final WorkTree tree;

    ProjectContactApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/ProjectContact/GetAllByProjectRowId/", this::getAll);
        router.add("/api/ProjectContact/Create/", this::create);
        router.add("/api/ProjectContact/Update/", this::update);
        router.add("/api/ProjectContact/Delete/", this::delete);
    }

    private static Reply failed(int status) {
        return Reply.json(Json.obj("status", status));
    }

    /** GR {ProjectRowId}: {status, message, ContactList:[sync.ProjectContact]}. */
    private Reply getAll(ApiRequest req) {
        Data.Project p = tree.project(req.bodyId("ProjectRowId"));
        if (p == null)
            return Reply.error(404, "Project not found.");
        List<Object> list = new ArrayList<>();
        for (Data.Contact c : p.contacts)
            list.add(tree.contactRow(p, c));
        return Reply.json(Json.obj("status", 200, "message", "Success", "ContactList", list));
    }

    /** The project holding the contact, or null. */
    private Data.Project owner(Long contactRowId) {
        for (Data.Project p : store.data.projects)
            for (Data.Contact c : p.contacts)
                if (c.rowId != null && c.rowId.equals(contactRowId))
                    return p;
        return null;
    }

    private static Data.Contact contact(Data.Project p, Long rowId) {
        return Store.find(p.contacts, c -> c.rowId, rowId);
    }

    /** Name, title, mobile, email and the notification flag from a ProjectContact body. */
    private void apply(ApiRequest req, Data.Contact c) {
        c.name = req.bodyString("ContactName");
        Long title = req.bodyId("TitleId");
        c.titleId = Store.find(store.data.titles, o -> o.id, title) == null ? null : title;
        c.email = req.bodyString("Email");
        c.mobile = req.bodyString("Mobile");
        c.excludeFromNotifications = Boolean.TRUE.equals(req.bodyBool("ExcludeFromNotifications"));
    }

    /** ProjectContact {ProjectId, ContactName, ...}: adds the contact with a new contact id. */
    private Reply create(ApiRequest req) {
        Data.Project p = tree.project(req.bodyId("ProjectId"));
        if (p == null || req.bodyString("ContactName") == null)
            return failed(400);
        long rowId = 0, contactId = 0;
        for (Data.Project each : store.data.projects)
            for (Data.Contact c : each.contacts) {
                rowId = Math.max(rowId, c.rowId == null ? 0 : c.rowId);
                contactId = Math.max(contactId, c.contactId == null ? 0 : c.contactId);
            }
        Data.Contact c = new Data.Contact();
        c.rowId = rowId + 1;
        c.contactId = contactId + 1;
        apply(req, c);
        p.contacts.add(c);
        return Reply.json(Json.obj("status", 200, "message", "Successfully", "RowId", c.rowId));
    }

    /** ProjectContact {RowId, ...}: rewrites the contact. */
    private Reply update(ApiRequest req) {
        Long rowId = req.bodyId("RowId");
        Data.Project p = owner(rowId);
        if (p == null || req.bodyString("ContactName") == null)
            return failed(404);
        apply(req, contact(p, rowId));
        return Reply.json(Json.obj("status", 200, "message", "Successfully", "RowId", rowId));
    }

    /** ProjectContact {RowId}: removes the contact. */
    private Reply delete(ApiRequest req) {
        Long rowId = req.bodyId("RowId");
        Data.Project p = owner(rowId);
        if (p == null)
            return failed(404);
        p.contacts.remove(contact(p, rowId));
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }
}
