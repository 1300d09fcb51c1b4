/*
 * Describes the Farmer's Delight skillet block as a Diegesis station and registers it: a one-slot
 * pan that keeps its item and refuses direct insertion, and a one-slot hand with default rules.
 * The string keys, action names, effect ids and content keys are shared constants for SkilletLogic
 * and other code that refer to this station. TYPE binds the schema, the logic factory and the
 * opening rule to the skillet block, and register() hands it to Diegesis. The opening rule checks
 * only whether the player is using the secondary action.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnDelight;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Skillet &mdash; the Farmer's Delight skillet block as a station: a one-slot pan and a
 * one-slot hand.
 */
public final class SkilletStation {

    public static final ResourceLocation ID = HandsOnDelight.id("skillet");

    // ====================================================================
    //  Layout
    // ====================================================================

    public static final String PAN = "pan";
    public static final String HAND = "hand";
    /**
     * Addresses the pan's only slot, index 0, which matches the single pan slot declared in
     * SCHEMA.
     */
    public static final SlotRef PAN_SLOT = SlotRef.of(PAN, 0);

    // ====================================================================
    //  Keys
    // ====================================================================

    public static final String DOWN = "down";
    public static final String UP = "up";

    public static final String BATCH = "batch";
    public static final String BY_HAND = "by_hand";
    public static final String HEATED = "heated";

    // ====================================================================
    //  Actions
    // ====================================================================

    public static final String ACTION_PLACE = "place";
    public static final String ACTION_TOSS = "toss";
    public static final String ACTION_TAKE = "take";

    public static final String ONE = "one";
    public static final String FROM = "from";
    public static final String STRENGTH = "strength";

    // ====================================================================
    //  Effects
    // ====================================================================

    public static final ResourceLocation EFFECT_PLACED = HandsOnDelight.id("skillet_placed");
    public static final ResourceLocation EFFECT_REFUSED = HandsOnDelight.id("skillet_refused");
    public static final ResourceLocation EFFECT_TOSSED = HandsOnDelight.id("tossed");
    public static final ResourceLocation EFFECT_UNTOSSED = HandsOnDelight.id("untossed");
    public static final ResourceLocation EFFECT_TAKEN = HandsOnDelight.id("skillet_taken");
    public static final ResourceLocation EFFECT_FRIED = HandsOnDelight.id("fried");

    // ====================================================================
    //  Contents
    // ====================================================================

    public static final String STACK = "stack";
    public static final String TO_COOK = "to_cook";
    public static final String IN_PAN = "in_pan";

    // ====================================================================
    //  Structure
    // ====================================================================

    public static final StationSchema SCHEMA = StationSchema.builder()
            // the pan: one slot, kept, and closed to direct insertion
            .slots(PAN, 1, SlotRules.DEFAULT.kept().accepts(stack -> false))
            // the hand: one slot with the default rules
            .slots(HAND, 1, SlotRules.DEFAULT)
            .build();

    // ====================================================================
    //  Registration
    // ====================================================================

    public static final StationType TYPE = Diegesis.station(ID)
            .block(FarmersDelightContent.SKILLET)
            .schema(SCHEMA)
            .logic(SkilletLogic::new)
            .orientation(StationType.Orientation.BLOCK)
            // opens unless the player is sneaking
            .openWhen(SkilletStation::opens)
            .hidesBlock()
            .idleLogic()
            .build();

    /**
     * Call this during setup so TYPE reaches Diegesis. Static fields initialise in textual order,
     * so SCHEMA must stay declared above TYPE, or TYPE would be built with a null schema.
     */
    public static void register() {
        Diegesis.register(TYPE);
    }

    /**
     * Secondary use is the sneak interaction in Minecraft, so a sneaking player does not open the
     * station. Position and block state are accepted only to fit the openWhen callback shape.
     */
    private static boolean opens(Player player, BlockPos pos, BlockState state) {
        return !player.isSecondaryUseActive();
    }

    /**
     * Only holds constants and registration, so it cannot be instantiated.
     */
    private SkilletStation() {}
}
