// Stand-in for Minecraft's IntTag: only what this project calls.
package net.minecraft.nbt;

/**
 * Unlike Minecraft's, valueOf here caches no common values.
 */
public record IntTag(int value) implements Tag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    public int getAsInt() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return String.valueOf(value);
    }
}
