// Stand-in for Minecraft's ExtraCodecs: only what this project calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public final class ExtraCodecs {
    /** Any value, read into and written from a JSON tree. */
    public static final Codec<JsonElement> JSON = new Codec<>() {
        @Override
        public <T> DataResult<Pair<JsonElement, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(toJson(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(JsonElement input, DynamicOps<T> ops, T prefix) {
            // The prefix is ignored and the converted tree is returned alone, whereas Minecraft's
            // codec merges the tree into a prefix that is not empty.
            return DataResult.success(fromJson(ops, input));
        }
    };

    private ExtraCodecs() {}

    private static <T> JsonElement toJson(DynamicOps<T> ops, T input) {
        if (ops == JsonOps.INSTANCE) return (JsonElement) input;
        var map = ops.getMap(input);
        if (map.isSuccess()) {
            JsonObject object = new JsonObject();
            map.getOrThrow().entries().forEach(e -> object.add(ops.getStringValue(e.getFirst()).getOrThrow(), toJson(ops, e.getSecond())));
            return object;
        }
        var list = ops.getStream(input);
        if (list.isSuccess()) {
            JsonArray array = new JsonArray();
            list.getOrThrow().forEach(e -> array.add(toJson(ops, e)));
            return array;
        }
        var string = ops.getStringValue(input);
        if (string.isSuccess()) return new JsonPrimitive(string.getOrThrow());
        var bool = ops.getBooleanValue(input);
        if (bool.isSuccess()) return new JsonPrimitive(bool.getOrThrow());
        return ops.getNumberValue(input).result().<JsonElement>map(JsonPrimitive::new).orElse(JsonNull.INSTANCE);
    }

    private static <T> T fromJson(DynamicOps<T> ops, JsonElement json) {
        if (ops == JsonOps.INSTANCE) {
            @SuppressWarnings("unchecked") T same = (T) json;
            return same;
        }
        if (json instanceof JsonObject o) {
            java.util.Map<T, T> map = new java.util.LinkedHashMap<>();
            o.entrySet().forEach(e -> map.put(ops.createString(e.getKey()), fromJson(ops, e.getValue())));
            return ops.createMap(map);
        }
        if (json instanceof JsonArray a) {
            return ops.createList(a.asList().stream().map(e -> fromJson(ops, e)));
        }
        if (json instanceof JsonPrimitive p) {
            // Numbers reach createNumeric exactly as Gson gives them, whereas Minecraft's JSON
            // conversion picks the narrowest of byte, short, int, long, float or double first.
            return p.isBoolean() ? ops.createBoolean(p.getAsBoolean())
                    : p.isNumber() ? ops.createNumeric(p.getAsNumber()) : ops.createString(p.getAsString());
        }
        return ops.empty();
    }
}
