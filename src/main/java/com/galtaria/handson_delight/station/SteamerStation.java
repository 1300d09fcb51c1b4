/*
 * Declares the steamer station to the Diegesis library. It holds the string keys shared by the
 * screen and SteamerLogic for actions, data tags and the OPEN control, plus the effect ids. It
 * also builds a schema with a hand slot, a water tank and the drawer control, and the StationType
 * that joins the pot, rack and lid blocks into one station anchored at the pot. opens decides when
 * using a block opens the station, and recipes reads steaming recipes for recipe fills.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The youkai steamer: a whole tower of racks, worked as one station. */
public final class SteamerStation {
    public static final ResourceLocation ID = HandsOnDelight.id("youkai_steamer");

    public static final String HAND = "hand";
    public static final String WATER = "water";
    /** Which rack the drawer is open at. */
    public static final String OPEN = "open";
    /** The open value that stands for the top rack. */
    public static final int TOP = 18;

    /**
     * Action names are matched in SteamerLogic.onCustomAction; any other name does nothing.
     */
    public static final String ACTION_PUT = "put";
    public static final String ACTION_TAKE = "take";
    public static final String ACTION_BACK = "back";
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_RACK = "rack";
    public static final String ACTION_LID = "lid";
    public static final String ACTION_WATER = "water";
    public static final String ACTION_FILL = "fill";

    /**
     * Keys of the action data. RACK and PLACE also key each LAID entry, and RACK keys the rack
     * effect.
     */
    public static final String RACK = "rack";
    public static final String PLACE = "place";
    public static final String FROM = "from";
    public static final String ALL = "all";
    public static final String DISH = "dish";

    /**
     * Effects go to the screen with the "tower" target. REFUSED carries one item under STACK.
     */
    public static final ResourceLocation EFFECT_IN = HandsOnDelight.id("steamer_in");
    public static final ResourceLocation EFFECT_TAKEN = HandsOnDelight.id("steamer_taken");
    public static final ResourceLocation EFFECT_REFUSED = HandsOnDelight.id("steamer_refused");
    public static final ResourceLocation EFFECT_RACK = HandsOnDelight.id("steamer_rack");
    public static final ResourceLocation EFFECT_LID = HandsOnDelight.id("steamer_lid");
    public static final ResourceLocation EFFECT_WATER = HandsOnDelight.id("steamer_water");

    /**
     * LAID holds a list of rack, place and stack entries. BOOK is true only for puts made by a
     * recipe fill.
     */
    public static final String LAID = "laid";
    public static final String STACK = "stack";
    public static final String BOOK = "book";

    /**
     * OPEN keeps rack numbers as a float that SteamerLogic rounds when read. TOP is one past the
     * highest rack number, 17, because a tower holds at most 18 racks, so it never names a real
     * rack.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(HAND, 1, SlotRules.DEFAULT)
            .tank(WATER, TankSpec.of(100))
            // The rack the drawer is at, starting at the top.
            .control(OPEN, ControlSpec.stepped(0F, TOP, TOP, TOP).locked())
            .build();

    /**
     * Each get looks the block up in the registry by its youkaisfeasts id at the time of the call.
     */
    public static final Supplier<Block> POT = () -> SteamerTower.block("steamer_pot");
    public static final Supplier<Block> RACK_BLOCK = () -> SteamerTower.block("steamer_rack");
    public static final Supplier<Block> LID = () -> SteamerTower.block("steamer_lid");

    public static final StationType TYPE = Diegesis.station(ID)
            .block(POT).block(RACK_BLOCK).block(LID)
            // Any block of the tower anchors to the pot beneath it.
            .anchor(SteamerTower::potUnder)
            // The racks and lid above the pot are hidden while the station is open.
            .hidesBlocks(SteamerTower::above)
            .schema(SCHEMA)
            .logic(SteamerLogic::new)
            .orientation(StationType.Orientation.PLAYER)
            .openWhen(SteamerStation::opens)
            .build();

    private SteamerStation() {}

    public static void register() {
        // Steamer blocks only exist if the host mod does, so this station does too.
        if (Platform.INSTANCE.isLoaded("youkaisfeasts")) Diegesis.register(TYPE);
    }

    /** Opens on a steamer pot with an empty hand or something the steamer can use, unless sneaking. */
    public static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Only a pot opens the station here; a rack or lid gives a null tower and so false.
        SteamerTower tower = SteamerTower.isPot(state) ? SteamerTower.of(player.level(), pos) : null;
        if (tower == null || player.isSecondaryUseActive()) return false;
        ItemStack held = player.getMainHandItem();
        // An empty hand opens the station too, so items can be taken off without holding anything.
        return held.isEmpty() || tower.potBlock().handson$takes(held) || isRack(held) || isLid(held)
                || held.is(Items.WATER_BUCKET) || StoveStation.isKitchenThing(player.level(), held);
    }

    public static boolean isRack(ItemStack stack) {
        // The item is compared with the item form of the registered rack block.
        return !stack.isEmpty() && stack.is(RACK_BLOCK.get().asItem());
    }

    public static boolean isLid(ItemStack stack) {
        return !stack.isEmpty() && stack.is(LID.get().asItem());
    }

    /** The steaming recipes of Youkai's Feasts, or none when its recipe type is missing. */
    public static List<Steaming> recipes(Level level) {
        // Returns an empty list, never null, when the recipe type is not registered.
        List<Steaming> found = new ArrayList<>();
        Optional<RecipeType<?>> type = BuiltInRegistries.RECIPE_TYPE.getOptional(
                ResourceLocation.fromNamespaceAndPath("youkaisfeasts", "steaming"));
        if (type.isEmpty()) return found;
        // The raw cast lets the wildcard recipe type be passed to getAllRecipesFor and its results
        // be walked as holders.
        for (RecipeHolder<?> holder : (List<RecipeHolder<?>>) (List) level.getRecipeManager().getAllRecipesFor(type.get())) {
            // Only cooking recipes with inputs are kept, and the first ingredient is what a fill
            // searches the inventory for.
            if (!(holder.value() instanceof AbstractCookingRecipe cooking) || cooking.getIngredients().isEmpty()) continue;
            // The result is copied, and recipes with an empty result are skipped.
            ItemStack result = cooking.getResultItem(level.registryAccess()).copy();
            if (!result.isEmpty()) {
                found.add(new Steaming(holder.id(), cooking.getIngredients().get(0), result, cooking.getCookingTime()));
            }
        }
        return found;
    }

    /** One steaming recipe: its id, input, result and cooking time. */
    public record Steaming(ResourceLocation id, Ingredient ingredient, ItemStack result, int ticks) {}
}
