// Stand-in for Minecraft's FloatTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }
}
