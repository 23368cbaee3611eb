package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * JSON helpers. Answers are built as ordered maps with the app's (case-sensitive) field names;
 * null values are left out, as the app's own Gson does.
 */
final class Json {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** An object from name/value pairs: obj("status", 200, "message", "OK"). */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Maps every element; never null. */
    static <T> List<Object> list(Collection<T> items, Function<T, Object> mapper) {
        List<Object> out = new ArrayList<>();
        if (items != null)
            for (T item : items)
                out.add(mapper.apply(item));
        return out;
    }

    /** A number as the numeric string some app fields expect: 45.0 gives "45", 2.5 gives "2.5". */
    static String num(Double value) {
        if (value == null)
            return null;
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return String.valueOf(value.longValue());
        return String.valueOf(value);
    }

    static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
