/*
 * Describes one operator's cursor and hand at a station, and serializes it field by field for the
 * PresenceUpdate and PresenceRelay messages. write and read must list the fields in the same
 * order, with both strings capped at 64 characters. holding and withCarried build variants of a
 * presence, and NONE is the value for no presence. isPlausible lets a receiver reject cursors
 * whose numbers are out of range.
 */
package com.galtaria.diegesis.impl.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Where an operator's attention is at a station: which node the cursor is
 * over, where, what the hand holds, and any pour in progress.
 *
 * @param node the node under the cursor, empty if none
 * @param inventorySlot the inventory slot the hand holds, or -1 if none
 * @param carried the stack the hand carries
 * @param pos where the cursor is
 * @param rotation the cursor's rotation
 * @param tilt the cursor's tilt
 * @param turn the cursor's turn
 * @param pourInto what the pour is currently over, empty if none
 * @param flow how hard the pour is running, 0-1
 */
public record Presence(String node, int inventorySlot, ItemStack carried, Vector3f pos, Vector3f rotation,
                       Vector3f tilt, float turn, String pourInto, float flow) {

    /**
     * NONE satisfies isEmpty: it has an empty node, slot -1 and an empty stack.
     */
    public static final Presence NONE = holding("", -1, ItemStack.EMPTY, new Vector3f(), new Vector3f());

    /**
     * The slot a cursor shows while the item it holds is not in the inventory.
     */
    public static final int CARRIED_SLOT = 99;

    /**
     * Largest absolute cursor coordinate {@link #isPlausible()} accepts.
     */
    private static final float MAX_COORDINATE = 256f;

    /**
     * Only a cursor and what it holds, with no tilt, turn or pour.
     */
    public static Presence holding(String node, int inventorySlot, ItemStack carried, Vector3f pos, Vector3f rotation) {
        // Tilt is zero, turn is 0, there is no pour target and flow is 0, which is inside the flow
        // range isPlausible accepts.
        return new Presence(node, inventorySlot, carried, pos, rotation, new Vector3f(), 0f, "", 0f);
    }

    /**
     * The same presence while the hand carries {@code item} instead of an inventory slot.
     */
    public Presence withCarried(ItemStack item) {
        // The slot is forced to -1 so the hand no longer points at an inventory slot; every other
        // field is kept.
        return new Presence(node, -1, item, pos, rotation, tilt, turn, pourInto, flow);
    }

    /**
     * Whether the hand shows no inventory slot, no node and carries nothing.
     */
    public boolean isEmpty() {
        // All three must hold, so a presence with a node but nothing in hand is not empty.
        return node.isEmpty() && inventorySlot < 0 && carried.isEmpty();
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(node, 64);
        // Shifted up by one, so the none value -1 goes on the wire as 0 and CARRIED_SLOT goes as
        // 100; read subtracts the one again.
        buf.writeVarInt(inventorySlot + 1);
        // The optional codec accepts an empty stack, which NONE and any holding call with
        // ItemStack.EMPTY rely on.
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, carried);
        buf.writeVector3f(pos);
        buf.writeVector3f(rotation);
        buf.writeVector3f(tilt);
        buf.writeFloat(turn);
        buf.writeUtf(pourInto, 64);
        buf.writeFloat(flow);
    }

    public static Presence read(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the fields are read in exactly the order write
        // emits them.
        return new Presence(
                buf.readUtf(64),
                buf.readVarInt() - 1,
                ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                buf.readVector3f(),
                buf.readVector3f(),
                buf.readVector3f(),
                buf.readFloat(),
                buf.readUtf(64),
                buf.readFloat());
    }

    /**
     * Whether all values are finite, the flow is within 0-1 and the cursor
     * position is within range.
     */
    public boolean isPlausible() {
        // NaN fails both flow comparisons, so a NaN flow is rejected. The coordinate limit is
        // strict: x = 255.5 passes but 256 does not. Rotation and tilt are only checked for being
        // finite, and the strings and slot are not checked here.
        return finite(pos) && finite(rotation) && finite(tilt)
                && Float.isFinite(turn)
                && flow >= 0f && flow <= 1f
                && Math.abs(pos.x) < MAX_COORDINATE
                && Math.abs(pos.y) < MAX_COORDINATE
                && Math.abs(pos.z) < MAX_COORDINATE;
    }

    private static boolean finite(Vector3f vector) {
        return Float.isFinite(vector.x) && Float.isFinite(vector.y) && Float.isFinite(vector.z);
    }
}
