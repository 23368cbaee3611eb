package stubs.server;

/** CostCode controller. */
final class CostCodeApi implements Controller {
    private final Store store;

    CostCodeApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/CostCode/GetAll/", this::getAll);
    }

    /** GET. A bare JSON array [{RowId, Name, Description}]. */
    private Reply getAll(ApiRequest req) {
        return Reply.json(Json.list(store.data.costCodes, Dto::costCode));
    }
}
