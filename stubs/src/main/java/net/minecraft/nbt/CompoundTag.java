// Stand-in for Minecraft's CompoundTag: only what this project calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values. */
public class CompoundTag {
    private final Map<String, Object> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    private CompoundTag(Map<String, Object> tags) {
        this.tags = tags;
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public int getInt(String key) {
        return tags.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    public CompoundTag copy() {
        Map<String, Object> copied = new LinkedHashMap<>();
        tags.forEach((k, v) -> copied.put(k, v instanceof CompoundTag c ? c.copy() : v));
        return new CompoundTag(copied);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && other.tags.equals(tags);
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
