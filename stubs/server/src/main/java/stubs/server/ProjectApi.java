package stubs.server;

/** Project controller (/api/project/...). */
final class ProjectApi implements Controller {
    private final Store store;

    ProjectApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/project/GetStatus/", this::getStatus);
    }

    /** POST. Statuses of projects, work packages and tasks {Name, Value, Confirmation, IsSystem}. */
    private Reply getStatus(ApiRequest req) {
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "data", Json.list(store.data.statuses, Dto::status)));
    }
}
