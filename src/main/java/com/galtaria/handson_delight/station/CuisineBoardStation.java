/*
 * Registers a crafting-board station for the youkaisfeasts board block, and only when that mod is
 * loaded. Its type binds the block, a one-slot schema and CuisineLogic as the per-station logic,
 * and faces the player. The constants are the action names, data keys and effect ids that
 * CuisineLogic and the client-side effects share. The static helpers decide whether a right-click
 * opens the station, whether a stack lays a dish step, and whether a tool cuts the finished dish,
 * so the open check and the actions agree.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class CuisineBoardStation {
    /**
     * Station id; the effect ids below use the same `youkai_board` prefix.
     */
    public static final ResourceLocation ID = HandsOnDelight.id("youkai_board");
    public static final String HAND = "hand";
    // custom actions the station handles.
    public static final String ACTION_PUT = "put";
    public static final String ACTION_SHAPE = "shape";
    public static final String ACTION_TAKE = "take";
    public static final String ACTION_BACK = "back";
    public static final String ACTION_CUT = "cut";
    public static final String ACTION_FILL = "fill";
    /**
     * Keys read from the action data: FROM is an inventory slot, ALL repeats the action, DISH
     * names a dish for fill, MARK is the cut mark struck.
     */
    public static final String FROM = "from";
    public static final String ALL = "all";
    public static final String DISH = "dish";
    public static final String MARK = "mark";
    public static final String CUTS = "cuts";
    /**
     * Effect ids sent to clients, one per outcome: laid, taken, taken back, one mark chopped, cut
     * finished, refused.
     */
    public static final ResourceLocation EFFECT_LAID = HandsOnDelight.id("youkai_board_laid");
    public static final ResourceLocation EFFECT_TAKEN = HandsOnDelight.id("youkai_board_taken");
    public static final ResourceLocation EFFECT_BACK = HandsOnDelight.id("youkai_board_back");
    public static final ResourceLocation EFFECT_CHOPPED = HandsOnDelight.id("youkai_board_chopped");
    public static final ResourceLocation EFFECT_CUT = HandsOnDelight.id("youkai_board_cut");
    public static final ResourceLocation EFFECT_REFUSED = HandsOnDelight.id("youkai_board_refused");
    // laid steps: each step is { stack (the item added), after (what is on the board) }; a set is several.
    public static final String STEPS = "steps";
    public static final String STACK = "stack";
    public static final String AFTER = "after";
    // whether this batch of steps came from a fill rather than hand work.
    public static final String BOOK = "book";
    /**
     * Keys of the cut effect's data: the tool shown and the list of pieces given.
     */
    public static final String TOOL = "tool";
    public static final String RESULTS = "results";

    /**
     * One HAND slot exists in the schema, but CuisineLogic refuses every place and take on it, so
     * all changes go through custom actions.
     */
    public static final StationSchema SCHEMA = StationSchema.builder()
            .slots(HAND, 1, SlotRules.DEFAULT)
            .build();

    /**
     * Looked up each time it is called rather than once, so the block is found in the registry at
     * the time of use.
     */
    public static final Supplier<Block> BOARD = () -> BuiltInRegistries.BLOCK.get(
            ResourceLocation.fromNamespaceAndPath("youkaisfeasts", "cuisine_board"));

    /**
     * PLAYER orientation faces the station by the player; opens() gates every open attempt.
     */
    public static final StationType TYPE = Diegesis.station(ID)
            .block(BOARD)
            .schema(SCHEMA)
            .logic(CuisineLogic::new)
            .orientation(StationType.Orientation.PLAYER)
            .openWhen(CuisineBoardStation::opens)
            .build();

    private CuisineBoardStation() {
    }

    public static void register() {
        // the board station exists only when the youkaisfeasts mod is loaded.
        if (Platform.INSTANCE.isLoaded("youkaisfeasts")) {
            Diegesis.register(TYPE);
        }
    }

    // opens unless sneaking, for an empty hand or anything the board can lay, cut with or otherwise use.
    public static boolean opens(Player player, BlockPos pos, BlockState state) {
        KitchenCuisine board = KitchenCuisine.of(player.level().getBlockEntity(pos));
        // Sneaking keeps the block's normal use; a block entity that is not a kitchen board never
        // opens.
        if (player.isSecondaryUseActive() || board == null) return false;
        ItemStack held = player.getMainHandItem();
        // Checks run cheapest first: empty hand, then how many the board takes, dish steps,
        // cutting tools, and finally general kitchen items.
        return held.isEmpty() || board.handson$takes(held) > 0 || isStep(board, held)
                || Cutting.isTool(player.level(), held) || StoveStation.isKitchenThing(player.level(), held);
    }

    // a held stack that lays a step of any dish on this board.
    public static boolean isStep(KitchenCuisine board, ItemStack stack) {
        // Empty ingredients are shaping steps, which no stack can lay, so they are skipped.
        return !stack.isEmpty() && board.handson$dishes().stream()
                .anyMatch(dish -> dish.steps().stream().anyMatch(step -> !step.isEmpty() && step.test(stack)));
    }

    // true when this tool would cut the finished dish on the board.
    public static boolean cuts(Level level, KitchenCuisine board, ItemStack tool) {
        ItemStack finished = board.handson$finished();
        // The finished stack and the tool must both be non-empty before a cutting recipe is
        // searched.
        return !finished.isEmpty() && !tool.isEmpty()
                && Cutting.findWith(level, finished, tool).isPresent();
    }
}
