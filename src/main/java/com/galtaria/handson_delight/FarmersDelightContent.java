/*
 * Names blocks, a recipe type and sounds of Farmer's Delight and a few related mods by their
 * registry ids, so other code can reach them without linking against those mods. The blocks and
 * the recipe type are suppliers that look the id up in the built-in registry each time they are
 * called. The sound events are built once, when the class loads, directly from their ids.
 */
package com.galtaria.handson_delight;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;

/** Farmer's Delight's own content, and that of related mods, by id. */
public final class FarmersDelightContent {
    public static final String MOD_ID = "farmersdelight";

    /**
     * Each get() repeats the registry lookup and nothing is cached, so the result reflects the
     * registry at the moment of the call rather than at class load.
     */
    public static final Supplier<Block> COOKING_POT = () -> BuiltInRegistries.BLOCK.get(id("cooking_pot"));
    public static final Supplier<Block> CUTTING_BOARD = () -> BuiltInRegistries.BLOCK.get(id("cutting_board"));
    public static final Supplier<Block> SKILLET = () -> BuiltInRegistries.BLOCK.get(id("skillet"));
    public static final Supplier<Block> STOVE = () -> BuiltInRegistries.BLOCK.get(id("stove"));

    // Miner's Delight's copper pot.
    public static final String MINERS_DELIGHT = "minersdelight";
    public static final Supplier<Block> COPPER_POT = () -> BuiltInRegistries.BLOCK
            .get(ResourceLocation.fromNamespaceAndPath(MINERS_DELIGHT, "copper_pot"));

    // Dungeon's Delight's monster pot.
    public static final String DUNGEONS_DELIGHT = "dungeonsdelight";
    public static final Supplier<Block> MONSTER_POT = () -> BuiltInRegistries.BLOCK
            .get(ResourceLocation.fromNamespaceAndPath(DUNGEONS_DELIGHT, "monster_pot"));

    // The alchemist pot of the farmers_spell mod.
    public static final String FARMERS_SPELL = "farmers_spell";
    public static final Supplier<Block> ALCHEMIST_POT = () -> BuiltInRegistries.BLOCK
            .get(ResourceLocation.fromNamespaceAndPath(FARMERS_SPELL, "alchemist_pot"));

    public static final Supplier<RecipeType<?>> CUTTING = () -> BuiltInRegistries.RECIPE_TYPE.get(id("cutting"));

    /**
     * These are built as variable-range events from the id alone; they are not registered here,
     * and creating them needs no registry lookup.
     */
    public static final SoundEvent BOIL_SOUP = sound("block.cooking_pot.boil_soup");
    public static final SoundEvent SKILLET_SIZZLE = sound("block.skillet.sizzle");
    public static final SoundEvent SKILLET_ADD_FOOD = sound("block.skillet.add_food");
    public static final SoundEvent KNIFE_CUT = sound("block.cutting_board.knife_cut");
    public static final SoundEvent BOARD_PLACE = sound("block.cutting_board.place_item");
    public static final SoundEvent BOARD_REMOVE = sound("block.cutting_board.remove_item");
    public static final SoundEvent BOARD_CARVE = sound("block.cutting_board.carve_tool");

    /**
     * Builds an id in the farmersdelight namespace; the suppliers for the other mods build theirs
     * with their own namespace instead.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** A Farmer's Delight sound event, built by id. */
    private static SoundEvent sound(String path) {
        return SoundEvent.createVariableRangeEvent(id(path));
    }

    private FarmersDelightContent() {
    }
}
