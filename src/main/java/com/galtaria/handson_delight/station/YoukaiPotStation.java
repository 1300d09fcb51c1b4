/*
 * Sets up the youkaisfeasts iron pots as stations: the small pot, the short pot and the stockpot,
 * each on both its cooking block and its empty block, with YoukaiPotLogic behind it. It holds the
 * names of the actions, control keys, effect ids and effect data keys that YoukaiPotLogic uses,
 * and the schema all three share. The blocks are looked up by name in the block registry each time
 * they are asked for, and register adds the stations only when youkaisfeasts is loaded. opens
 * decides from the held item whether using a pot opens its station. The dishes helpers match
 * recipes to a pot by the empty pot's item, the item YoukaiPotDishes reads as a recipe's crafting
 * remainder.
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

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The three iron pots of Youkai's Feasts as stations, each on its cooking
 * block and its empty one.
 */
public final class YoukaiPotStation {
    /**
     * Ids of the three stations, one per pot.
     */
    public static final ResourceLocation SMALL_ID    = HandsOnDelight.id("youkai_small_pot");
    public static final ResourceLocation SHORT_ID    = HandsOnDelight.id("youkai_short_pot");
    public static final ResourceLocation STOCKPOT_ID = HandsOnDelight.id("youkai_stockpot");

    /**
     * The schema's one slot; YoukaiPotLogic refuses every place into and take from it.
     */
    public static final String HAND = "hand";

    /** Into the pot: {@code "from"} the inventory slot, or -1 the cursor; {@code "all"} for more than one. */
    public static final String ACTION_PUT = "put";
    /** Out of the pot: takes something put in back. */
    public static final String ACTION_BACK = "back";
    /** Puts in from the inventory what a dish still needs: {@code "dish"} the recipe's {@link ResourceLocation}. */
    public static final String ACTION_FILL = "fill";

    /** Stir the pot, with the spoon at {@link #STIR_X} and {@link #STIR_Z}. */
    public static final String ACTION_STIR = "stir";
        /** The stir's horizontal, −1…1. */
        public static final String STIR_X = "x";
        /** The other horizontal, −1…1. */
        public static final String STIR_Z = "z";

    /** On while the pot is being stirred, off when the stir runs out. */
    public static final String STIRRING = "stirring";
    /** Where the spoon is, −1…1 each. */
    public static final String SPOON_X = "spoon_x";
    public static final String SPOON_Z = "spoon_z";

    /** The inventory slot an item comes from, or -1 for the cursor. */
    public static final String FROM = "from";

    /** Whether to put in more than one item. */
    public static final String ALL = "all";
    /** The recipe a {@link #ACTION_FILL} wants to be made into. */
    public static final String DISH = "dish";

    /** Items went into the pot: {@link #STACKS} them, {@link #BOOK} whether by a fill. */
    public static final ResourceLocation EFFECT_IN = HandsOnDelight.id("youkai_pot_in");
    /** What was taken back out of the pot: {@link #STACK}. */
    public static final ResourceLocation EFFECT_BACK = HandsOnDelight.id("youkai_pot_back");
    /** A refusal: {@link #STACK} what was refused. */
    public static final ResourceLocation EFFECT_REFUSED = HandsOnDelight.id("youkai_pot_refused");
    /** The boil finishing, or one served: {@link #STACK} the dish, {@link #SERVED} which. */
    public static final ResourceLocation EFFECT_DONE = HandsOnDelight.id("youkai_pot_done");

    // Keys of the effects' data.
    public static final String STACKS = "stacks";
    /**
     * One stack saved with its registry data, read by back, refused and done effects.
     */
    public static final String STACK = "stack";
    /** Whether a fill did the picking. */
    public static final String BOOK = "book";
    /**
     * Set to true only by a serve; a done without it reads as false.
     */
    public static final String SERVED = "served";

    /**
     * The station's tank, with a capacity of 100 in the schema.
     */
    public static final String SOUP = "soup";

    /**
     * One schema for all three pots. The spoon controls span -1 to 1, the same range spoon()
     * clamps to, and rest at 0, which tick restores.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(HAND, 1, SlotRules.DEFAULT)
            .tank(SOUP, TankSpec.of(100))
            // Whether the pot is stirred, and where the spoon is.
            .control(STIRRING, ControlSpec.toggle(false).locked())
            .control(SPOON_X, ControlSpec.stepped(-1, 1, 64, 0).locked())
            .control(SPOON_Z, ControlSpec.stepped(-1, 1, 64, 0).locked())
            .build();

    /**
     * Each supplier looks the block up by name every time get is called, so these fields can be
     * built before the blocks are registered.
     */
    public static final Supplier<Block> SMALL    = block("cooking_small_iron_pot");
    public static final Supplier<Block> SHORT    = block("cooking_short_iron_pot");
    public static final Supplier<Block> STOCKPOT = block("cooking_stockpot");

    /** The empty block of each pot. */
    public static final Supplier<Block> EMPTY_SMALL    = block("small_iron_pot");
    public static final Supplier<Block> EMPTY_SHORT    = block("short_iron_pot");
    public static final Supplier<Block> EMPTY_STOCKPOT = block("stockpot");

    /**
     * Built when the class loads, but registered only through register.
     */
    public static final StationType SMALL_TYPE = type(SMALL_ID, SMALL, EMPTY_SMALL).build();
    public static final StationType SHORT_TYPE = type(SHORT_ID, SHORT, EMPTY_SHORT).build();

    /** The stockpot's station hides its block. */
    public static final StationType STOCKPOT_TYPE = type(STOCKPOT_ID, STOCKPOT, EMPTY_STOCKPOT).hidesBlock().build();

    /**
     * The types register in this order.
     */
    public static final List<StationType> TYPES = List.of(SMALL_TYPE, SHORT_TYPE, STOCKPOT_TYPE);

    private YoukaiPotStation() {}

    /**
     * A supplier that reads the youkaisfeasts block of this path each time it is called.
     */
    private static Supplier<Block> block(String path) {
        return () -> BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /**
     * Returns the builder unbuilt so the stockpot can add hidesBlock before build.
     */
    private static StationType.Builder type(ResourceLocation id, Supplier<Block> block, Supplier<Block> empty) {
        // The station sits on both the cooking pot and the empty one, and
        // faces the player rather than the block.
        return Diegesis.station(id)
                .block(block)
                .block(empty)
                .schema(SCHEMA)
                .logic(YoukaiPotLogic::new)
                .orientation(StationType.Orientation.PLAYER)
                .openWhen(YoukaiPotStation::opens);
    }

    /** Registers the pot stations when Youkai's Feasts is loaded. */
    public static void register() {
        // Without youkaisfeasts loaded no pot station is registered.
        if (Platform.INSTANCE.isLoaded("youkaisfeasts")) TYPES.forEach(Diegesis::register);
    }

    // -- Opening --------------------------------------------------------------

    /**
     * Whether using the block opens the station: never while sneaking. An
     * empty pot opens bare-handed or with a kitchen thing; a cooking pot
     * bare-handed, with what it takes, with an ingredient of its dishes or
     * with a kitchen thing.
     */
    public static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Sneaking never opens the station.
        if (player.isSecondaryUseActive()) return false;

        ItemStack hand = player.getMainHandItem();
        // Null when the block entity is no pot.
        KitchenYoukaiPot pot = KitchenYoukaiPot.of(player.level().getBlockEntity(pos));
        // Not a pot: opens only on an empty pot block, and only bare-handed or with a kitchen
        // thing.
        if (pot == null) return isEmptyPot(state)
                && (hand.isEmpty() || StoveStation.isKitchenThing(player.level(), hand));

        // A cooking pot opens bare-handed, with what the pot takes, with an ingredient of one of
        // its dishes, or with a kitchen thing, tested in that order.
        return hand.isEmpty()
                || pot.handson$takes(hand)
                || isIngredient(pot, hand)
                || StoveStation.isKitchenThing(player.level(), hand);
    }

    /** Whether the block is one of the mod's empty pots. */
    public static boolean isEmptyPot(BlockState state) {
        // True for any of the three empty pot blocks, never for a cooking one.
        return state.is(EMPTY_SMALL.get()) || state.is(EMPTY_SHORT.get()) || state.is(EMPTY_STOCKPOT.get());
    }

    /** Whether the stack is water: a water bucket or a water bottle. */
    public static boolean isWater(ItemStack stack) {
        // The && binds tighter than the ||, so a water bucket counts whatever its potion data, and
        // a potion only when its contents are water.
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        return stack.is(Items.WATER_BUCKET)
                || stack.is(Items.POTION) && potion != null && potion.is(Potions.WATER);
    }

    // -- The book -------------------------------------------------------------

    /** The pot's dishes that are cooked in its own kind of pot. */
    public static List<KitchenYoukaiPot.Dish> dishes(KitchenYoukaiPot pot) {
        // A dish is kept when its pot item is the very item this pot reports.
        return pot.handson$dishes().stream()
                .filter(d -> d.pot() == pot.handson$pot())
                .toList();
    }

    /**
     * The dishes of the level's recipes that are cooked in the pot of
     * {@code state}, whether that block is the cooking pot or the empty one.
     */
    public static List<KitchenYoukaiPot.Dish> dishes(Level level, BlockState state) {
        // An empty block is its own pot item; a cooking block maps to its empty block's item, and
        // any other block falls to the stockpot's. A cooking_short_iron_pot gives the
        // short_iron_pot item.
        Item pot = isEmptyPot(state) ? state.getBlock().asItem()
                : state.is(SMALL.get()) ? EMPTY_SMALL.get().asItem()
                : state.is(SHORT.get()) ? EMPTY_SHORT.get().asItem() : EMPTY_STOCKPOT.get().asItem();
        // Reads the level's dishes through the YoukaiPotDishes cache.
        return YoukaiPotDishes.of(level).stream().filter(d -> d.pot() == pot).toList();
    }

    /** Whether the stack is an ingredient of any dish this pot can cook. */
    public static boolean isIngredient(KitchenYoukaiPot pot, ItemStack stack) {
        // An empty stack is never an ingredient; otherwise any ingredient of any dish of this
        // pot's kind that accepts the stack is enough.
        return !stack.isEmpty() && dishes(pot).stream()
                .anyMatch(d -> d.ingredients().stream().anyMatch(i -> i.test(stack)));
    }
}
