/*
 * Holds an item's pose: position, lift, rotation, current scale, the index on, and the scale it is
 * heading for. Changes produce new records through the raised, standingOn and wanting copies.
 * sanitized clamps values into range or returns null for non-finite values. The pose is written in
 * a fixed field order both to NBT (save/load) and to a network buffer (write/read). load always
 * passes through sanitized, while read builds the pose without it.
 */
package com.galtaria.diegesis.api.state;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Where a scene item sits, how it is turned and how large it is drawn.
 */
public record ItemPose(
    float x,
    float y,
    float z,
    float lift,
    Quaternionfc rotation,
    float scale,
    int on,
    /** The scale the item is heading for; {@code scale} is the current one. */
    float wanted
) {
    /**
     * Bound for x, y and z (both signs) and the upper bound for lift in sanitized.
     */
    private static final float MAX_DISTANCE = 256.0f;

    /**
     * MIN_SCALE and MAX_SCALE bound both scale and wanted in sanitized.
     */
    private static final float MIN_SCALE = 0.05f;

    private static final float MAX_SCALE = 16.0f;

    /** Copies the rotation so the pose owns it. */
    public ItemPose {
        // Copying means that later changes to a Quaternionf passed in do not alter the pose.
        rotation = new Quaternionf(rotation);

        // A wanted scale that is not positive (or NaN) falls back to the current scale.
        if (!(wanted > 0)) {
            // load reads a missing "wanted" as 0, which lands here and becomes the scale. That is
            // why save can leave the key out.
            wanted = scale;
        }
    }

    /** A pose whose wanted scale is its current scale. */
    public ItemPose(float x, float y, float z, float lift, Quaternionfc rotation, float scale, int on) {
        this(x, y, z, lift, rotation, scale, on, scale);
    }

    public ItemPose raised(float pixels) {
        // Only y changes; lift, rotation, on and wanted carry over.
        return new ItemPose(x, y + pixels, z, lift, rotation, scale, on, wanted);
    }

    public ItemPose standingOn(int index) {
        return new ItemPose(x, y, z, lift, rotation, scale, index, wanted);
    }

    /** The same pose, with a different wanted scale. */
    public ItemPose wanting(float size) {
        // A size that is not positive is replaced by the current scale in the constructor.
        return new ItemPose(x, y, z, lift, rotation, scale, on, size);
    }

    public float top() {
        // For example, y 1 with lift 0.5 gives a top of 2.
        return y + lift * 2;
    }

    /**
     * The pose with its values clamped to sane ranges, or null when a value is not finite or the rotation
     * is degenerate.
     */
    public ItemPose sanitized() {
        // The copy is needed because JOML's normalize changes the quaternion in place, and
        // rotation must stay untouched.
        Quaternionf turn = new Quaternionf(rotation);
        // A squared length below 1e-4 means a length under 0.01. A tag with no rotation keys loads
        // as (0, 0, 0, 0) and is rejected here.
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || !Float.isFinite(lift)
            || !Float.isFinite(scale) || !turn.isFinite() || turn.lengthSquared() < 1.0e-4f) {
            return null;
        }

        return new ItemPose(
            Mth.clamp(x, -MAX_DISTANCE, MAX_DISTANCE),
            Mth.clamp(y, -MAX_DISTANCE, MAX_DISTANCE),
            Mth.clamp(z, -MAX_DISTANCE, MAX_DISTANCE),
            Mth.clamp(lift, 0, MAX_DISTANCE),
            turn.normalize(),
            Mth.clamp(scale, MIN_SCALE, MAX_SCALE),
            on,
            Float.isFinite(wanted) ? Mth.clamp(wanted, MIN_SCALE, MAX_SCALE) : scale
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("x", x);
        tag.putFloat("y", y);
        tag.putFloat("z", z);
        tag.putFloat("lift", lift);
        tag.putFloat("qx", rotation.x());
        tag.putFloat("qy", rotation.y());
        tag.putFloat("qz", rotation.z());
        tag.putFloat("qw", rotation.w());
        tag.putFloat("scale", scale);
        tag.putInt("on", on);
        // Only stored when it differs from the scale.
        if (wanted != scale) {
            tag.putFloat("wanted", wanted);
        }
        return tag;
    }

    public static ItemPose load(CompoundTag tag) {
        // Missing keys read as 0, so a tag with no scale gives 0, which sanitized clamps up to
        // 0.05.
        return new ItemPose(
            tag.getFloat("x"),
            tag.getFloat("y"),
            tag.getFloat("z"),
            tag.getFloat("lift"),
            new Quaternionf(
                tag.getFloat("qx"),
                tag.getFloat("qy"),
                tag.getFloat("qz"),
                tag.getFloat("qw")
            ),
            tag.getFloat("scale"),
            tag.getInt("on"),
            tag.getFloat("wanted")
        ).sanitized();
    }

    /**
     * The order here (x, y, z, lift, qx, qy, qz, qw, scale, on, wanted) must match the order read
     * uses.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
        buf.writeFloat(lift);
        buf.writeFloat(rotation.x());
        buf.writeFloat(rotation.y());
        buf.writeFloat(rotation.z());
        buf.writeFloat(rotation.w());
        buf.writeFloat(scale);
        // Shifted by one so that -1 is written as 0.
        buf.writeVarInt(on + 1);
        buf.writeFloat(wanted);
    }

    public static ItemPose read(FriendlyByteBuf buf) {
        float x = buf.readFloat();
        float y = buf.readFloat();
        float z = buf.readFloat();
        float lift = buf.readFloat();
        // Java evaluates arguments from left to right, so the four reads fill x, y, z and w in the
        // order they were written.
        Quaternionf rotation = new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        float scale = buf.readFloat();
        // Undoes the shift by one made in write.
        int on = buf.readVarInt() - 1;
        return new ItemPose(x, y, z, lift, rotation, scale, on, buf.readFloat());
    }
}
