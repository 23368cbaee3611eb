package stubs.server;

/** PayScale controller. */
final class PayScaleApi implements Controller {
    private final Store store;

    PayScaleApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/PayScale/getList/", this::getList);
    }

    /** POST. The pay scales come in a field named "projects" (PayScaleResponse). */
    private Reply getList(ApiRequest req) {
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "projects", Json.list(store.data.payScales, Dto::payScale)));
    }
}
