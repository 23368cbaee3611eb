package stubs.server;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Route table: API paths are matched case-insensitively, with or without the trailing slash and
 * with repeated slashes collapsed ("/api/mobile/GetCSI/" = "/api/Mobile/getcsi"). The verb is not
 * part of the match: each controller notes the one the app uses.
 */
final class Router {
    /** Answers one request. */
    interface Handler {
        Reply handle(ApiRequest request) throws Exception;
    }

    private final Map<String, Handler> routes = new TreeMap<>();

    /** Registers a path such as "/api/login/login/". */
    void add(String path, Handler handler) {
        String key = normalize(path);
        if (routes.containsKey(key))
            throw new IllegalStateException("Route registered twice: " + path);
        routes.put(key, handler);
    }

    /** The handler of a request path, or null. */
    Handler find(String path) {
        return routes.get(normalize(path));
    }

    static String normalize(String path) {
        String p = path == null ? "" : path.replaceAll("/{2,}", "/").toLowerCase(Locale.ROOT);
        while (p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p.startsWith("/") ? p : "/" + p;
    }
}
