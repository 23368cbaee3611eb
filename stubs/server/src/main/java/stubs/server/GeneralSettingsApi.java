package stubs.server;

/** GeneralSettings controller. */
final class GeneralSettingsApi implements Controller {
    private final Store store;

    GeneralSettingsApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/GeneralSettings/GetDateTimeFormat/", this::getDateTimeFormat);
    }

    /**
     * POST. DateFormat is a date pattern (the app turns D/Y into d/y), DateTimeFormat a time
     * pattern.
     */
    private Reply getDateTimeFormat(ApiRequest req) {
        Data.Settings s = store.data.settings;
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "DateFormat", s.dateFormat,
                "DateTimeFormat", s.dateTimeFormat));
    }
}
