package stubs.server;

import java.util.List;

/** DefaultOptionSetup controller. */
final class DefaultOptionSetupApi implements Controller {
    private final Store store;

    DefaultOptionSetupApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/DefaultOptionSetup/GetSelectedItemValues/", this::getSelectedItemValues);
    }

    /**
     * POST {paramTypeId}: 8 member statuses, 9 units of measure, 11 titles, 12 trades, 26 gears.
     * An unknown type answers status 400 without valueList.
     */
    private Reply getSelectedItemValues(ApiRequest req) {
        Integer type = req.bodyInt("paramTypeId");
        List<Data.Option> options = store.options(type);
        if (options == null)
            return Reply.error(400, "Unknown paramTypeId: " + type);
        boolean stringIds = type == 11 || type == 26;
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "valueList", Json.list(options, o -> Dto.option(o, stringIds))));
    }
}
