package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DeviceSetup controller: the fixed readers of a site and the location zones their antenna ports
 * read into (app screen DeviceSetup; shapes of sync.ReaderData, ReaderDetail, AntennaDetail and
 * ZoneDetail). A port is assigned when its antenna has a location; the antenna's name is the
 * zone name.
 */
final class DeviceSetupApi implements Controller {
    private final Store store;

    DeviceSetupApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/DeviceSetup/GetAllFixedReader/", this::getAll);
        router.add("/api/DeviceSetup/GetReaderById/", this::getById);
        router.add("/api/DeviceSetup/SaveReader/", this::save);
    }

    /** POST, empty body. The readers of the request's sites, without their ports. */
    private Reply getAll(ApiRequest req) {
        Set<Long> sites = req.sites();
        List<Object> readers = new ArrayList<>();
        for (Data.Reader r : store.data.readers)
            if (sites.contains(r.siteId))
                readers.add(reader(r, false));
        return Reply.json(Json.obj("status", 200, "message", "Success", "allFixedReaders", readers));
    }

    /** POST {RowId}. The reader with its assigned ports. */
    private Reply getById(ApiRequest req) {
        Data.Reader r = readerInScope(req, req.bodyId("RowId"));
        if (r == null)
            return Reply.error(404, "Reader not found");
        return Reply.json(Json.obj("status", 200, "message", "Success", "reader", reader(r, true)));
    }

    /**
     * POST ReaderData {RowId, PortZone:[{PortNo, LocationZone, LocationRowId, ...}]}. The ports
     * listed get their zone name and location; the ports left out are unassigned. A port beyond
     * the model's ports, or a location outside the reader's site, refuses the whole save.
     */
    private Reply save(ApiRequest req) {
        Data.Reader r = readerInScope(req, req.bodyId("RowId"));
        if (r == null)
            return Reply.error(404, "Reader not found");
        Data.ReaderModel model = Store.find(store.data.readerModels, m -> m.rowId, r.modelId);
        int ports = model == null || model.antennaPorts == null ? 0 : model.antennaPorts;

        Map<Integer, JsonObject> byPort = new LinkedHashMap<>();
        JsonElement list = req.bodyObject().get("PortZone");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                if (!e.isJsonObject())
                    continue;
                JsonObject zone = e.getAsJsonObject();
                Long port = ApiRequest.number(zone.get("PortNo"));
                if (port == null || port < 1 || port > ports)
                    return Reply.error(400, "Invalid port " + ApiRequest.string(zone.get("PortNo")));
                Long location = ApiRequest.id(zone.get("LocationRowId"));
                if (location == null || store.location(location) == null
                        || !r.siteId.equals(store.siteOf(location)))
                    return Reply.error(400, "Invalid location for port " + port);
                byPort.put(port.intValue(), zone);
            }
        }

        for (int port = 1; port <= ports; port++) {
            Data.Antenna antenna = antenna(r, port);
            JsonObject zone = byPort.get(port);
            if (zone == null) {
                if (antenna != null)
                    antenna.locationId = null;
                continue;
            }
            if (antenna == null) {
                antenna = new Data.Antenna();
                antenna.rowId = nextAntennaId();
                antenna.antennaNo = port;
                r.antennas.add(antenna);
            }
            Long location = ApiRequest.id(zone.get("LocationRowId"));
            String name = ApiRequest.string(zone.get("LocationZone"));
            antenna.locationId = location;
            antenna.name = name != null ? name : store.location(location).name;
        }
        return Reply.json(Json.obj("status", 200, "message", "Reader " + r.fixedReaderId + " saved successfully"));
    }

    /** The reader with this row id when it is at one of the request's sites, else null. */
    private Data.Reader readerInScope(ApiRequest req, Long rowId) {
        Data.Reader r = Store.find(store.data.readers, x -> x.rowId, rowId);
        return r != null && req.sites().contains(r.siteId) ? r : null;
    }

    private static Data.Antenna antenna(Data.Reader r, int port) {
        for (Data.Antenna a : r.antennas)
            if (a.antennaNo != null && a.antennaNo == port)
                return a;
        return null;
    }

    private long nextAntennaId() {
        long max = 0;
        for (Data.Reader r : store.data.readers)
            for (Data.Antenna a : r.antennas)
                if (a.rowId != null && a.rowId > max)
                    max = a.rowId;
        return max + 1;
    }

    /** sync.ReaderData; with ports, PortZone lists the assigned ones in port order. */
    private Map<String, Object> reader(Data.Reader r, boolean withPorts) {
        Data.ReaderModel m = Store.find(store.data.readerModels, x -> x.rowId, r.modelId);
        List<Object> antennas = new ArrayList<>();
        List<Object> zones = new ArrayList<>();
        List<Data.Antenna> sorted = new ArrayList<>(r.antennas);
        sorted.sort((a, b) -> Integer.compare(a.antennaNo == null ? 0 : a.antennaNo, b.antennaNo == null ? 0 : b.antennaNo));
        for (Data.Antenna a : sorted) {
            antennas.add(Json.obj(
                    "RowId", a.rowId,
                    "FixedReaderId", String.valueOf(r.fixedReaderId),
                    "AntennaName", a.name,
                    "AntennaNo", a.antennaNo,
                    "dBm", Json.num(a.dBm)));
            Data.Location l = store.location(a.locationId);
            if (l != null)
                zones.add(Json.obj(
                        "PortNo", a.antennaNo,
                        "AntennaRowId", a.rowId,
                        "LocationZone", a.name,
                        "Location", l.name,
                        "LocationRowId", l.id));
        }
        Map<String, Object> out = Json.obj(
                "RowId", r.rowId,
                "FixedReaderId", r.fixedReaderId,
                "FixedReaderName", r.name,
                "RowDescription", r.description,
                "Description", r.description,
                "IP", r.ip,
                "Port", r.port,
                "MacAddress", r.macAddress,
                "WiFiMacAddress", r.wifiMacAddress,
                "SerialNo", r.serialNo,
                "Password", r.password,
                "Brand", r.brand,
                "OperatingMode", r.operatingMode,
                "PowerValued", r.powerValued,
                "ModelRowId", r.modelId,
                "ModelDTO", m == null ? Json.obj() : Json.obj(
                        "RowId", m.rowId,
                        "Model", m.model,
                        "AntennaPorts", m.antennaPorts,
                        "InputPort", m.inputPort,
                        "BrandRowId", m.brandRowId,
                        "BrandName", m.brandName),
                "AntennaDTOs", antennas);
        if (withPorts)
            out.put("PortZone", zones);
        return out;
    }
}
