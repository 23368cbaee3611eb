package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The full download of offline mode (Defaults 3000 / LoadAll, /api/mobile/..., all GET): the
 * project contacts, work packages, tasks and attachments of the request's sites page by page
 * (?Take&Skip&IncludeClosed: {status, Data:{TotalRow, Take, <List>}}), and the managers of every
 * project, work package and task (Get{Project|Production|Task}ManagersPaging?ReturnRowCount&Skip
 * &Take: the count {status, Data:{TotalRow}}, 400 when there is none, then pages {status, Data:
 * {TotalRow, Managers}}).
 */
final class OfflineApi implements Controller {
    private final Store store;
    private final WorkTree tree;

    OfflineApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/mobile/GetProjectContact/", this::getProjectContact);
        router.add("/api/mobile/GetProductions/", this::getProductions);
        router.add("/api/mobile/GetTasks/", this::getTasks);
        router.add("/api/mobile/GetAttachments/", this::getAttachments);
        for (WorkTree.Kind kind : WorkTree.Kind.values())
            router.add("/api/mobile/Get" + kind + "ManagersPaging/", req -> getManagersPaging(req, kind));
    }

    // ---- what the request covers ----

    /** The projects of the request's sites; closed ones when asked. */
    private List<Data.Project> projects(ApiRequest req, boolean includeClosed) {
        Set<Long> sites = req.sites();
        List<Data.Project> out = new ArrayList<>();
        for (Data.Project p : store.data.projects)
            if (tree.inScope(p, sites) && (includeClosed || !tree.isClosed(p.status)))
                out.add(p);
        return out;
    }

    private List<Data.Production> productions(ApiRequest req, boolean includeClosed) {
        List<Data.Production> out = new ArrayList<>();
        for (Data.Project j : projects(req, includeClosed))
            for (Data.Production p : tree.productions(j.rowId))
                if (includeClosed || !tree.isClosed(p.status))
                    out.add(p);
        return out;
    }

    private List<Data.Task> tasks(ApiRequest req, boolean includeClosed) {
        List<Data.Task> out = new ArrayList<>();
        for (Data.Production p : productions(req, includeClosed))
            for (Data.Task t : tree.tasks(p.rowId))
                if (includeClosed || !tree.isClosed(t.status))
                    out.add(t);
        return out;
    }

    /** One page of the list: {status, message, Data:{TotalRow, Take, <name>:[...]}}. */
    private static Reply page(ApiRequest req, String name, List<Object> all) {
        int take = req.queryInt("Take", 1000);
        int skip = Math.max(req.queryInt("Skip", 0), 0);
        List<Object> page = new ArrayList<>();
        for (int i = skip; i < all.size() && page.size() < take; i++)
            page.add(all.get(i));
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", Json.obj("TotalRow", all.size(), "Take", take, name, page)));
    }

    // ---- lists ----

    private static boolean includeClosed(ApiRequest req) {
        return req.queryBool("IncludeClosed", false);
    }

    /** ProjectNew.Contact rows of the projects. */
    private Reply getProjectContact(ApiRequest req) {
        List<Object> all = new ArrayList<>();
        for (Data.Project p : projects(req, includeClosed(req)))
            for (Data.Contact c : p.contacts)
                all.add(tree.contact(p, c));
        return page(req, "ProjectsContact", all);
    }

    /** ProjectNew.Production rows (their tasks come with GetTasks). */
    private Reply getProductions(ApiRequest req) {
        List<Object> all = new ArrayList<>();
        for (Data.Production p : productions(req, includeClosed(req))) {
            Map<String, Object> row = tree.production(p, false);
            row.remove("Tasks");
            all.add(row);
        }
        return page(req, "Productions", all);
    }

    /** ProjectNew.Task rows with their EVM rows and the members now on them. */
    private Reply getTasks(ApiRequest req) {
        List<Object> all = new ArrayList<>();
        for (Data.Task t : tasks(req, includeClosed(req)))
            all.add(tree.task(t));
        return page(req, "Tasks", all);
    }

    /** ProjectNew.Attachment rows of the projects, work packages and tasks. */
    private Reply getAttachments(ApiRequest req) {
        List<Object> all = new ArrayList<>();
        for (Data.Project p : projects(req, includeClosed(req)))
            all.addAll(tree.attachments("Pr_Project_Attachement", p.rowId));
        for (Data.Production p : productions(req, includeClosed(req)))
            all.addAll(tree.attachments("Pr_Production_Attachement", p.rowId));
        for (Data.Task t : tasks(req, includeClosed(req)))
            all.addAll(tree.attachments("Pr_Task_Attachement", t.rowId));
        return page(req, "Attachments", all);
    }

    /**
     * sync.Manager rows of every entity of the kind, closed ones too (own and inherited, as
     * GetXManagers gives them), filed under the entity's id.
     */
    private Reply getManagersPaging(ApiRequest req, WorkTree.Kind kind) {
        List<Object> all = new ArrayList<>();
        if (kind == WorkTree.Kind.Project)
            for (Data.Project p : projects(req, true))
                all.addAll(tree.managers(kind, p.rowId));
        else if (kind == WorkTree.Kind.Production)
            for (Data.Production p : productions(req, true))
                all.addAll(tree.managers(kind, p.rowId));
        else
            for (Data.Task t : tasks(req, true))
                all.addAll(tree.managers(kind, t.rowId));
        if (req.queryBool("ReturnRowCount", false)) {
            if (all.isEmpty())
                return Reply.error(400, "No data found");
            return Reply.json(Json.obj("status", 200, "message", "Success", "Data", Json.obj("TotalRow", all.size())));
        }
        return page(req, "Managers", all);
    }
}
