/*
 * Gson adapter for Integer values: deserialize delegates to deserializeInt, which returns 0 for
 * JSON null and for a primitive whose text cannot be parsed as an int, such as "abc", instead of
 * throwing.
 */
package com.velsavan.h.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class IntegerDeserializer implements JsonDeserializer<Integer> {
    // JSON null and non-numeric values become 0
    public  Integer deserializeInt(JsonElement json, Type type,
            JsonDeserializationContext context) throws JsonParseException {
        try {
            return json.isJsonNull() ? 0 : json.getAsInt();
        } catch (NumberFormatException e) {
        }
        return 0;
    }
    @Override
    public  Integer deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        return deserializeInt(json, type, context);
    }
}
