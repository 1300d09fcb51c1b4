// Stand-in for Minecraft's IntArrayTag: only what this project calls.
package net.minecraft.nbt;

import java.util.Arrays;

public record IntArrayTag(int[] value) implements Tag {
    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public String getAsString() {
        return Arrays.toString(value);
    }
}
