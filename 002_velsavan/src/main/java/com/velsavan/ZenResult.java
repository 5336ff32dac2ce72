package com.velsavan;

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

/**
 * 接口统一返回类
 */
public class ZenResult implements Serializable {
    /**
     * The payload lives in either `data` or `map`. `getData` prefers `map` when both are set, and
     * `toBytes` folds `map` into `data` before serializing.
     */
    private static final Logger log = LoggerFactory.getLogger(ZenResult.class);
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String message;
    private int action;
    private Object data;
    private Map<String, Object> map;

    /**
     * A new result is successful with the SUCCESS action and no message or payload.
     */
    private ZenResult() {
        this.success = true;
        this.data = null;
        this.action = ZenAction.SUCCESS.getValue();
    }

    public static ZenResult success() {
        return new ZenResult();
    }


    public static ZenResult success(String message) {
        return success().setAction(ZenAction.SUCCESS).setMessage(message);
    }

    public static ZenResult success(String message, ZenAction action) {
        return success().setAction(action).setMessage(message);
    }


    /**
     * 返回用户异常
     *
     * @param message 异常信息
     * @return ZenResult
     */
    public static ZenResult fail(String message) {
        // `hasError` writes a generic message, so `setMessage` must come after it or the caller's
        // text is lost.
        return new ZenResult().hasError().setAction(ZenAction.FAIL).setMessage(message);
    }

    /**
     * 输出系统异常，非线上环境时消息为异常堆栈
     *
     * @param throwable 异常
     * @return ZenResult
     */
    public static ZenResult fail(Throwable throwable) {
        ZenResult result = fail(ZenException.FAIL);
        log.error("输出异常", throwable);

        // Every failure is logged. Outside the online environment the message is replaced by the
        // stack trace, with newline, tab and '|' characters turned into spaces.
        if (!AppConfig.isOnline()) {
            StringWriter writer = new StringWriter();
            try (final PrintWriter pw = new PrintWriter(writer)) {
                throwable.printStackTrace(pw);
                result.setMessage(writer.toString().replaceAll("[\n|\t]", " "));
            }
        }
        return result;
    }


    public static ZenResult fail(ZenException zenException) {
        // The exception's own action replaces the FAIL action set by `fail(String)`.
        return fail(zenException.getMessage()).setAction(zenException.getAction());
    }

    public static ZenResult redirect(String uri) {
        return success().setAction(ZenAction.REDIRECT).setData(uri);
    }

    public static ZenResult parse(String content) {
        ZenResult result = new ZenResult();
        Map<String, Object> map = JsonKit.parseAsMap(content);
        result.setData(map.get("data"));
        // Only the presence of "hasError" counts, so even a false value marks the result as
        // failed.
        if (map.containsKey("hasError")) {
            result.hasError();
        }

        if (map.containsKey("message")) {
            result.setMessage(map.get("message").toString());
        }

        // "action" must be present and parse to an Integer, otherwise unboxing or the cast throws.
        result.setAction((int) (map.get("action")));
        return result;
    }

    public boolean isEmpty() {
        return data == null && map == null;
    }

    /**
     * 刷新当前页面
     *
     * @return ZenResult
     */
    public ZenResult refresh() {
        return this.setAction(ZenAction.REFRESH);
    }

    /**
     * This resets the message, so callers that want their own text set it afterwards.
     */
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
        } else if (map != null) {
            return map;
        }
        return data;
    }

    public ZenResult setData(Object data) {
        this.data = data;
        return this;
    }

    /**
     * Overload choice depends on the static type: a Map passed as Object goes to `data`, not
     * `map`.
     */
    public ZenResult setData(Map<String, Object> data) {
        this.map = data;
        return this;
    }

    /**
     * Returns a fresh empty map only when both slots are null. If only `data` is set, this returns
     * null.
     */
    public Map<String, Object> getMap() {
        if (isEmpty()) {
            return new HashMap<>();
        }
        return this.map;
    }

    public Map<String, Object> getMap(String key) {
        String s = get(key);
        if (StringKit.isEmpty(s)) {
            return new HashMap<>();
        }
        return JsonKit.parseAsMap(s);
    }

    public ZenData getZenData(String key, ZenData context) {
        String s = get(key);
        if (StringKit.isEmpty(s)) {
            return null;
        }
        JsonObject object = JsonKit.parse(s);
        return new ZenData(object, context);
    }

    /**
     * Unlike the ZenAction overload, this does not chain, and a null argument throws on unboxing.
     */
    public void setAction(Integer action) {
        this.action = action;
    }

    public ZenResult setAction(ZenAction action) {
        this.action = action.getValue();
        return this;
    }

    public boolean exist(String key) {
        if (this.map == null) {
            return true;
        }
        return map.containsKey(key);
    }

    public ZenResult put(String key, Object data) {

        // The first `put` copies an existing `data` object into a map through a JSON round trip,
        // so its fields survive as entries. From then on `getData` returns the map.
        if (this.map == null) {
            if (this.data != null) {
                this.map = JsonKit.parseAsMap(JsonKit.stringify(this.data));
            } else {
                this.map = new HashMap<>();
            }
        }
        this.map.put(key, data);
        return this;
    }

    /**
     * 返回result的字节数组
     *
     * @return result的字节数组
     */
    public byte[] toBytes() {
        // This folds the map into `data` so the JSON has a single payload field. The result is
        // changed: map-based getters see no map afterwards.
        if (this.map != null) {
            this.data = map;
            this.map = null;
        }
        return JsonKit.stringify(this).getBytes(StandardCharsets.UTF_8);
    }

    public String get(String key) {
        if (map != null && map.containsKey(key)) {
            return map.get(key).toString();
        }

        if (this.data == null) {
            return null;
        }
        // Without a map entry, `data` must be a JsonObject that holds the key, otherwise the cast
        // or lookup throws.
        return ((JsonObject) this.data).get(key).getAsString();
    }


    public <T> PageEntity<T> asPageEntity(Class<T> clazz) {
        if (data == null) {
            return null;
        }

        // `data` must hold a PageEntity of JsonObject. Each item is converted to `clazz`.
        return ((PageEntity<JsonObject>) this.data).map(x -> JsonKit.parse(x, clazz));
    }

    public <T> List<T> asList(Class<T> clazz) {
        if (this.data == null) {
            return null;
        }

        List<JsonObject> data = (List<JsonObject>) this.data;


        List<T> list = new ArrayList<>();
        for (JsonObject object : data) {
            list.add(JsonKit.parse(object, clazz));
        }
        return list;
    }

    public List<String> getAsStringList(String key) {
        if (isEmpty()) {
            return null;
        }
        // Reads only from `map`. If only `data` is set, this dereferences a null map.
        Object o = this.map.get(key);
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return JsonKit.parseAsStringList(o.toString());
        } else {
            return JsonKit.parseAsStringList(JsonKit.stringify(o));
        }
    }

    public <T> T asEntity(Class<T> clazz) {
        if (data == null) {
            return null;
        } else if (data instanceof String) {
            return JsonKit.parse(data, clazz);
        } else {
            return JsonKit.parse((JsonObject) data, clazz);
        }
    }

    public <T> T get(String key, Class<T> clazz) {

        if (isEmpty()) {
            return null;
        }


        Object o = this.map.get(key);
        if (o == null) {
            return null;
        }

        // String values are parsed as JSON text. Other values are serialized and parsed again to
        // convert them into `clazz`.
        if (o instanceof String) {
            return JsonKit.parse(o.toString(), clazz);
        } else {
            return JsonKit.parse(JsonKit.stringify(o), clazz);
        }
    }

    public Object getObject(String key) {
        if (isEmpty()) {
            return null;
        }
        return this.map.get(key);
    }

    public int getInt() {
        if (data == null) {
            return 0;
        } else if (data instanceof String) {
            return Integer.parseInt(data.toString());
        } else {
            // A non-String value must be an Integer here. A Long fails the cast.
            return (int) data;
        }
    }

    public long getLong() {
        if (data == null) {
            return 0;
        } else if (data instanceof String) {
            return Long.parseLong(data.toString());
        } else {
            return (long) data;
        }
    }

    public int getInt(String key) {
        if (isEmpty()) {
            return 0;
        }


        Object o = this.map.get(key);
        if (o == null) {
            return 0;
        }

        if (o instanceof String) {
            return Integer.parseInt(o.toString());
        }

        // A Long is narrowed and wraps past the int range, for example 4294967297L becomes 1.
        if (o instanceof Long) {
            return ((Long) getObject(key)).intValue();
        }
        return (int) o;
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
