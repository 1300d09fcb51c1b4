// Stand-in for Minecraft's ListTag: only what this project calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        // Accepts any tag; Minecraft's rejects one whose type differs from the list's elements.
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompound(int index) {
        // A negative index throws here; Minecraft's gives the default, as it does past the end.
        return index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getString(int index) {
        return index < size() && get(index) instanceof StringTag tag ? tag.value() : "";
    }

    public float getFloat(int index) {
        return index < size() && get(index) instanceof FloatTag tag ? tag.value() : 0;
    }

    public int getInt(int index) {
        return index < size() && get(index) instanceof IntTag tag ? tag.value() : 0;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }
}
