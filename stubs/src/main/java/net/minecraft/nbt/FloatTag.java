// Stand-in for Minecraft's FloatTag: only what this project calls.
package net.minecraft.nbt;

public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    public float getAsFloat() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        // Gives the bare number; Minecraft's adds an f suffix.
        return String.valueOf(value);
    }
}
