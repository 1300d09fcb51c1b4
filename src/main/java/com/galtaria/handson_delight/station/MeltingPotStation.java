/*
 * Defines and registers the station type for the melting pot: its schema, the block it attaches
 * to, the logic that drives it and when it opens. register() adds the type only when the pot's mod
 * is loaded. opens() then admits a player who is not using the secondary action, and only where
 * the block entity is recognized as a melting pot. The string constants are the keys
 * MeltingPotLogic and the screen share for slots, the tank, the control, custom actions and synced
 * data.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.SlotRef;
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
 * The station for Extra Delight's melting pot: one input slot, the melt as a tank, and the
 * cook progress as a locked control. Registered only when Extra Delight is loaded.
 */
public final class MeltingPotStation {
    public static final ResourceLocation ID = HandsOnDelight.id("melting_pot");

    /** The one input: whatever the pot melts. */
    public static final String INPUT = "input";

    /**
     * Tank and control names; the logic writes the melt level and the progress under these keys on
     * each refresh.
     */
    public static final String MELT = "melt";
    public static final String PROGRESS = "progress";

    /** Puts the held stack into the pot. */
    public static final String ACTION_PUT = "put";

    /**
     * An optional int in an action's data: an inventory slot index, or absent to use the cursor
     * stack.
     */
    public static final String FROM = "from";

    /** Fills the input from the inventory for a chosen recipe. */
    public static final String ACTION_FILL = "fill";

    /**
     * DISH carries a recipe id as a string for fill. ALL makes fill and draw act on the whole
     * stack rather than one item.
     */
    public static final String DISH = "dish";
    public static final String ALL = "all";

    /** Draws the melt into the held containers. */
    public static final String ACTION_DRAW = "draw";

    /** Data synced to the screen: ticks left, rounded up to whole seconds, the pot's fluid,
     *  and whether it is heated. */
    public static final String LEFT = "left";

    public static final String FLUID = "fluid";
    public static final String HEATED = "heated";

    /**
     * The only slot reference: index 0 of the one-slot input group.
     */
    public static final SlotRef INPUT_SLOT = SlotRef.of(INPUT, 0);

    /**
     * A supplier, so the block is looked up in the registry when asked for rather than when this
     * class loads.
     */
    public static final Supplier<Block> POT = () -> BuiltInRegistries.BLOCK.get(
            ResourceLocation.fromNamespaceAndPath("extradelight", "melting_pot"));

    /** The input slot, the melt tank on a 0–100 scale, and the locked progress control. */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(INPUT, 1, SlotRules.DEFAULT.kept())
            .tank(MELT, TankSpec.of(100))
            .control(PROGRESS, ControlSpec.stepped(0f, 1f, 100, 0f).locked())
            .build();

    /** The station type, registered when Extra Delight is loaded. */
    public static final StationType TYPE = Diegesis.station(ID)
            .block(POT)
            .schema(SCHEMA)
            .logic(MeltingPotLogic::new)
            .orientation(StationType.Orientation.BLOCK)
            .openWhen(MeltingPotStation::opens)
            .hidesBlock()
            .idleLogic()
            .build();

    private MeltingPotStation() {
    }

    public static void register() {
        if (Platform.INSTANCE.isLoaded("extradelight")) {
            Diegesis.register(TYPE);
        }
    }

    private static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Secondary use skips the station and leaves the block's own behavior; a position whose
        // entity is not a pot never opens it.
        return !player.isSecondaryUseActive() && KitchenMeltingPot.of(player.level().getBlockEntity(pos)) != null;
    }
}
