package com.velsavan.kit;

import com.google.gson.JsonObject;
import com.velsavan.h.event.SnowflakeIdWorker;
import com.velsavan.processor.RandomIds;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * String helpers: emptiness, the camel and snake forms of column names, file extensions, query
 * strings and the two id formats.
 */
public class StringKit {

    private StringKit() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Null or an empty text form counts as empty.
     */
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * "update_gmt" gives "updateGmt"; a name without underscores is returned unchanged.
     */
    public static String toCamelCase(String name) {
        if (name == null || name.indexOf('_') < 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * "updateGmt" gives "update_gmt"; a snake name is returned unchanged.
     */
    public static String toSnakeName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The stored field name: "id" is Mongo's "_id", any other name its snake form.
     */
    public static String toMongoName(String name) {
        return "id".equals(name) ? "_id" : toSnakeName(name);
    }

    /**
     * The text after the last dot of the last path segment, e.g. "js" for "/a/b.js"; null when
     * there is none.
     */
    public static String fileExt(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1);
    }

    /**
     * "a=1&b=x%20y" gives {"a":"1","b":"x y"}; null or empty text gives an empty object.
     */
    public static JsonObject parseQueryString(String query) {
        JsonObject json = new JsonObject();
        if (isEmpty(query)) {
            return json;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                json.addProperty(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return json;
    }

    /**
     * Pads on the left to the given length, so ("f", 3, '0') gives "00f".
     */
    public static String alignRight(String s, int length, char pad) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    public static String shortId() {
        return RandomIds.randomShortId();
    }

    public static String objectId() {
        return SnowflakeIdWorker.nextHexId();
    }
}
