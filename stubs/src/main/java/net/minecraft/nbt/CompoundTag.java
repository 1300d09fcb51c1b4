// Stand-in for Minecraft's CompoundTag: only what this project calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here; Minecraft's hash map keeps none.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value.clone()));
    }

    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        // Stores an int tag; Minecraft's stores a byte tag, so contains(key, TAG_BYTE) is false
        // here.
        putInt(key, value ? 1 : 0);
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        return tags.containsKey(key) && tags.get(key).getId() == type;
    }

    public byte getByte(String key) {
        return (byte) getInt(key);
    }

    public int getInt(String key) {
        // A float is truncated toward zero here; Minecraft's floors it, giving -2 for -1.5 where
        // this gives -1.
        return tags.get(key) instanceof IntTag tag ? tag.value() : tags.get(key) instanceof FloatTag tag ? (int) tag.value() : 0;
    }

    public float getFloat(String key) {
        return tags.get(key) instanceof FloatTag tag ? tag.value() : tags.get(key) instanceof IntTag tag ? tag.value() : 0;
    }

    public double getDouble(String key) {
        return getFloat(key);
    }

    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : "";
    }

    /**
     * Parses a string tag; Minecraft's reads an int-array tag of four ints.
     */
    public UUID getUUID(String key) {
        return UUID.fromString(getString(key));
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).getId() == type)) return list;
        return new ListTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public int size() {
        return tags.size();
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
