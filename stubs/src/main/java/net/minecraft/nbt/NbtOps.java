// Stand-in for Minecraft's NbtOps: only what this project calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

/** DynamicOps over NBT tags; an empty compound stands for nothing. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number value) {
        // Any number but an Integer becomes a float tag, so the long 16777217 reads back as
        // 16777216; Minecraft's keeps a tag of the number's own type.
        return value instanceof Integer i ? IntTag.valueOf(i) : FloatTag.valueOf(value.floatValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        // Minecraft's writes a byte tag.
        return IntTag.valueOf(value ? 1 : 0);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> values) {
        CompoundTag compound = new CompoundTag();
        values.forEach((key, value) -> compound.put(key.getAsString(), value));
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return switch (input) {
            case IntTag value -> DataResult.success(value.value());
            case FloatTag value -> DataResult.success(value.value());
            default -> DataResult.error(() -> "Not a number: " + input);
        };
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(number -> number.intValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<Tag, Tag> map = new LinkedHashMap<>();
        compound.getAllKeys().forEach(key -> map.put(StringTag.valueOf(key), compound.get(key)));
        return DataResult.success(MapLike.forMap(map, this));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag prefix, Map<Tag, Tag> values) {
        if (!(prefix instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + prefix);
        CompoundTag merged = compound.copy();
        // Any key tag is turned into its text; Minecraft's fails on a key that is not a string
        // tag.
        values.forEach((key, value) -> merged.put(key.getAsString(), value));
        return DataResult.success(merged);
    }
}
