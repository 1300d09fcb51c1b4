/*
 * Defines the cooking-pot stations: the slot, control and request names shared with PotLogic and
 * clients, a schema builder, and four StationTypes built from it. The plain and monster pots share
 * a six-slot schema, the copper pot gets four ingredient slots, and the alchemist pot adds a
 * one-item scroll slot. register always adds the plain pot and adds the others only when their
 * mods are loaded. opens decides when a right-click opens a pot.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.platform.Platform;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cooking pot as a station, plus the copper, monster and alchemist pots, each
 * registered only when its mod is loaded.
 */
public final class CookingPotStation {
    public static final ResourceLocation ID = HandsOnDelight.id("cooking_pot");
    public static final ResourceLocation COPPER_ID = HandsOnDelight.id("copper_pot");

    public static final ResourceLocation MONSTER_ID = HandsOnDelight.id("monster_pot");
    public static final ResourceLocation ALCHEMIST_ID = HandsOnDelight.id("alchemist_pot");

    /**
     * Slot group names; MEAL and SERVED each hold one stack.
     */
    public static final String INGREDIENTS = "ingredients";
    public static final String MEAL = "meal";
    public static final String SERVED = "served";
    /** Only the alchemist pot has this slot. */
    public static final String SCROLL = "scroll";

    public static final String BROTH = "broth";

    public static final String PROGRESS = "progress";
    /** Whether there's heat under the pot. */
    public static final String HEATED = "heated";

    public static final String STIRRING = "stirring";
    /** Where the spoon sits. */
    public static final String SPOON_X = "spoon_x";
    public static final String SPOON_Z = "spoon_z";
    public static final String STARS = "stars";
    public static final String COOK_LEFT = "cook_left";
    public static final String GRADE = "grade";
    public static final String OPEN_STARS = "open_stars";
    public static final String BONUS = "bonus";
    public static final SlotRef MEAL_SLOT = SlotRef.of(MEAL, 0);
    public static final SlotRef SERVED_SLOT = SlotRef.of(SERVED, 0);
    public static final SlotRef SCROLL_SLOT = SlotRef.of(SCROLL, 0);

    /**
     * Request action names, followed by the keys of their payloads.
     */
    public static final String ACTION_SCOOP = "scoop";
    public static final String ACTION_STIR = "stir";
    public static final String ACTION_FILL = "fill";
    public static final String ACTION_TAKE_BACK = "take_back";
    public static final String ACTION_HANG = "hang";
    public static final String FROM_HAND = "from_hand";
    public static final String DISH = "dish";
    public static final int FILL_MOST = 16;
    public static final String SCOOP_ALL = "all";
    public static final String FROM_INVENTORY = "from_inventory";
    public static final String STIR_X = "x";
    public static final String STIR_AT = "at";
    public static final String STIR_Z = "z";

    public static final ResourceLocation EFFECT_SCOOPED = HandsOnDelight.id("scooped");

    /**
     * Ingredient slot counts: six for most pots, four for the copper pot.
     */
    public static final int SLOTS = 6;
    public static final int COPPER_SLOTS = 4;

    public static final StationSchema SCHEMA = schema(SLOTS, false);

    public static final StationType TYPE = type(ID, FarmersDelightContent.COOKING_POT, SCHEMA);

    public static final StationType COPPER_TYPE = type(
            COPPER_ID, FarmersDelightContent.COPPER_POT, schema(COPPER_SLOTS, false));

    public static final StationType MONSTER_TYPE = type(
            MONSTER_ID, FarmersDelightContent.MONSTER_POT, SCHEMA);

    public static final StationType ALCHEMIST_TYPE = type(
            ALCHEMIST_ID, FarmersDelightContent.ALCHEMIST_POT, schema(SLOTS, true));

    private CookingPotStation() {
    }

    /**
     * Ingredient slots hold anything but bowls and glass bottles. The meal and served slots refuse
     * every stack, so only the logic fills them.
     */
    private static StationSchema schema(int slots, boolean scroll) {
        StationSchema.Builder builder = StationSchema.builder()
                // Ingredient slots take anything but bowls and bottles.
                .slots(INGREDIENTS, slots, SlotRules.DEFAULT.kept().accepts(stack -> !isDish(stack)))
                .slots(MEAL, 1, SlotRules.DEFAULT.kept().accepts(stack -> false))
                .slots(SERVED, 1, SlotRules.DEFAULT.kept().accepts(stack -> false));
        if (scroll) {
            builder.slots(SCROLL, 1, SlotRules.DEFAULT.kept().maxStack(1));
        }
        // The broth tank has capacity 100, and all controls are locked. PROGRESS runs from 0 to 1
        // in 100 steps, each spoon axis from -1 to 1 in 64 steps, and STARS from 0 to 3 in 60
        // steps, each starting at 0. HEATED and STIRRING start off.
        return builder
                .tank(BROTH, TankSpec.of(100))
                .control(PROGRESS, ControlSpec.stepped(0.0f, 1.0f, 100, 0.0f).locked())
                .control(HEATED, ControlSpec.toggle(false).locked())
                .control(STIRRING, ControlSpec.toggle(false).locked())
                .control(SPOON_X, ControlSpec.stepped(-1.0f, 1.0f, 64, 0.0f).locked())
                .control(SPOON_Z, ControlSpec.stepped(-1.0f, 1.0f, 64, 0.0f).locked())
                .control(STARS, ControlSpec.stepped(0.0f, 3.0f, 60, 0.0f).locked())
                .build();
    }

    /**
     * The four pot types differ only in id, block and schema. Each uses PotLogic, player-facing
     * orientation and the same opens check.
     */
    private static StationType type(ResourceLocation id, Supplier<Block> block, StationSchema schema) {
        return Diegesis.station(id)
                .block(block)
                .schema(schema)
                .logic(PotLogic::new)
                .orientation(StationType.Orientation.PLAYER)
                .openWhen(CookingPotStation::opens)
                .idleLogic()
                .build();
    }

    /**
     * The plain pot is always registered; each other pot is registered only when its mod id
     * (minersdelight, dungeonsdelight, farmers_spell) is loaded.
     */
    public static void register() {
        Diegesis.register(TYPE);
        if (Platform.INSTANCE.isLoaded("minersdelight")) {
            Diegesis.register(COPPER_TYPE);
        }
        if (Platform.INSTANCE.isLoaded("dungeonsdelight")) {
            Diegesis.register(MONSTER_TYPE);
        }
        if (Platform.INSTANCE.isLoaded("farmers_spell")) {
            Diegesis.register(ALCHEMIST_TYPE);
        }
    }

    /** Bowls and bottles are serving containers, not ingredients. */
    private static boolean isDish(ItemStack stack) {
        // Checked with stack.is, so only the vanilla bowl and glass bottle items count; other
        // containers are accepted as ingredients.
        return stack.is(Items.BOWL) || stack.is(Items.GLASS_BOTTLE);
    }

    /**
     * Sneaking never opens a pot; otherwise the pot opens unless a meal is waiting and the held
     * item is a valid container for it. For example, with a meal ready and a held item that passes
     * handson$isContainerValid, the pot stays closed. With no meal, it opens whatever is held.
     */
    private static boolean opens(Player player, BlockPos pos, BlockState state) {
        if (player.isSecondaryUseActive()) {
            return false;
        }
        ItemStack held = player.getMainHandItem();
        // A missing or non-pot block entity gives null, which always opens.
        KitchenPot pot = KitchenPot.of(player.level().getBlockEntity(pos));
        // Holding a valid container for a finished meal doesn't open the station.
        return pot == null || pot.handson$meal().isEmpty() || !pot.handson$isContainerValid(held);
    }
}
