/*
 * Defines the mixing-bowl station on Extra Delight's mixing bowl block, with BowlLogic as its
 * logic. Its schema holds nine kept ingredient slots, a 100-unit batter tank and four locked
 * controls: mix progress, spoon X, spoon Z and stirring. The string constants name the schema
 * entries, the actions and their argument keys. The type is registered only when the extradelight
 * mod is loaded. A click opens it only when KitchenBowl can read the block entity at the clicked
 * position.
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

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mixing station on an {@code extradelight:mixing_bowl}, backed by {@link KitchenBowl};
 * registered only when Extra Delight is loaded.
 */
public final class BowlStation {
    private BowlStation() {}

    public static final ResourceLocation ID = HandsOnDelight.id("mixing_bowl");

    /** Slots: the loose ingredients that make the batter (keepable). */
    public static final String INGREDIENTS = "ingredients";
    /** Mix progress, 0..1. */
    public static final String PROGRESS = "progress";
    /** Spoon position, -1..1 on each axis. */
    public static final String SPOON_X = "spoon_x";
    public static final String SPOON_Z = "spoon_z";
    /** Whether stirring, 0 or 1. */
    public static final String STIRRING = "stirring";

    /** The assembled batter, 0..100. */
    public static final String BATTER = "batter";
    /**
     * An identifier for the batter liquid, kept apart from the BATTER string that names the tank
     * in the schema.
     */
    public static final ResourceLocation BATTER_LIQUID = HandsOnDelight.id("batter");

    public static final String ACTION_PUT = "put";
    public static final String FROM = "from";
    public static final String ONE = "one";
    public static final String SEPARATE = "separate";

    public static final String ACTION_DRAW = "draw";
    public static final String ACTION_FILL = "fill";

    public static final String DISH = "dish";
    public static final String ALL = "all";

    public static final String ACTION_STIR = "stir";
    public static final String X = "x";
    public static final String Z = "z";

    public static final String NEED = "need";
    public static final String STIRRED = "stirred";
    public static final String SETS = "sets";
    public static final String MAKING = "making";
    public static final String POURED_COUNT = "poured_n";
    public static final String POURED = "poured";
    public static final String MADE_COUNT = "made_n";
    public static final String MADE = "made";
    public static final String MADE_HOW_MANY = "made_count";
    public static final String WANTS = "wants";

    /**
     * A supplier, so the registry lookup runs each time it is called rather than when this class
     * loads.
     */
    public static final Supplier<Block> BOWL = () -> BuiltInRegistries.BLOCK.get(
            ResourceLocation.fromNamespaceAndPath("extradelight", "mixing_bowl"));

    /**
     * PROGRESS moves in 100 steps from 0 to 1, and STIRRING has a single step, so it holds only 0
     * or 1. All controls start at 0.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(INGREDIENTS, 9, SlotRules.DEFAULT.kept())
            .tank(BATTER, TankSpec.of(100))
            .control(PROGRESS, ControlSpec.stepped(0.0F, 1.0F, 100, 0.0F).locked())
            .control(SPOON_X, ControlSpec.range(-1.0F, 1.0F, 0.0F).locked())
            .control(SPOON_Z, ControlSpec.range(-1.0F, 1.0F, 0.0F).locked())
            .control(STIRRING, ControlSpec.stepped(0.0F, 1.0F, 1, 0.0F).locked())
            .build();

    /**
     * Orientation follows the player, and opens() decides on every click whether the station
     * opens.
     */
    public static final StationType TYPE = Diegesis.station(ID)
            .block(BOWL)
            .schema(SCHEMA)
            .logic(BowlLogic::new)
            .orientation(StationType.Orientation.PLAYER)
            .openWhen(BowlStation::opens)
            .build();

    public static void register() {
        // Without this check the type would point at a block that no loaded mod supplies.
        if (Platform.INSTANCE.isLoaded("extradelight")) {
            Diegesis.register(TYPE);
        }
    }

    /** Opens unless sneaking, and only on a bowl {@link KitchenBowl} can read. */
    private static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Sneaking never opens the station, and neither does a position whose block entity
        // KitchenBowl cannot read.
        return !player.isSecondaryUseActive() && KitchenBowl.of(player.level().getBlockEntity(pos)) != null;
    }
}
