package stubs.server;

/** mobile controller (/api/mobile/...). */
final class MobileApi implements Controller {
    private final Store store;

    MobileApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/mobile/GetAutoPercentOfParent/", this::getAutoPercentOfParent);
    }

    /** GET (site -100). Data.IsAuto: new work packages / tasks get their % of parent computed. */
    private Reply getAutoPercentOfParent(ApiRequest req) {
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Data", Json.obj(
                        "IsAuto", store.data.settings.autoPercentOfParent,
                        "Name", "AutoPercentOfParent")));
    }
}
