package com.mivevo.lumihop.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON object over a {@code Map<String,Object>}, with typed reads and a chaining {@link #put}. */
public final class JsonObj {

    private final Map<String, Object> map;

    private JsonObj(Map<String, Object> map) { this.map = map; }

    public static JsonObj create() { return new JsonObj(new LinkedHashMap<>()); }

    /** Wraps the map itself, not a copy. */
    public static JsonObj wrap(Map<String, Object> map) { return new JsonObj(map); }

    @SuppressWarnings("unchecked")
    public static JsonObj parse(String text) {
        Object value = Json.parse(text);
        if (!(value instanceof Map)) throw new Json.JsonException("expected a JSON object");
        return new JsonObj((Map<String, Object>) value);
    }

    public JsonObj put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    /** The string under {@code key}; a missing key or a non-string value throws. */
    public String str(String key) {
        if (map.get(key) instanceof String s) return s;
        throw new Json.JsonException("missing string '" + key + "'");
    }

    public String strOr(String key, String fallback) {
        return map.get(key) instanceof String s ? s : fallback;
    }

    public long numOr(String key, long fallback) {
        return map.get(key) instanceof Number n ? n.longValue() : fallback;
    }

    public boolean boolOr(String key, boolean fallback) {
        return map.get(key) instanceof Boolean b ? b : fallback;
    }

    /** The numbers in the array under {@code key}; empty when there is none. */
    public List<Long> nums(String key) {
        List<Long> out = new ArrayList<>();
        if (map.get(key) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Number n) out.add(n.longValue());
            }
        }
        return out;
    }

    /** The objects in the array under {@code key}; empty when there is none. */
    @SuppressWarnings("unchecked")
    public List<JsonObj> objs(String key) {
        List<JsonObj> out = new ArrayList<>();
        if (map.get(key) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add(new JsonObj((Map<String, Object>) m));
            }
        }
        return out;
    }

    public Map<String, Object> map() { return map; }

    public String toJson() { return Json.write(map); }
}
