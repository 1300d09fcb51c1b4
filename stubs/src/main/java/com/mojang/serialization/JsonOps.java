// Stand-in for Mojang's DataFixerUpper JsonOps: only what this project calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isString()
                ? DataResult.success(primitive.getAsString()) : DataResult.error("Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isNumber()
                ? DataResult.success(primitive.getAsNumber()) : DataResult.error("Not a number: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input instanceof JsonArray array
                ? DataResult.success(array.asList().stream()) : DataResult.error("Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error("Not a map: " + input);
        Map<String, JsonElement> map = new LinkedHashMap<>();
        object.entrySet().forEach(entry -> map.put(entry.getKey(), entry.getValue()));
        return DataResult.success(map);
    }
}
