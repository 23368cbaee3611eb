package stubs.server;

/** SubContractor controller. */
final class SubContractorApi implements Controller {
    private final Store store;

    SubContractorApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/SubContractor/GetAll/", this::getAll);
    }

    /** POST. ContractorResponse: status is a String there. */
    private Reply getAll(ApiRequest req) {
        return Reply.json(Json.obj(
                "status", "200",
                "message", "Success",
                "SubcontractorList", Json.list(store.data.subcontractors, Dto::contractor)));
    }
}
