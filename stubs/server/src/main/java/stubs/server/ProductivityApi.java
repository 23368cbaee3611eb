package stubs.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

/**
 * The project tree of the productivity screens (/api/mobile/...): the project list, one project
 * with its work packages and tasks, one work package, the auto-number flags and the work package
 * templates (CSI). Also serves the project images the answers point at.
 */
final class ProductivityApi implements Controller {
    private final Store store;
    private final WorkTree tree;

    ProductivityApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        router.add("/api/mobile/GetProjects/", this::getProjects);
        router.add("/api/mobile/GetProject/", this::getProject);
        router.add("/api/mobile/GetProduction/", this::getProduction);
        router.add("/api/mobile/GetIsAutoNumber/", this::getIsAutoNumber);
        router.add("/api/Mobile/GetCSI/", this::getCsi);
        // Project images (GetProject Images[].ImgUrl, fetched without a key).
        for (Data.Project p : store.data.projects)
            for (Data.Image image : p.images)
                if (image.url != null && image.contentBase64 != null)
                    router.add(image.url, req -> Reply.bytes(imageType(image.url),
                            Base64.getDecoder().decode(image.contentBase64)));
    }

    private static String imageType(String url) {
        String u = url.toLowerCase();
        return u.endsWith(".png") ? "image/png" : u.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    /**
     * GET ?Take&Skip&IncludeClosed. One page of every project node of the request's sites (the
     * tree comes from ParentProjectRowId): {status, Data:{TotalRow, Take, Projects}}.
     */
    private Reply getProjects(ApiRequest req) {
        int take = req.queryInt("Take", 1000);
        int skip = req.queryInt("Skip", 0);
        boolean includeClosed = req.queryBool("IncludeClosed", false);
        Set<Long> sites = req.sites();
        List<Data.Project> all = new ArrayList<>();
        for (Data.Project p : store.data.projects)
            if (tree.inScope(p, sites) && (includeClosed || !tree.isClosed(p.status)))
                all.add(p);
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(skip, 0); i < all.size() && page.size() < take; i++)
            page.add(tree.projectRow(all.get(i)));
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", Json.obj("TotalRow", all.size(), "Take", take, "Projects", page)));
    }

    /** GET ?ProjectRowId&IncludeClosed. The project with contacts, images, work packages, tasks. */
    private Reply getProject(ApiRequest req) {
        Data.Project p = tree.project(req.queryId("ProjectRowId"));
        if (!tree.inScope(p, req.sites()))
            return Reply.error(404, "Project not found.");
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", tree.projectDetail(p, req.queryBool("IncludeClosed", false))));
    }

    /** GET ?ProductionRowId&IncludeClosed. The work package with its tasks. */
    private Reply getProduction(ApiRequest req) {
        Data.Production p = tree.production(req.queryId("ProductionRowId"));
        if (p == null || !tree.inScope(tree.project(p.projectId), req.sites()))
            return Reply.error(404, "Work package not found.");
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", tree.production(p, req.queryBool("IncludeClosed", false))));
    }

    /** GET ?TableName=Pr_Production|Pr_Task: Data.IsAuto, whether the server numbers new rows. */
    private Reply getIsAutoNumber(ApiRequest req) {
        String table = req.query("TableName");
        Data.Settings s = store.data.settings;
        Boolean auto = "Pr_Production".equalsIgnoreCase(table) ? Boolean.valueOf(s.autoNumberProduction)
                : "Pr_Task".equalsIgnoreCase(table) ? Boolean.valueOf(s.autoNumberTask) : null;
        if (auto == null)
            return Reply.error(400, "Unknown table: " + table);
        return Reply.json(Json.obj("status", 200, "message", "Success", "Data", Json.obj("IsAuto", auto)));
    }

    /** GET. Work package templates with their tasks (sync.Task shapes): {status, Data:[...]}. */
    private Reply getCsi(ApiRequest req) {
        List<Object> list = new ArrayList<>();
        for (Data.CsiTemplate c : store.data.csiTemplates) {
            List<Object> tasks = new ArrayList<>();
            for (Data.CsiTask t : c.tasks)
                tasks.add(Json.obj(
                        "RowId", t.rowId,
                        "TaskId", t.code,
                        "TaskName", t.name,
                        "Status", t.status,
                        "UOMId", t.uomId == null ? null : String.valueOf(t.uomId),
                        "RowOrder", t.rowOrder));
            list.add(Json.obj("RowId", c.rowId, "Id", c.code, "Name", c.name, "RowOrder", c.rowOrder, "Tasks", tasks));
        }
        return Reply.json(Json.obj("status", "200", "message", "Success", "Data", list));
    }
}
