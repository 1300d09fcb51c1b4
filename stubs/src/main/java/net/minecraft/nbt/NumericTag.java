// Stand-in for Minecraft's NumericTag: only what this project calls.
package net.minecraft.nbt;

/** A tag holding one number. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsNumber().toString();
    }
}
