package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One request as the handlers see it: path, query, the ApiKey and site headers, the JSON body
 * and the user the key belongs to (null for a missing or unknown key).
 *
 * Values are read tolerantly, as the app sends them: query names are case-insensitive, empty
 * pairs are skipped ("?&TaskRowId=5"), a trailing "/" on a value is dropped ("true/"), and
 * "", "null" and, for ids, -1 all mean "absent". Body field names are exact (Gson names).
 */
final class ApiRequest {
    final String method;
    final String path;
    final String apiKey;
    /** The site header: null when not sent. */
    final String site;
    final String body;
    /** The body as received, for multipart uploads (body holds it read as UTF-8 text). */
    byte[] raw;
    /** Owner of the ApiKey; null when the key is missing or unknown. */
    final Data.User user;

    private final Store store;
    private final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private JsonElement json;

    ApiRequest(Store store, String method, String path, String rawQuery, String apiKey, String site, String body) {
        this.store = store;
        this.method = method;
        this.path = path;
        this.apiKey = apiKey;
        this.site = site;
        this.body = body == null ? "" : body;
        this.user = store.userByKey(apiKey);
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!name.isEmpty())
                    query.put(name, value);
            }
        }
    }

    /** Root location ids this request covers: see {@link Store#scopeSites}. */
    Set<Long> sites() {
        return store.scopeSites(user, site);
    }

    // ---- query ----

    /** A query value, trimmed, without a trailing "/"; null when absent, empty or "null". */
    String query(String name) {
        String v = query.get(name);
        if (v == null)
            return null;
        v = v.trim();
        while (v.endsWith("/"))
            v = v.substring(0, v.length() - 1);
        return clean(v);
    }

    /** An id from the query; null when absent, not a number, or -1. */
    Long queryId(String name) {
        return id(query(name));
    }

    Integer queryInt(String name, Integer fallback) {
        String v = query(name);
        try {
            return v == null ? fallback : Integer.valueOf(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean queryBool(String name, boolean fallback) {
        String v = query(name);
        return v == null ? fallback : Boolean.parseBoolean(v);
    }

    // ---- body ----

    /** The parsed body; JsonNull for an empty body, "" or invalid JSON. */
    JsonElement json() {
        if (json == null) {
            String b = body.trim();
            try {
                json = b.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(b);
            } catch (RuntimeException e) {
                json = JsonNull.INSTANCE;
            }
        }
        return json;
    }

    /** The body object; an empty one when the body is not a JSON object. */
    JsonObject bodyObject() {
        JsonElement e = json();
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** The body array; an empty one when the body is not a JSON array. */
    JsonArray bodyArray() {
        JsonElement e = json();
        return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    String bodyString(String field) {
        return string(bodyObject().get(field));
    }

    Long bodyId(String field) {
        return id(bodyObject().get(field));
    }

    Integer bodyInt(String field) {
        Long v = number(bodyObject().get(field));
        return v == null ? null : v.intValue();
    }

    Boolean bodyBool(String field) {
        String v = string(bodyObject().get(field));
        return v == null ? null : Boolean.valueOf(v);
    }

    List<Long> bodyIds(String field) {
        return ids(bodyObject().get(field));
    }

    List<String> bodyStrings(String field) {
        List<String> out = new ArrayList<>();
        JsonElement e = bodyObject().get(field);
        if (e != null && e.isJsonArray())
            for (JsonElement item : e.getAsJsonArray()) {
                String s = string(item);
                if (s != null)
                    out.add(s);
            }
        return out;
    }

    // ---- value helpers (also for elements of array bodies) ----

    /** Text of a JSON primitive; null for null, objects, arrays, "" and "null". */
    static String string(JsonElement e) {
        if (e == null || !e.isJsonPrimitive())
            return null;
        return clean(e.getAsString().trim());
    }

    /** A whole number from a JSON number or numeric string ("5", "5.0"); else null. */
    static Long number(JsonElement e) {
        return number(string(e));
    }

    /** An id: a number other than -1, else null. */
    static Long id(JsonElement e) {
        return id(string(e));
    }

    static Long id(String text) {
        Long v = number(text);
        return v == null || v == -1 ? null : v;
    }

    static Long number(String text) {
        if (text == null)
            return null;
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(text);
                return d == Math.rint(d) ? (long) d : null;
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    static Double decimal(JsonElement e) {
        String s = string(e);
        if (s == null)
            return null;
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Ids from an array of numbers / numeric strings, or from a "1,2,3" string. */
    static List<Long> ids(JsonElement e) {
        List<Long> out = new ArrayList<>();
        if (e == null || e.isJsonNull())
            return out;
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                Long v = id(item);
                if (v != null)
                    out.add(v);
            }
        } else {
            String s = string(e);
            if (s != null)
                for (String part : s.split(",")) {
                    Long v = id(part.trim());
                    if (v != null)
                        out.add(v);
                }
        }
        return out;
    }

    private static String clean(String v) {
        return v.isEmpty() || v.equalsIgnoreCase("null") || v.equalsIgnoreCase("undefined") ? null : v;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
