package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Location controller. */
final class LocationApi implements Controller {
    private final Store store;

    LocationApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/Location/Get/", this::get);
        router.add("/api/Location/GetChildsOfSites/", this::get);
    }

    /**
     * POST, both paths. The location trees of the request's sites (site header absent, "" or
     * -100 = all the user's sites), site roots included with Parentid 0. With a LocationRowId
     * query value, only that location and what lies below it (when it is in those sites).
     */
    private Reply get(ApiRequest req) {
        Set<Long> sites = req.sites();
        List<Data.Location> found = new ArrayList<>();
        Long from = req.queryId("LocationRowId");
        if (from != null) {
            if (store.location(from) != null && sites.contains(store.siteOf(from)))
                found.addAll(store.subtree(from));
        } else {
            for (Data.Location site : store.sites())
                if (sites.contains(site.id))
                    found.addAll(store.subtree(site.id));
        }
        return Reply.json(Json.obj(
                "status", 200,
                "message", "Success",
                "Location", Json.list(found, l -> Dto.location(store, l))));
    }
}
