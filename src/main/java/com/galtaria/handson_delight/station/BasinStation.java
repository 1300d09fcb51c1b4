/*
 * Defines the basin station. It holds the id, the request and effect keys shared by clients and
 * BasinLogic, a schema of two closed compartment slots plus one hand slot, and the StationType
 * that ties the basin block to BasinLogic. register adds the type only when the barbequesdelight
 * mod is loaded, and opens decides which right-clicks open it.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Barbeques Delight basin as a station: two compartments for the food and the
 * side, skewered with a tool. Registered only when Barbeques Delight is loaded.
 */
public final class BasinStation {
    public static final ResourceLocation ID = HandsOnDelight.id("basin");

    /** The two compartments. */
    public static final String COMPARTMENTS = "compartments";

    /**
     * A single slot with default rules, separate from the compartments.
     */
    public static final String HAND = "hand";

    /** {@code put} the held item, {@code take} a compartment back,
     *  {@code skewer} with a tool, {@code fill} one dish's ingredients from the
     *  inventory; {@code ALL} the lot, {@code PLACE} optional target compartment. */
    public static final String ACTION_PUT = "put";
    public static final String ACTION_TAKE = "take";
    public static final String ACTION_SKEWER = "skewer";
    public static final String ACTION_FILL = "fill";
    /**
     * FROM is an inventory slot number; when it is absent, the logic uses the cursor stack.
     */
    public static final String FROM = "from";
    public static final String PLACE = "place";
    public static final String ALL = "all";
    public static final String DISH = "dish";

    public static final ResourceLocation EFFECT_SKEWERED = HandsOnDelight.id("basin_skewered");
    public static final ResourceLocation EFFECT_PUT = HandsOnDelight.id("basin_put");
    /** Nothing could be put or skewered. */
    public static final ResourceLocation EFFECT_REFUSED = HandsOnDelight.id("basin_refused");
    public static final ResourceLocation EFFECT_TAKEN = HandsOnDelight.id("basin_taken");
    /**
     * Keys of the effect payloads sent by BasinLogic. The counts are per dish, and MADE is how
     * many dishes one action produced.
     */
    public static final String STACK = "stack";
    public static final String FOOD = "food";
    public static final String SIDE = "side";
    public static final String FOOD_COUNT = "food_count";
    public static final String SIDE_COUNT = "side_count";
    public static final String MADE = "made";

    /**
     * Compartment slots accept no stack through their rules, so only BasinLogic's actions can fill
     * them.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(COMPARTMENTS, 2, SlotRules.DEFAULT.kept()
                    .accepts(stack -> false))
            .slots(HAND, 1, SlotRules.DEFAULT)
            .build();

    /**
     * The block is looked up by id each time the supplier is called, not when the class loads.
     */
    public static final Supplier<Block> BASIN = () -> BuiltInRegistries.BLOCK.get(
            ResourceLocation.fromNamespaceAndPath("barbequesdelight", "basin"));

    /**
     * Opening is gated by opens, and the logic is created through BasinLogic's constructor from a
     * StationContext.
     */
    public static final StationType TYPE = Diegesis.station(ID)
            .block(BASIN)
            .schema(SCHEMA)
            .logic(BasinLogic::new)
            .orientation(StationType.Orientation.BLOCK)
            .openWhen(BasinStation::opens)
            .idleLogic()
            .build();

    private BasinStation() {
    }

    public static void register() {
        if (Platform.INSTANCE.isLoaded("barbequesdelight")) {
            Diegesis.register(TYPE);
        }
    }

    /**
     * Slot reference for compartment 0 or 1.
     */
    public static SlotRef compartment(int index) {
        return SlotRef.of(COMPARTMENTS, index);
    }

    /**
     * Sneaking, or a block entity that KitchenBasin.of rejects, never opens the station; otherwise
     * the main-hand item decides.
     */
    public static boolean opens(Player player, BlockPos pos, BlockState state) {
        if (player.isSecondaryUseActive()
                || KitchenBasin.of(player.level().getBlockEntity(pos)) == null) {
            return false;
        }
        ItemStack held = player.getMainHandItem();
        // Opens with an empty hand, a tool, a food, or another kitchen item.
        return held.isEmpty()
                || KitchenBasin.isTool(player.level(), held)
                || KitchenBasin.isFood(player.level(), held)
                || StoveStation.isKitchenThing(player.level(), held);
    }
}
