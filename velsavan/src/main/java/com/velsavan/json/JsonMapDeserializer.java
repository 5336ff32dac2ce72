/*
 * Turns a Gson JSON tree into plain Java values: objects become key-ordered maps, arrays become
 * lists, and primitives become Boolean, String, Long or Double. deserialize hands off to toMap,
 * which recurses through toObject and casts the top result to a map.
 */
package com.velsavan.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonMapDeserializer implements JsonDeserializer<Map<String, Object>> {

    public Map<String, Object> toMap(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Expects a JSON object at the top level; a top-level array makes this cast throw
        // ClassCastException.
        return (Map<String, Object>) toObject(json);
    }

    public Object toObject(JsonElement json) {
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            JsonArray array = json.getAsJsonArray();

            for (JsonElement ele : array) {
                list.add(toObject(ele));
            }

            return list;

        } else if (json.isJsonObject()) {
            // LinkedTreeMap keeps the keys in the order they appear in the JSON.
            Map<String, Object> map = new LinkedTreeMap<>();
            JsonObject obj = json.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                map.put(entry.getKey(), toObject(entry.getValue()));
            }

            return map;
        } else if (json.isJsonPrimitive()) {
            JsonPrimitive value = json.getAsJsonPrimitive();
            if (value.isBoolean()) {
                return value.getAsBoolean();
            } else if (value.isString()) {
                return value.getAsString();
            } else if (value.isNumber()) {
                // When the ceiling equals the long value the number is returned as Long: 3.0 gives
                // 3L, while 2.5 has ceiling 3.0 against long 2 and stays a Double.
                Number num = value.getAsNumber();
                //浮点数的判断
                if (Math.ceil(num.doubleValue()) == num.longValue()) {
                    return num.longValue();
                } else {
                    return num.doubleValue();
                }

            }
        }

        // JSON null, and anything not matched above, returns null.
        return null;
    }

    @Override
    public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return toMap(json, typeOfT, context);
    }
}
