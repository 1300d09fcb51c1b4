/*
 * Places a 9 by 4 inventory board inside a scene, with a position, rotation, slot pitch (spacing),
 * size, optional surface block, slot colour and show mode. The compact constructor copies both
 * vectors, and the codec getters copy them again on the way out. matrix() maps board-local points
 * into the scene, slotOffset gives each slot's centre in board-local space, and boardWidth and
 * boardDepth size the board from spacing and the grid constants.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Where and how the inventory board sits inside the scene.
 *
 * <p>The board is anchored at {@code pos} and aligned to {@code rotation}
 * (see {@link Transform#toQuaternion}).</p>
 */
public record InventoryLayout(Vector3fc pos, Vector3fc rotation, float spacing, float size,
                              Optional<BlockState> surface, int slotColor, InventoryLayout.Show show) {
    public static final int DEFAULT_SLOT_COLOR = 0x66000000;

    /** Inventory grid columns. */
    public static final int COLUMNS = 9;

    /** Inventory grid rows, hotbar included. */
    public static final int ROWS = 4;

    /** Central gap between hotbar and storage rows, in slot pitches. */
    public static final float HOTBAR_GAP = 0.3F;

    /** Extra board margin around grid + gap, in slot pitches. */
    public static final float MARGIN = 0.35F;

    /**
     * pos is the only required key; rotation defaults to a zero vector, spacing to 2.6 and size to
     * 2.1.
     */
    public static final Codec<InventoryLayout> CODEC =
        StrictCodecs.record(instance -> instance.group(
            StrictCodecs.VEC3.fieldOf("pos").forGetter(l -> new Vector3f(l.pos)),
            StrictCodecs.optional(StrictCodecs.VEC3, "rotation", new Vector3f()).forGetter(l -> new Vector3f(l.rotation)),
            StrictCodecs.optional(Codec.floatRange(0.5F, 32F), "spacing", 2.6F).forGetter(InventoryLayout::spacing),
            StrictCodecs.optional(Codec.floatRange(0.5F, 32F), "size", 2.1F).forGetter(InventoryLayout::size),
            StrictCodecs.optional(Visual.BLOCK_STATE, "surface").forGetter(InventoryLayout::surface),
            StrictCodecs.optional(Visual.COLOR, "slot_color", DEFAULT_SLOT_COLOR).forGetter(InventoryLayout::slotColor),
            StrictCodecs.optional(Show.CODEC, "show", Show.ALWAYS).forGetter(InventoryLayout::show)
        ).apply(instance, InventoryLayout::new));

    /**
     * Copying here means later changes to a Vector3f the caller passed in do not reach this
     * record.
     */
    public InventoryLayout {
        pos = new Vector3f(pos);
        rotation = new Vector3f(rotation);
    }

    /** Board-local → scene-local matrix. */
    public Matrix4f matrix() {
        // Because JOML post-multiplies, a board-local point is rotated about the board origin
        // first and then moved to pos.
        return new Matrix4f()
            .translate(pos.x(), pos.y(), pos.z())
            .rotate(Transform.toQuaternion(rotation, new Quaternionf()));
    }

    /** Offset of a slot's center on the board. */
    public Vector3f slotOffset(int slot) {
        // Valid slots are 0 to 35. Slots 0 to 8 form row 0 (the hotbar), then rows run back: slot
        // 9 gets row 4 - 1 = 3 and slot 27 gets row 1. Columns are centred, with cx = 4 - col
        // spanning 4 to -4. The grid depth is 4.3 pitches, so row 0 sits at cz = -1.65 and rows
        // past it add the 0.3 gap; row 1 is at -0.35 and row 3 at 1.65. With spacing 2.6, slot 0
        // lands at (10.4, 0, -4.29).
        int col = slot % COLUMNS;
        int row = slot < COLUMNS ? 0 : ROWS - (slot / COLUMNS);
        float cx = 4 - col;
        float depth = ROWS + HOTBAR_GAP;
        float cz = -depth / 2 + 0.5F + row + (row > 0 ? HOTBAR_GAP : 0);
        return new Vector3f(cx * spacing, 0, cz * spacing);
    }

    /** Board width and depth in scene units. */
    public float boardWidth() {
        // With spacing 2.6: (9 + 0.7) * 2.6 = 25.22.
        return (COLUMNS + 2 * MARGIN) * spacing;
    }

    public float boardDepth() {
        // With spacing 2.6: (4 + 0.3 + 0.7) * 2.6 = 13.0.
        return (ROWS + HOTBAR_GAP + 2 * MARGIN) * spacing;
    }

    /**
     * Data spells these values "always" and "toggle"; the codec falls back to ALWAYS.
     */
    public enum Show implements StringRepresentable {
        ALWAYS("always"),
        TOGGLE("toggle");

        public static final Codec<Show> CODEC = StringRepresentable.fromEnum(Show::values);

        private final String name;

        Show(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
