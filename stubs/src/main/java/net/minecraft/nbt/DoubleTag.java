// Stand-in for Minecraft's DoubleTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }
}
