/*
 * Holds fixed display settings for the oven models the mod supports. Each OvenLook bundles door
 * style and motion, tray travel, a grid of food spots, smoke and mouth points, sounds, named model
 * parts, a model supplier and a glow colour. Three shared presets cover the known ovens. A
 * renderer picks one and reads its fields unchanged. Only the Cooking for Blockheads preset builds
 * extra models per block state, choosing them from the block's id and whether it is burning and
 * the door is shut.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.handson_delight.HandsOnDelight;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3f;

/**
 * How an oven model is shown: door and tray motion, where food sits on the tray, smoke, sounds, the block's
 * model parts and the glow.
 */
record OvenLook(Door door, float doorOpen, float doorTime, float trayOut, float trayTime,
                float[] columnX, float[] rowZ, float onTray, float foodScale, Vector3f mouth, Vector3f smokeFrom,
                SoundEvent openSound, SoundEvent closeSound, String[] blockParts, Models models,
                int glowColor, int glowAlpha) {
    /** The models an oven wears, by part name, for its block state; {@link #NONE} supplies none. */
    @FunctionalInterface
    interface Models {
        /**
         * Returns model ids keyed by part name, chosen from the block state and the current
         * burning and door state.
         */
        Map<String, ResourceLocation> of(BlockState state, boolean burning, boolean doorShut);

        /**
         * The empty supplier, for looks whose parts need no per-state models.
         */
        Models NONE = (state, burning, doorShut) -> Map.of();
    }

    /**
     * DROP is a single door, LEAVES a pair of doors, NONE no door to move.
     */
    enum Door { DROP, LEAVES, NONE }

    /** Cooking for Blockheads' oven, with a drop-down door. */
    static final OvenLook CFB = new OvenLook(Door.DROP, 72.0F, 0.5F, 6.0F, 0.35F,
            new float[] {3.84F, 0.0F, -3.84F}, new float[] {3.84F, 0.0F, -3.84F}, 6.3F,
            0.3F, new Vector3f(8.0F, 9.0F, -1.0F), new Vector3f(8.0F, 11.6F, -0.6F),
            sound("cookingforblockheads", "oven_open"), sound("cookingforblockheads", "oven_close"),
            new String[] {"oven"}, OvenLook::cfbModels, 0xFFFFFF, 192);

    /** The Cultural Delights oven, with a pair of doors. */
    static final OvenLook CULTURAL = new OvenLook(Door.LEAVES, 105.0F, 0.4F, 7.0F, 0.35F,
            new float[] {2.67F, 0.0F, -2.67F}, new float[] {1.67F, -1.0F, -3.67F}, 2.0F, 0.5F,
            new Vector3f(8.0F, 10.5F, 0.5F), new Vector3f(8.0F, 16.3F, 8.0F),
            sound("culturaldelights", "block.oven.open"), sound("culturaldelights", "block.oven.close"),
            new String[] {"body", "door_left", "door_right", "tray_model"}, Models.NONE, 0xFFFFFF, 192);

    /** An oven without a door to animate. */
    static final OvenLook EXTRA = new OvenLook(Door.NONE, 0.0F, 0.01F, 6.5F, 0.4F,
            new float[] {2.3F, 0.0F, -2.3F}, new float[] {2.0F, 0.0F, -2.0F}, 1.0F, 0.3F,
            new Vector3f(8.0F, 8.0F, 3.5F), new Vector3f(8.0F, 16.3F, 8.0F),
            SoundEvents.LANTERN_PLACE, SoundEvents.LANTERN_HIT, new String[0], Models.NONE, 0xFFFFFF, 120);

    /**
     * Builds the event from its id alone, so the preset can exist whether or not the mod that owns
     * the sound is loaded.
     */
    private static SoundEvent sound(String namespace, String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    // --------------------------------------- models on demand
    /** Body, door and door handle models for a Cooking for Blockheads-style oven, named after its block. */
    private static Map<String, ResourceLocation> cfbModels(BlockState state, boolean burning, boolean doorShut) {
        // Every id below is built from the block's registry path, so each oven block needs its own
        // models under these paths.
        String block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        String body = block + (flag(state, "active") ? "_active" : "");
        // The lit door shows only while burning with the door shut.
        String door = block + "_door" + (burning && doorShut ? "_active" : "");
        return Map.of(
                "body", HandsOnDelight.id("diegesis/cfb_oven/body/" + body),
                "door", HandsOnDelight.id("diegesis/cfb_oven/door/" + door),
                "door_handle", HandsOnDelight.id("diegesis/cfb_oven/door_handle/" + block + "_door_handle"));
    }

    private static boolean flag(BlockState state, String name) {
        // Looks the property up by name so blocks without it still work. The result is false when
        // the name is missing or the property is not a boolean.
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals(name) && property instanceof BooleanProperty b) {
                return state.getValue(b);
            }
        }
        return false;
    }
}
