/*
 * Response envelope holding a success flag, a message, an integer action code and a payload,
 * serialised to UTF-8 JSON by toBytes. The payload sits in data or, once put is used, in a map
 * that takes over data's contents. getData prefers the map, and toBytes moves the map back into
 * data before serialising. Static factories produce success, failure, exception and redirect
 * results. The typed getters cast the payload or parse it through JsonKit.
 */
package com.velsavan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.domain.PageEntity;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenResult implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(ZenResult.class);

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String message;

    /**
     * Starts as SUCCESS, so a plain success() result carries that action.
     */
    private int action = ZenAction.SUCCESS.getValue();

    //返回数据对象
    private Object data = null;
    /**
     * When non-null, this map shadows data as the payload seen by getData and get.
     */
    private Map<String, Object> map;

    private ZenResult() {
    }

    public static ZenResult success() {
        return new ZenResult();
    }

    public static ZenResult success(String text) {
        return ZenResult.success().setAction(ZenAction.SUCCESS).setMessage(text);
    }

    public static ZenResult success(String text, ZenAction action) {
        return ZenResult.success().setAction(action).setMessage(text);
    }

    public static ZenResult fail(String error) {
        // hasError sets a default message, which setMessage then replaces with the given error.
        return new ZenResult().hasError().setAction(ZenAction.FAIL).setMessage(error);
    }

    /**
     * 输出异常信息，非线上环境会将堆栈信息写入message字段
     *
     * @param throwable 异常
     * @return ZenResult
     */
    public static ZenResult fail(Throwable throwable) {
        // The exception is logged in every environment.
        ZenResult zenResult = ZenResult.fail(ZenException.FAIL);
        log.error("输出异常", throwable);
        // Outside the online environment, the message becomes the full stack trace with newlines,
        // tabs and any | characters replaced by spaces.
        if (!AppConfig.isOnline()) {
            StringWriter stringWriter = new StringWriter();
            try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
                throwable.printStackTrace(printWriter);
                zenResult.setMessage(stringWriter.toString().replaceAll("[\n|\t]", " "));
            }
        }
        return zenResult;
    }

    public static ZenResult fail(ZenException zenException) {
        // The exception's own action overrides the FAIL that fail(String) set.
        return fail(zenException.getMessage()).setAction(zenException.getAction());
    }

    public static ZenResult redirect(String uri) {
        return ZenResult.success().setAction(ZenAction.REDIRECT).setData(uri);
    }

    @SuppressWarnings("ALL")
    public static ZenResult parse(String json) {
        ZenResult result = new ZenResult();
        Map map = JsonKit.parseAsMap(json);
        result.setData(map.get("data"));
        // hasError is checked only for presence, so a hasError value of false in the JSON still
        // marks a failure.
        if (map.containsKey("hasError")) {
            result.hasError();
        }
        if (map.containsKey("message")) {
            result.setMessage(map.get("message").toString());
        }
        result.setAction((Integer) map.get("action"));
        return result;
    }

    public boolean isEmpty() {
        // Empty only when both data and map are null.
        return data == null && map == null;
    }


    public ZenResult refresh() {
        return this.setAction(ZenAction.REFRESH);
    }

    public ZenResult hasError() {
        this.success = false;
        this.message = "系统内部异常";
        return this;
    }

    public ZenResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getData() {
        if (isEmpty()) {
            return null;
        }
        if (map != null) {
            return map;
        }
        return data;
    }

    public ZenResult setData(Object data) {
        this.data = data;
        return this;
    }

    public ZenResult setData(Map<String, Object> map) {
        this.map = map;
        return this;
    }

    /**
     * Returns a new empty map when there is no payload, but null when only data is set.
     */
    public Map<String, Object> getMap() {
        if (isEmpty()) {
            return new HashMap<>();
        }
        return map;
    }

    /**
     * Reads the key as text and parses it as a JSON map; a missing or empty value gives a new
     * empty map.
     */
    public Map<String, Object> getMap(String key) {
        String value = get(key);
        if (StringKit.isEmpty(value)) {
            return new HashMap<>();
        }
        return JsonKit.parseAsMap(value);
    }

    /**
     * Builds a ZenData that shares session id, app id and user with the given one; a missing or
     * empty value gives null.
     */
    public ZenData getZenData(String key, ZenData zenData) {
        String value = get(key);
        if (StringKit.isEmpty(value)) {
            return null;
        }
        return new ZenData(JsonKit.parse(value), zenData);
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public ZenResult setAction(ZenAction zenAction) {
        this.action = zenAction.getValue();
        return this;
    }

    /**
     * Without a map, only JsonObject data can contain the key; data of any other type gives false.
     */
    public boolean exist(String key) {
        if (map == null) {
            return data instanceof JsonObject && ((JsonObject) data).has(key);
        }
        return map.containsKey(key);
    }

    /**
     * The first put converts existing data into a map through JSON text, so fields already in data
     * stay reachable; after that, data is shadowed by the map.
     */
    public ZenResult put(String key, Object value) {
        if (map == null) {
            if (this.data != null) {
                map = JsonKit.parseAsMap(JsonKit.stringify(this.data));
            } else {
                map = new HashMap<>();
            }
        }
        map.put(key, value);
        return this;
    }

    /**
     * The map is moved into data and cleared, so the JSON has a single data field, and a later put
     * starts again from data.
     */
    public byte[] toBytes() {
        if (map != null) {
            this.data = map;
            map = null;
        }
        return JsonKit.stringify(this).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The map is checked first. If the key is not there, data is cast to JsonObject, and the cast
     * fails for other types.
     */
    public String get(String key) {
        if (map != null && map.containsKey(key)) {
            return map.get(key).toString();
        } else {
            if (data == null) {
                return null;
            }
            JsonElement element = ((JsonObject) data).get(key);
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }
    }

    public <T> PageEntity<T> asPageEntity(Class<T> clazz) {
        if (data == null) {
            return null;
        }
        // data must be a PageEntity of JsonObject items, each parsed into clazz.
        return ((PageEntity) data).map(x -> JsonKit.parse((JsonObject) x, clazz));
    }

    public <T> List<T> asList(Class<T> clazz) {
        if (data == null) {
            return null;
        }
        List<JsonObject> _jsonList = (List<JsonObject>) data;
        List<T> _target = new ArrayList<>();
        for (JsonObject _json : _jsonList) {
            _target.add(JsonKit.parse(_json, clazz));
        }

        return _target;
    }


    public List<String> getAsStringList(String key) {
        if (isEmpty()) {
            return null;
        }
        Object value;
        if (map == null) {
            value = ((JsonObject) data).get(key);
        } else {
            value = map.get(key);
        }
        // String values are parsed as JSON text. Other values are stringified first, so a
        // JsonArray and a List both yield a string list.
        if (value instanceof String) {
            return JsonKit.parseAsStringList(value.toString());
        } else {
            return JsonKit.parseAsStringList(JsonKit.stringify(value));
        }
    }

    @SuppressWarnings("ALL")
    public <T> T asEntity(Class<T> clazz) {
        if (data == null) {
            return null;
        }
        // A String payload is parsed as JSON text; any other payload is cast to JsonObject.
        if (data instanceof String) {
            return JsonKit.parse(data, clazz);
        } else {
            return JsonKit.parse((JsonObject) data, clazz);
        }
    }

    @SuppressWarnings("ALL")
    public <T> T get(String key, Class<T> clazz) {
        // Reads only the map, so a result holding only data gives null.
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return JsonKit.parse((String) value, clazz);
        }
        return JsonKit.parse(JsonKit.stringify(value), clazz);
    }

    public Object getObject(String key) {
        if (map == null) {
            return null;
        }
        return map.get(key);
    }


    /**
     * String data is parsed, so "12" gives 12; other data must be a boxed Integer for the cast.
     */
    public int getInt() {
        if (data == null) {
            return 0;
        }
        if (data instanceof String) {
            return Integer.parseInt(data.toString());
        }
        return (int) data;
    }


    /**
     * Same rules as getInt, except that non-String data must be a boxed Long.
     */
    public long getLong() {
        if (data == null) {
            return 0;
        }
        if (data instanceof String) {
            return Long.parseLong(data.toString());
        }
        return (long) data;
    }

    /**
     * Handles String, Long and boxed Integer values; a missing map or key gives 0.
     */
    public int getInt(String key) {
        if (map == null) {
            return 0;
        }
        Object value = map.get(key);
        if (value == null) {
            return 0;
        } else if (value instanceof String) {
            return Integer.parseInt(value.toString());
        } else if (value instanceof Long) {
            return ((Long) this.getObject(key)).intValue();
        } else {
            return (int) value;
        }
    }


    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getAction() {
        return action;
    }
}
