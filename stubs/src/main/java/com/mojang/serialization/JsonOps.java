// Stand-in for Mojang's serialization JsonOps: only what this project calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** DynamicOps over gson's JSON tree. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach((k, v) -> object.add(k.getAsString(), v));
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A boolean gives an error here, unlike DataFixerUpper's JsonOps, which reads true and
        // false as the numbers 1 and 0.
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        // A number gives an error here, unlike DataFixerUpper's JsonOps, which reads a number as
        // true when its byte value is not zero.
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(StreamSupport.stream(a.spliterator(), false));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<MapLike<JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a map: " + input);
        Map<JsonElement, JsonElement> map = new LinkedHashMap<>();
        o.entrySet().forEach(e -> map.put(new JsonPrimitive(e.getKey()), e.getValue()));
        return DataResult.success(MapLike.forMap(map, this));
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement prefix, Map<JsonElement, JsonElement> values) {
        if (!(prefix instanceof JsonObject) && !prefix.isJsonNull()) return DataResult.error(() -> "Not a map: " + prefix);
        JsonObject object = prefix instanceof JsonObject o ? o.deepCopy() : new JsonObject();
        values.forEach((k, v) -> object.add(k.getAsString(), v));
        return DataResult.success(object);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
