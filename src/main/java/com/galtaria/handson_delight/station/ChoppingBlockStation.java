/*
 * Registers the chopping block station on blocks in the chopping_blocks tag, reusing the cutting
 * board's schema and BoardLogic, and adds helpers for splitting logs with an axe. A click opens it
 * only without sneaking, only on a block entity KitchenStump can read, and never with a shovel in
 * the main hand on a rooted stump. The plank yield comes from the world's crafting recipe for a
 * single log, multiplied by PLANKS_YIELD and rounded, then cached per recipe source and log item.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.KitchenRecipes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The chopping block: a stump opens the cutting-board station, and a log struck
 * with an axe splits into planks by the world's own crafting recipe, scaled by
 * {@link #PLANKS_YIELD}.
 */
public final class ChoppingBlockStation {
    private ChoppingBlockStation() {}

    public static final ResourceLocation ID = HandsOnDelight.id("chopping_block");

    /** Blocks that serve as chopping blocks. */
    public static final TagKey<Block> STUMPS = TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
            HandsOnDelight.id("chopping_blocks"));
    /** Multiplier on the crafted planks count, rounded. */
    public static final double PLANKS_YIELD = 1.5;
    /** Cutting plan for splitting: three wedges. */
    public static final Cutting.Plan SPLIT_PLAN = new Cutting.Plan(3, Cutting.Style.WEDGES);

    /**
     * Bound to a block tag rather than one block, so any stump in the tag gets the station.
     */
    public static final StationType TYPE = Diegesis.station(ID)
            .tag(STUMPS)
            .schema(CuttingBoardStation.SCHEMA)
            .logic(BoardLogic::new)
            .orientation(StationType.Orientation.PLAYER)
            .openWhen(ChoppingBlockStation::opens)
            .idleLogic()
            .build();

    public static void register() {
        Diegesis.register(TYPE);
    }

    /** Opens unless sneaking, on a stump {@link KitchenStump} can read, but not for a
     * shovel in the main hand on a rooted stump. */
    public static boolean opens(Player player, BlockPos pos, BlockState state) {
        if (player.isSecondaryUseActive()) return false;
        if (KitchenStump.of(player.level().getBlockEntity(pos)) == null) return false;
        // The property is found by name, so any block in the tag that has a true "rooted" property
        // counts. Blocks without one count as not rooted.
        boolean rooted = state.getProperties().stream()
                .anyMatch(property -> property.getName().equals("rooted")
                        && Boolean.TRUE.equals(state.getValue(property)));
        // A shovel in the main hand blocks opening only on a rooted stump.
        return !rooted || !player.getMainHandItem().is(ItemTags.SHOVELS);
    }

    /** Whether the log gives planks by the world's recipes. */
    public static boolean splits(Level level, ItemStack log) {
        return !planks(level, log).isEmpty();
    }

    public static boolean isAxe(ItemStack tool) {
        return !tool.isEmpty() && tool.is(ItemTags.AXES);
    }

    /** The planks one strike gives for a log, or empty when no crafting recipe makes
     * them; cached per recipe source and log item. */
    public static ItemStack planks(Level level, ItemStack log) {
        // Only block items in the logs tag are tried, and anything else yields empty without a
        // recipe search.
        if (log.isEmpty() || !log.is(ItemTags.LOGS) || !(log.getItem() instanceof BlockItem)) return ItemStack.EMPTY;
        // WeakHashMap is not thread-safe, so all reads and writes go through this lock.
        synchronized (PLANKS) {
            return PLANKS.computeIfAbsent(KitchenRecipes.source(level), any -> new java.util.HashMap<>())
                    .computeIfAbsent(log.getItem(), any -> {
                        // The log alone in a one-by-one crafting grid, the shape of a plain
                        // log-to-planks recipe.
                        CraftingInput input = CraftingInput.of(1, 1, List.of(new ItemStack(any)));
                        return KitchenRecipes.find(level, RecipeType.CRAFTING, input)
                                .map(holder -> {
                                    ItemStack planks = ((CraftingRecipe) holder.value()).assemble(input, level.registryAccess());
                                    // For example, 4 crafted planks become round(6.0) = 6, and a
                                    // single plank becomes round(1.5) = 2.
                                    planks.setCount((int) Math.round(planks.getCount() * PLANKS_YIELD));
                                    return planks;
                                }).orElse(ItemStack.EMPTY);
                    }).copy();
        }
    }

    /** Slot of an axe: the selected one, then the off hand, then the main inventory; -1 if none. */
    public static int axeSlot(Inventory inventory) {
        // Slot 40 is the off hand, and 0..35 are the main inventory and hotbar, searched from 0
        // and returning the first axe found.
        if (isAxe(inventory.getSelected())) return inventory.selected;
        if (isAxe(inventory.getItem(40))) return 40;
        for (int slot = 0; slot < 36; slot++) if (isAxe(inventory.getItem(slot))) return slot;
        return -1;
    }

    /**
     * Weak keys let a replaced recipe source, with its whole plank table, be collected.
     */
    private static final java.util.Map<Object, java.util.Map<Item, ItemStack>> PLANKS = new java.util.WeakHashMap<>();
}
