package stubs.server;

/** TimeSlot controller. */
final class TimeSlotApi implements Controller {
    private final Store store;

    TimeSlotApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/TimeSlot/GetAllShifts/", this::getAllShifts);
    }

    /** GET. All shifts, active or not: {shifts:[TimeSlot]}. */
    private Reply getAllShifts(ApiRequest req) {
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "shifts", Json.list(store.data.shifts, Dto::timeSlot)));
    }
}
