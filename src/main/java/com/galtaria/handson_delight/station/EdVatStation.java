/*
 * Registers the Ed's Kitchen vat with Diegesis as one station that spans the vat and its lid. A
 * click on either block is resolved by vatUnder to the vat's position. lidAbove reports the lid as
 * hidden while it sits on the vat, and opens decides whether a click opens the screen at all.
 * SCHEMA fixes the slot groups, tank and controls that EdVatLogic works on. TYPE is built when the
 * class loads, but register adds it only when KitchenEdVat access exists.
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

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Ed's Kitchen vat as a station: the vat and its lid open one screen, with
 * the vat below the lid as its anchor.
 */
public final class EdVatStation {

    public static final ResourceLocation ID = HandsOnDelight.id("ed_vat");

    /**
     * Names of the slot groups and the tank in SCHEMA; the SlotRef constants below point at index
     * 0 of the single-slot groups.
     */
    public static final String INGREDIENTS = "ingredients";
    public static final String CONTAINER = "container";
    public static final String STAGE = "stage";
    public static final String SERVED = "served";
    public static final String SERVINGS = "servings";
    public static final String BREW = "brew";

    public static final String PROGRESS = "progress";
    public static final String LID = "lid";

    /**
     * Lid positions as control values, running from zero up to LID_ON, which is also the top of
     * the LID control's range in SCHEMA.
     */
    public static final int LID_NONE = 0;
    public static final int LID_ASIDE = 1;
    public static final int LID_ON = 2;

    public static final String ACTION_LID = "lid";
    public static final String ACTION_PUT = "put";
    public static final String ACTION_FILL = "fill";
    public static final String ACTION_TAKE = "take";
    public static final String ACTION_SCOOP = "scoop";
    public static final String FROM = "from";
    public static final String ALL = "all";
    public static final String DISH = "dish";

    public static final String STAGE_NOW = "stage";
    public static final String STAGES = "stages";
    public static final String LEFT = "left";
    public static final String FLUID = "fluid";
    public static final String AMOUNT = "amount";
    public static final String MAKING = "making";

    public static final SlotRef CONTAINER_SLOT = SlotRef.of(CONTAINER, 0);
    public static final SlotRef STAGE_SLOT = SlotRef.of(STAGE, 0);
    public static final SlotRef SERVED_SLOT = SlotRef.of(SERVED, 0);
    public static final SlotRef SERVINGS_SLOT = SlotRef.of(SERVINGS, 0);

    /**
     * The six kept ingredient slots take any stack. The container, served and servings slots
     * accept nothing from a player, so only the station's own code fills them. The stage slot
     * holds at most one item, and the brew tank holds 100.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(INGREDIENTS, 6, SlotRules.DEFAULT.kept())
            .slots(CONTAINER, 1, SlotRules.DEFAULT.kept().accepts(stack -> false))
            .slots(STAGE, 1, SlotRules.DEFAULT.kept().maxStack(1))
            .slots(SERVED, 1, SlotRules.DEFAULT.kept().accepts(stack -> false))
            .slots(SERVINGS, 1, SlotRules.DEFAULT.kept().accepts(stack -> false))
            .tank(BREW, TankSpec.of(100))
            .control(PROGRESS, ControlSpec.stepped(0.0f, 1.0f, 100, 0.0f).locked())
            // the lid steps between none, aside and on
            .control(LID, ControlSpec.stepped(0.0f, (float) LID_ON, 2, 0.0f).locked())
            .build();

    /**
     * Both the vat and the lid belong to this station, and the anchor resolves either one to the
     * vat, so the two blocks share one station.
     */
    public static final StationType TYPE = Diegesis
            .station(ID)
            .block(KitchenEdVat::vat)
            .block(KitchenEdVat::lid)
            // a click on the lid opens the vat below it
            .anchor(EdVatStation::vatUnder)
            .hidesBlocks(EdVatStation::lidAbove)
            .schema(SCHEMA)
            .logic(EdVatLogic::new)
            .orientation(StationType.Orientation.PLAYER)
            .openWhen(EdVatStation::opens)
            .idleLogic()
            .build();

    private EdVatStation() {
    }

    public static void register() {
        // Without KitchenEdVat access the type is never registered, so neither block opens the
        // station.
        if (KitchenEdVat.access() != null) {
            Diegesis.register(TYPE);
        }
    }

    private static BlockPos vatUnder(BlockGetter level, BlockPos pos, BlockState state) {
        // Only a lid with a vat directly below moves the anchor; a vat, or a lid on its own,
        // anchors at its own position. For a lid at y 65 over a vat at y 64, the station opens at
        // y 64.
        return KitchenEdVat.isLid(state) && level.getBlockState(pos.below()).is(KitchenEdVat.vat())
                ? pos.below() : pos;
    }

    /** Hides the lid block while it sits on the vat. */
    private static List<BlockPos> lidAbove(BlockGetter level, BlockPos vat) {
        // The vat position is the anchor, so the lid, when it is on, is the block one above it.
        return KitchenEdVat.lidOn(level, vat) ? List.of(vat.above()) : List.of();
    }

    /** A sneaking player keeps the vanilla interaction. */
    private static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Besides not sneaking, the player needs a block entity at pos that KitchenEdVat.of
        // recognises.
        return !player.isSecondaryUseActive()
                && KitchenEdVat.of(player.level().getBlockEntity(pos)) != null;
    }

}
