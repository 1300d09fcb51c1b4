/*
 * Declares the oven station's type: the names of its slot groups, controls, custom actions and
 * data keys, the schema that sizes them, and the StationType that ties the target block to
 * OvenLogic. The names here are the keys OvenLogic reads and writes, so both sides must agree.
 * Registration only happens when the mod that supplies the oven block is present.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.StationSchema;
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
 * The oven as a station: nine ingredient slots, one served slot, and locked
 * progress and door controls.
 */
public final class OvenStation {
    public static final ResourceLocation ID = HandsOnDelight.id("oven");

    /**
     * The slot-group, control, action and data-key names are shared with OvenLogic; DOOR names the
     * control and ACTION_DOOR the action, both with the same text.
     */
    public static final String INGREDIENTS = "ingredients";
    public static final String SERVED = "served";
    public static final String PROGRESS = "progress";
    public static final String DOOR = "door";
    public static final String ACTION_DOOR = "door";
    public static final String OPEN = "open";
    public static final String ACTION_FILL = "fill";
    public static final String DISH = "dish";
    public static final String ALL = "all";
    public static final String ACTION_LAY = "lay";
    public static final String FROM = "from";

    /** Ticks left on the bake, rounded up to whole seconds. */
    public static final String LEFT = "left";

    /** The single served slot. */
    public static final SlotRef SERVED_SLOT = SlotRef.of(SERVED, 0);

    /**
     * The block is looked up in the registry each time the supplier is called, not when this class
     * loads.
     */
    public static final Supplier<Block> OVEN =
            () -> BuiltInRegistries.BLOCK.get(
                    ResourceLocation.fromNamespaceAndPath("culturaldelights", "oven"));

    /**
     * Progress is stepped in 100 steps from 0 to 1; the door control has a single step, so it is
     * either 0 or 1.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(INGREDIENTS, 9, SlotRules.DEFAULT.kept())
            // nothing can be placed into the served slot
            .slots(SERVED, 1, SlotRules.DEFAULT.kept().accepts(stack -> false))
            .control(PROGRESS, ControlSpec.stepped(0f, 1f, 100, 0f).locked())
            .control(DOOR, ControlSpec.stepped(0f, 1f, 1, 0f).locked())
            .build();

    public static final StationType TYPE = Diegesis.station(ID)
            .block(OVEN)
            .schema(SCHEMA)
            .logic(OvenLogic::new)
            .orientation(StationType.Orientation.BLOCK)
            // opens unless sneaking, and only on an actual oven block entity
            .openWhen(OvenStation::opens)
            .hidesBlock()
            .idleLogic()
            .build();

    private OvenStation() {}

    public static void register() {
        // The oven block comes from culturaldelights.
        if (Platform.INSTANCE.isLoaded("culturaldelights")) Diegesis.register(TYPE);
    }

    private static boolean opens(Player player,
                                 BlockPos pos, BlockState state) {
        // The player must not be sneaking, and the block entity must resolve to a kitchen oven,
        // which is the same lookup OvenLogic's constructor does.
        return !player.isSecondaryUseActive()
                && KitchenOven.of(player.level().getBlockEntity(pos)) != null;
    }
}
