/*
 * Declares the cutting board as a Diegesis station: one board slot, nine layer slots and a hand
 * slot; the string keys for actions and effect data; and a station type that binds the cutting
 * board block and the boards tag to BoardLogic. TYPE is built when the class loads, and register
 * publishes it to Diegesis. opens decides on each interaction whether the station takes over.
 * Changing a key's string value changes the key it names everywhere it is used.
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
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cutting board as a Diegesis station: its slots, action and effect names, and its station
 * type.
 */
public final class CuttingBoardStation {
    public static final ResourceLocation ID = HandsOnDelight.id("cutting_board");

    // slots
    public static final String BOARD = "board";
    public static final String LAYERS = "layers";
    /**
     * Nine layer slots of up to BATCH items each hold at most 9 × 16 = 144 items.
     */
    public static final int MOST_LAYERS = 9;
    public static final String HAND = "hand";
    /** The board slot on its own. */
    public static final SlotRef BOARD_SLOT = SlotRef.of(BOARD, 0);

    // scene variants
    public static final String DISH = "dish";
    public static final String BOOK = "book";

    /** Most items one layer slot holds. */
    public static final int BATCH = 16;

    // actions & effects
    public static final String ACTION_PLACE = "place";
    public static final String BY_USE = "by_use";
    public static final String ACTION_CARVE = "carve";
    public static final String ACTION_CHOP = "chop";
    public static final String ACTION_TAKE = "take";
    public static final String ACTION_ASSEMBLE = "assemble";
    public static final String ACTION_PICK = "pick";
    public static final String ALL = "all";
    public static final String ONE = "one";
    public static final String FROM = "from";
    public static final String AT = "at";
    public static final String AT_X = "at_x";
    public static final String MARK = "mark";
    public static final String MARKS = "marks";
    public static final String SPOTS = "spots";
    public static final String ANGLES = "angles";
    public static final String SPOT = "spot";
    public static final String ANGLE = "angle";
    public static final ResourceLocation EFFECT_CHOPPED = HandsOnDelight.id("chopped");
    public static final ResourceLocation EFFECT_PLACED = HandsOnDelight.id("placed");
    public static final ResourceLocation EFFECT_REFUSED = HandsOnDelight.id("refused");
    public static final ResourceLocation EFFECT_ASSEMBLED = HandsOnDelight.id("assembled");
    public static final String FINISH = "finish";
    public static final String BLOCK = "block";
    public static final ResourceLocation EFFECT_BOOK = HandsOnDelight.id("board_book");
    public static final ResourceLocation EFFECT_TAKEN = HandsOnDelight.id("taken");
    public static final String CARVED = "carved";
    public static final ResourceLocation EFFECT_CARVED = HandsOnDelight.id("carved");

    public static final String STACK = "stack";
    public static final String DONE = "done";
    public static final String TOOL = "tool";
    public static final String COUNT = "count";

    /**
     * The board and layer slots accept no stack under their rules, so only the station's logic
     * fills them. The layers are capped at BATCH per slot, while the hand slot keeps the defaults.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(BOARD, 1, SlotRules.DEFAULT.kept().accepts(stack -> false))
            .slots(LAYERS, MOST_LAYERS, SlotRules.DEFAULT.maxStack(BATCH).kept().accepts(stack -> false))
            .slots(HAND, 1, SlotRules.DEFAULT)
            .build();

    /** Blocks that count as cutting boards. */
    public static final TagKey<Block> BOARDS
            = TagKey.create(Registries.BLOCK, HandsOnDelight.id("cutting_boards"));

    /**
     * Matches the cutting board block or any block in BOARDS, is oriented to the player, and
     * creates its logic through BoardLogic's constructor; openWhen makes opens the gate for every
     * interaction.
     */
    public static final StationType TYPE = Diegesis.station(ID)
            .block(FarmersDelightContent.CUTTING_BOARD).tag(BOARDS).schema(SCHEMA)
            .logic(BoardLogic::new)
            .orientation(StationType.Orientation.PLAYER)
            .openWhen(CuttingBoardStation::opens)
            .idleLogic()
            .build();

    /**
     * Constants and registration only; never instantiated.
     */
    private CuttingBoardStation() {
    }

    /**
     * Hands the already built TYPE to Diegesis.
     */
    public static void register() {
        Diegesis.register(TYPE);
    }

    /** Opens on a kitchen board unless the player is sneaking. */
    public static boolean opens(Player player, BlockPos pos, BlockState state) {
        // Sneaking keeps the station closed, and so does a matching block whose block entity gives
        // no KitchenBoard.
        return !player.isSecondaryUseActive()
                && KitchenBoard.of(player.level().getBlockEntity(pos)) != null;
    }
}
