/*
 * Mirrors a cutting board station's state into scene nodes and animates the work done on it, from
 * knife chops and tool strokes to layers being stacked and a dish finishing. Station callbacks
 * feed it: onSceneReady, onStateChanged and tick call refresh to redraw the item and layers, and
 * frame advances a clock that runs the Steps queued by after() and moves the knife or tool. Clicks
 * send chop, place, take, carve or assemble actions, and onEffect plays what the station reports
 * back. Chops are counted in pendingChops before the server answers, so cuts, marks and wear show
 * at once. After an assembly, melting, lastLayers and the rest arrays keep the finish playing
 * after the live slots have emptied.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.assembly.BoardDishes;
import com.galtaria.handson_delight.mixin.MinecraftAccessor;
import com.galtaria.handson_delight.station.BoardLogic;
import com.galtaria.handson_delight.station.Cutting;
import com.galtaria.handson_delight.station.CuttingBoardStation;
import com.galtaria.handson_delight.station.KitchenBoard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;

/**
 * The {@code cutting_board} scene: what is on the board, the knife or tool working it mark by mark, the layers of a
 * dish being assembled, and the recipe book. Marks are the station's; where the cook actually cuts is the view's.
 */
public final class BoardBehavior implements StationBehavior {

    // ---- The item on the board, the gap its cuts open to, and the knife over it ----------------------------------
    private static final float TOP = 1.0f;
    /**
     * The work's middle on the board when the board is not turned; placeWork moves the work node
     * by however far middleX and middleZ have shifted from here.
     */
    private static final float BASE_X = 6.5f, BASE_Z = 8.0f;
    /**
     * ITEM_SIZE is the width of the board item and of the bottom layer. Every layer above the
     * bottom one is drawn at LAYER_SIZE.
     */
    private static final float ITEM_SIZE = 10.0f, LAYER_SIZE = 9.0f;
    /**
     * A new seam opens at GAP / GAP_TIME per second, so a gap starting at 0 reaches the full 0.8
     * in 0.12 s.
     */
    private static final float GAP = 0.8f, GAP_TIME = 0.12f;
    /**
     * overItem clamps the pointed offset to ±REACH around the middle. The knife hovers HOVER above
     * the item's top while aiming.
     */
    private static final float REACH = 4f, HOVER = 2.4f;
    /**
     * When the knife is hidden, its height is parked REST_HEIGHT above the hover height, so it
     * eases down from above when it shows again.
     */
    private static final float REST_HEIGHT = 4f, REST_Z = -6f;
    /**
     * A chop takes 0.05 s going down and 0.14 s coming back up, so chopAge returns to NaN after
     * 0.19 s.
     */
    private static final float CHOP_DOWN = 0.05f, CHOP_UP = 0.14f;

    // ---- The marks: an aim line laid dashed across the cut, snapped to the nearest spot --------------------------
    private static final float EDGE = 1.0f, MARK_WIDTH = 0.16f, DASH = 0.6f, DASH_GAP = 0.45f, SNAP = 1.4f;
    private static final int MARK_COLOR = 0xa0ffffff;
    /**
     * BLOCK_SIZE works out to 5.2. It is the edge of a block model on the board, the top height
     * itemHeight reports for a block, and twice the half-extent used for block marks.
     */
    private static final float BLOCK_SCALE = 0.65f, BLOCK_SIZE = BLOCK_SCALE * 8f;
    /**
     * The texture the dashed mark quads are drawn with, coloured and faded by the node tint from
     * fade().
     */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");

    // ---- The finished dish: the layers shrink away and the result pops up ---------------------------------------
    private static final float MELT_TIME = 0.28f;
    /**
     * The result pops from 0.3 scale to full over POP_TIME while hopping up POP_HEIGHT.
     */
    private static final float POP_TIME = 0.35f, POP_HEIGHT = 1.6f;

    // ---- Tossed: the pieces thrown up and falling back in a new order, the base jerking under them --------------
    private static final float TOSS_HEIGHT = 4f, TOSS_TIME = 0.42f, TOSS_REST = 0.12f, TOSS_JERK = 0.9f, TOSS_JERK_TIME = 0.16f;
    /**
     * TOSS_TILT tips the base back while it jerks. TOSS_TUMBLE is the roll a piece reaches halfway
     * through its flight.
     */
    private static final float TOSS_TILT = 12f, TOSS_TUMBLE = 40f;

    // ---- Rolled: gathered into a low heap, then rolled back and forth in easing strokes ------------------------
    private static final float ROLL_GATHER = 0.12f;
    /**
     * Three shrinking strokes plus one back to the middle, so a roll lasts 0.12 + 0.14 × 4 = 0.68
     * s.
     */
    private static final int ROLLS = 3;
    private static final float ROLL_STROKE = 0.14f, ROLL_TRAVEL = 1.6f, ROLL_TURN = 25f;

    // ---- Skewered: each piece slides onto the stick's tip and is pushed down along it --------------------------
    private static final float SKEWER_SLIDE = 0.18f, SKEWER_STAGGER = 0.10f, SKEWER_PUSH = 0.16f;
    /**
     * SKEWER_LAST is the share along the stick where the first piece comes to rest; the other
     * pieces spread 0.5 of the stick's length from there towards the tip.
     */
    private static final float SKEWER_FIRST = 0.12f, SKEWER_LAST = 0.62f;
    /**
     * Pieces on the stick are pitched to stand up and shrunk to 70 %.
     */
    private static final float SKEWER_STAND = -60f, SKEWER_SCALE = 0.7f;

    // ---- Arranged: the first topping laid in the middle and the rest in a ring around it -----------------------
    private static final float ARRANGE_SLIDE = 0.18f, ARRANGE_STAGGER = 0.08f, ARRANGE_RING = 2.4f, ARRANGE_SCALE = 0.8f;

    // ---- The halves closing over the filling: the top lifts off the base and comes down onto it -------------------
    private static final float LID_LIFT = 0.16f, LID_CLOSE = 0.16f, LID_PRESS = 0.1f, LID_HEIGHT = 3f;

    // ---- Shaped: the base squeezed, the filling laid along it, then pressed ------------------------------------
    private static final float SHAPE_GATHER = 0.14f, SHAPE_LAY = 0.12f, SHAPE_PRESS = 0.1f;

    // ---- Frozen: the pieces gathered on the stick and frosted over ----------------------------------------------
    private static final float FREEZE_GATHER = 0.2f, FREEZE_SET = 0.3f, FREEZE_AT = 0.28f;
    /**
     * The frost tint, used both for the gathered pieces and for the frost particles.
     */
    private static final int FROST = 0xffe8f4ff;

    // ---- Liquids poured from above onto the layer below ---------------------------------------------------------
    private static final float POUR_SIZE = 5.0f, POUR_HEIGHT = 4f;

    // ---- An egg cracked aside and its film spread over the layer below -----------------------------------------
    private static final float EGG_SIZE = 3.6f, KNOCK_ASIDE = 5.5f, FILM_SHARE = 0.85f, FILM_THICK = 0.12f;

    // ---- Kneaded: pushed apart and back a few times -------------------------------------------------------------
    private static final float KNEAD_PRESS = 0.12f, KNEAD_PUSH = 0.09f, KNEAD_TURN = 22f, KNEAD_SPREAD = 1.2f;
    /**
     * With three pushes a knead lasts 0.12 + 2 × 0.09 × 3 = 0.66 s.
     */
    private static final int KNEAD_PUSHES = 3;

    // ---- Layers landing on the board from the hand -------------------------------------------------------------
    private static final float LAYER_STEP = 0.65f, LAND_TIME = 0.2f, LAND_HOP = 0.8f, SETTLE_TIME = 0.12f, SETTLE_HOP = 0.25f;
    /**
     * FLOUR is the colour of the dust puff when most dishes pop.
     */
    private static final int FLOUR = 0xffede3cc;
    /**
     * The tint for a knife or tool offered from the inventory rather than carried: white with a
     * reduced alpha byte, so it is drawn see-through.
     */
    private static final int OFFERED = 0x8cffffff;
    /**
     * Pieces arriving together start LAYER_STAGGER apart, and each takes PLAYER_LAND_TIME to drop
     * in from the player's side.
     */
    private static final float LAYER_STAGGER = 0.16f, PLAYER_LAND_TIME = 0.32f;
    /**
     * Drops start DROP_HEIGHT above where they land. fromHand keeps their horizontal start at most
     * FROM_CURSOR from the node.
     */
    private static final float DROP_HEIGHT = 3f, FROM_CURSOR = 10f;
    // ---- A piece lifted off the board as it is taken -------------------------------------------------------------
    private static final float LIFT_TIME = 0.1f, LIFT_HEIGHT = 2.5f, AWAY_TIME = 0.2f;
    // ---- The tool pulled out of the board after carving ----------------------------------------------------------
    private static final float CARVED_X = 8f;
    /**
     * The carved tool's standing spot is in board coordinates; pulledOut turns it into a
     * work-local spot by subtracting middleX and middleZ.
     */
    private static final float CARVED_Y = 2.67f;
    private static final float CARVED_SCALE = 0.6f, PULL_HEIGHT = 5f, PULL_TIME = 0.18f;
    // ---- A refused item bouncing back to the hand ----------------------------------------------------------------
    private static final float BOUNCE_DOWN = 0.09f, BOUNCE_UP = 0.22f;
    // Lift ghosts for taken pieces, recycled round-robin instead of growing per click.
    private static final int GHOSTS = 3;
    // How long a chop the server has not answered is still counted.
    private static final float PENDING_WAIT = 1.0f;
    // How long a new mark takes to fade in.
    private static final float MARK_FADE = 0.18f;

    // Wear on a block: how much each dig shrinks it, and how fast.
    private static final float DUG = 0.14f;
    /**
     * Each finished dig shrinks the block by 0.14 of its size, so three digs leave it at 0.58, and
     * the change eases in over WEAR_TIME.
     */
    private static final float WEAR_TIME = 0.12f;

    // How far a tool stays inside a block's edge.
    private static final float BLOCK_MARGIN = 1.2f;

    /**
     * The board item as last drawn. refresh compares the slot against it and redraws only on a
     * change.
     */
    private ItemStack shownItem = ItemStack.EMPTY;
    /**
     * The cuts drawn on shownItem, including chops still pending.
     */
    private List<ItemVoxels.Cut> shownCuts = List.of();
    /**
     * The current seam width. opening stays true while frame grows it back to GAP.
     */
    private float gap = GAP;
    private boolean opening;

    /**
     * One entry per layer node, layer_0 to layer_8. The constructor fills them with EMPTY so
     * comparisons never meet null.
     */
    private final ItemStack[] shownLayers = new ItemStack[9];
    /**
     * Whether the state last named a dish; refresh uses the change from false to true to settle
     * the stack once.
     */
    private boolean whole;
    // The layers as last seen, kept after the live slots empty so a finish can still animate them.
    private final List<ItemStack> lastLayers = new ArrayList<>();
    // Where each layer comes to rest during a finish.
    private final float[] restX = new float[9];
    /**
     * restX, restY and restZ are filled by assembled and by each finish, and read by pop and by
     * the finish's later steps.
     */
    private final float[] restY = new float[9];
    private final float[] restZ = new float[9];
    // Counts down while a finish plays; once it runs out the layers are cleared away.
    private float melting = Float.NaN;

    // The recipe book, and the cache of which inventory items the board can use.
    private final BoardBook pages = new BoardBook();
    /**
     * The book draws onto the book_open node and takes its clicks and scrolls. usable caches the
     * inventory filter's answers.
     */
    private final RecipeBook book = new RecipeBook(pages);
    private final UsableCache usable = new UsableCache();
    // The book version the usable cache was built against.
    private int usableFor = -1;

    // The knife's pose over the board and the progress of a chop.
    private Item knife;
    /**
     * The knife's position in the work's local space. It is eased towards its target every frame.
     */
    private float knifeX;
    private float knifeZ = REST_Z, knifeAngle;
    private float knifeY = REST_HEIGHT;
    /**
     * NaN while no chop is playing; otherwise the seconds since the chop began.
     */
    private float chopAge = Float.NaN;
    // The mark the knife or tool is snapped to, or -1.
    private int overMark = -1;
    // Chops shown but not yet confirmed, and the mark count the server last answered with.
    private int pendingChops;
    /**
     * pendingChops is added to the station's mark count wherever marks are read, so cuts show
     * before the server answers. answeredMarks is the count from the last state change.
     */
    private int answeredMarks;
    // When the latest chop was sent; chops left unanswered too long are dropped.
    private float pendingSince;
    // The marks currently drawn and how far they have faded in.
    private int drawnMarks = -1;
    /**
     * drawnMarks is a hash key of the line last built. It starts at -1 so the first drawMarks call
     * always rebuilds. markFade runs from 0 to 1 after each rebuild.
     */
    private float markFade = 1f;
    // The last item that carried cuts, so the finishing chop can still show its pieces flying off.
    private ItemStack lastCut = ItemStack.EMPTY;
    // Until when a poured layer is still flowing.
    private float pourUntil;
    // The cutting plan, memoised per item.
    private ItemStack planned;
    /**
     * Keyed by Item only, so two stacks of the same item share a plan.
     */
    private Cutting.Plan plan;
    // The cuts on the last cut item.
    private final List<ItemVoxels.Cut> lastCuts = new ArrayList<>();

    // True until the first refresh, so what was already on the board just appears instead of falling in.
    private boolean quiet = true;
    // Which lift ghost the next taken piece uses.
    private int ghost;

    // Time left on a refused item bouncing back, while the carried item stays hidden.
    private float bouncing;

    // The tool stroke for anything but a plain cut.
    private ToolStroke stroke = ToolStroke.CUT;
    /**
     * NaN while no stroke plays; otherwise the seconds into it. The next stroke is only chosen
     * while this is NaN.
     */
    private float strokeAge = Float.NaN;
    /**
     * The mark captured when the stroke started, or -1 for a stroke that only knocks on the board.
     */
    private int strokeMark = -1;
    /**
     * Set once the impact has fired, so a stroke sends at most one chop.
     */
    private boolean strokeSent;
    /**
     * Counts the snip sounds played in the current stroke, at most two.
     */
    private int snipsHeard;
    /**
     * strokeTool is the item captured while aiming and kept through the stroke. shownTool is what
     * the tool node currently shows, so the visual is only reset on a change.
     */
    private Item strokeTool;
    private Item shownTool;
    /**
     * strokeHeight is the work height captured while aiming or at the stroke's start.
     */
    private float strokeHeight;
    /**
     * toolX, toolZ and toolYaw are the aimed pose in work-local space, set by aim.
     */
    private float toolX, toolZ = REST_Z, toolYaw;
    /**
     * The span along the mark that the shears run between, in the mark line's own coordinate.
     */
    private float snipFrom, snipTo;

    // Where the last drawn mark line starts and ends along itself.
    private final float[] markEnds = new float[2];

    // The last item shown on the board.
    private ItemStack lastShown = ItemStack.EMPTY;

    // The vanilla crack stage showing on the block, and the scale its worn-down whole is shown at.
    private int crackStage;
    /**
     * crackStage is 0 for no crack and 1 to 9 for a destroy stage. wornScale is the block's
     * current dig scale.
     */
    private float wornScale = 1f;

    /**
     * Seconds summed by frame. It is the time base every Step is scheduled against.
     */
    private float clock;
    // Where the flat item last settled.
    private float itemRestY;
    /**
     * Callbacks waiting for the clock. frame runs them once their time has come.
     */
    private final List<Step> steps = new ArrayList<>();

    /**
     * at is the clock value from which run is due.
     */
    private record Step(float at, Runnable run) {}

    /** Where the work sits on the board, turned with it. */
    private float middleX = BASE_X, middleZ = BASE_Z;
    /** The turn the work is set out at, in degrees. */
    private int workTurn = -1;

    /** The hand currently pouring or cracking over the board. */
    private KitchenMotions.Motion handMotion;
    /**
     * The multiplier line() applies to a mark's angle for ACROSS cuts on long items, where
     * elongation is at least LONG; other items use a larger factor.
     */
    private static final float LONG_LEAN = 0.34906584f;
    private static final float LONG = 1.4f;

    /**
     * Only readies the layer slots; nodes are set up in onSceneReady.
     */
    public BoardBehavior(StationView view) {
        Arrays.fill(shownLayers, ItemStack.EMPTY);
    }

    /**
     * The work space turned to match the board, so that drops and hands sit on the cook's side of it however the
     * board faces.
     */
    private void placeWork(StationView view) {
        // The turn is the view's facing yaw minus the board block's facing yaw. A block without a
        // horizontal facing counts as unturned.
        BlockState state = view.level().getBlockState(view.pos());
        int turn = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? yaw(view.facing()) - yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING)) : 0;
        // floorMod keeps the turn in 0..359, so a view at NORTH (0) over a board facing EAST (90)
        // gives 270 rather than -90.
        turn = Math.floorMod(turn, 360);
        // Nothing moves unless the turn changed. workTurn at -1 forces the next call through.
        if (turn == workTurn) return;
        workTurn = turn;
        // The middle sits 1.5 from the board centre (8, 8) on the side the turn points to. At turn
        // 0 it is (6.5, 8), which is BASE, so the offset below is zero. At 90 it is (8, 9.5).
        float angle = turn * Mth.DEG_TO_RAD;
        middleX = 8f - 1.5f * Mth.cos(angle);
        middleZ = 8f + 1.5f * Mth.sin(angle);
        // The `work` node is moved to where the work now sits.
        float x = middleX - BASE_X;
        float z = middleZ - BASE_Z;
        // The node is shifted by the middle's distance from BASE_X and BASE_Z, placed with no
        // easing.
        view.node("work").ifPresent(node -> node.moveTo(x, 0, z, 0));
    }

    /**
     * Degrees clockwise from north for a horizontal direction; up and down map to 0.
     */
    private static int yaw(Direction facing) {
        return switch (facing) {
            case NORTH -> 0;
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    /**
     * Clears everything drawn, so the refresh below rebuilds the board from the state alone. quiet
     * makes that refresh place items without drop animations.
     */
    @Override
    public void onSceneReady(StationView view) {
        // Re-derive the turn now that the facing is known.
        workTurn = -1;
        placeWork(view);
        shownItem = ItemStack.EMPTY;
        Arrays.fill(shownLayers, ItemStack.EMPTY);
        knife = null;
        shownTool = null;
        strokeAge = Float.NaN;
        crackStage = 0;
        wornScale = 1f;
        steps.clear();
        quiet = true;
        // The open book node gets the book as its painter, so the book draws its own pages onto
        // it.
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        refresh(view);
    }

    @Override
    public void onOpen(StationView view) {
        // The usable cache is cleared before the filter is installed, so each opening asks afresh.
        // The filter consults the cache and calls usable() for a stack it has no answer for.
        book.opened(view);
        usable.clear();
        view.setInventoryFilter(stack -> usable.test(stack, s -> usable(view, s)));
        LocalPlayer player = Minecraft.getInstance().player;
        // Only an opening by use places the held item. Opening any other way leaves the hand
        // alone.
        if (player != null && view.openedByUse()) useHeld(view, player);
    }

    /** Opening the board by use places the held item on it, unless the hand is busy or the item is a tool. */
    private void useHeld(StationView view, LocalPlayer player) {
        ItemStack held = player.getMainHandItem();
        // Nothing is placed from an empty hand, while something is carried on the cursor, or when
        // the held item counts as a tool for what is on the board.
        if (held.isEmpty() || !player.inventoryMenu.getCarried().isEmpty() || isTool(view, held)) return;
        CompoundTag how = new CompoundTag();
        // The place action names the selected hotbar slot and flags that it came from use.
        how.putInt("from", player.getInventory().selected);
        how.putBoolean("by_use", true);
        view.sendAction("place", how);
    }

    @Override
    public void onClose(StationView view) {
        // The stroke is cut off too, and refresh redraws cuts and wear without the dropped chops.
        book.shut(view);
        // A chop still in flight when the player walks off may be rejected, so it is no longer counted.
        pendingChops = 0;
        strokeAge = Float.NaN;
        refresh(view);
    }

    @Override
    public void onStateChanged(StationView view, StationState.Changes changes) {
        // Example: answeredMarks is 2 and pendingChops is 2. The server now reports 3 marks, so
        // one chop is confirmed and pendingChops drops to 1.
        int marks = view.state().data().getInt("marks");
        if (changes.slots().contains(CuttingBoardStation.BOARD_SLOT) || marks < answeredMarks) {
            // A whole new item arrived (or everything reset): the count starts over.
            pendingChops = 0;
        } else if (marks > answeredMarks) {
            // The server confirmed chops we had counted ahead.
            pendingChops = Math.max(0, pendingChops - (marks - answeredMarks));
        }
        // Kept so the next change can tell how many marks the server added.
        answeredMarks = marks;
        refresh(view);
    }

    /** Picks up any change to what is on the board, and to the layers of the dish being assembled. */
    private void refresh(StationView view) {
        // Runs on state changes, on every tick and after local chops. Each part compares against
        // what was last drawn, so a call with nothing new is cheap.
        StationState state = view.state();
        // Mid-carving there is nothing lying on the board.
        ItemStack onBoard = carved(view) ? ItemStack.EMPTY : state.getItem(CuttingBoardStation.BOARD_SLOT);
        // The cuts include pending chops, so a cut opens the instant the knife lands.
        List<ItemVoxels.Cut> cuts = cutsMade(view, onBoard);
        if (!ItemStack.matches(onBoard, shownItem) || !cuts.equals(shownCuts)) {
            // More cuts on the same item open the new seam from touching halves to the full gap.
            if (cuts.size() > shownCuts.size() && ItemStack.isSameItemSameComponents(onBoard, shownItem)) {
                // gap at 0 with opening set makes frame widen the new seam until it reaches GAP.
                gap = 0;
                opening = true;
            }
            // An item only drops in when it arrived on an empty board, or when the same stack grew.
            boolean landed = !quiet && !onBoard.isEmpty() && Arrays.stream(shownLayers).allMatch(ItemStack::isEmpty)
                    && (shownItem.isEmpty()
                        || ItemStack.isSameItemSameComponents(onBoard, shownItem) && onBoard.getCount() > shownItem.getCount());
            // A copy, so the next comparison sees the stack as it was drawn, not as it is changed
            // later.
            shownItem = onBoard.copy();
            shownCuts = cuts;
            if (!cuts.isEmpty()) {
                // lastCut and lastCuts outlive the item, so chopped can still build the flying
                // pieces after the finishing chop empties the slot.
                lastCut = onBoard.copyWithCount(1);
                lastCuts.clear();
                lastCuts.addAll(cuts);
            }
            // lastShown is the other fallback chopped uses when the board is already empty.
            if (!onBoard.isEmpty()) lastShown = onBoard.copyWithCount(1);
            drawItem(view);
            if (landed) {
                // A flat item drops onto its pile height; a block lands on the board itself.
                boolean flat = ItemVoxels.icon(onBoard).isPresent();
                view.node(flat ? "item" : "item_block").ifPresent(node ->
                        land(view, node, 0, flat ? pileLift() : 0, 0));
            }
            // The pile under the item shows a stack of more than one.
            view.node("pile").ifPresent(node -> {
                // The pile is kept hidden while a finish plays; pop brings it back.
                node.setVisible(onBoard.getCount() > 1 && Float.isNaN(melting));
                if (onBoard.getCount() > 1) {
                    // Drawn at full item size with no cuts, under the item.
                    node.setShape(shape(onBoard, ITEM_SIZE, List.of(), 0), sprite(onBoard));
                    node.setTint(dyed(onBoard));
                }
            });
        }

        // Layers that arrive together land one after another.
        List<ItemStack> layers = BoardLogic.layers(state);
        int arriving = 0;
        for (int i = 0; i < 9 && Float.isNaN(melting) && !quiet; i++) {
            ItemStack layer = i < layers.size() ? layers.get(i) : ItemStack.EMPTY;
            arriving += shownLayers[i].isEmpty() && !layer.isEmpty() ? 1 : 0;
        }
        // Only two or more arrivals are staggered. A single new layer drops at once through the
        // non-staggered branch.
        boolean together = arriving > 1;
        int landing = 0;
        for (int i = 0; i < 9 && Float.isNaN(melting); i++) {
            ItemStack layer = i < layers.size() ? layers.get(i) : ItemStack.EMPTY;
            // Unchanged slots are left alone, so a refresh with nothing new draws nothing.
            if (ItemStack.isSameItemSameComponents(layer, shownLayers[i])) continue;
            boolean arrives = together && shownLayers[i].isEmpty() && !layer.isEmpty();
            shownLayers[i] = layer.copy();
            int j = i;
            // Arrival order gives the delays. Three layers arriving together start at 0, 0.16 and
            // 0.32 s.
            int order = arrives ? landing++ : 0;
            float delay = order * LAYER_STAGGER;
            view.node("layer_" + i).ifPresent(node -> {
                // A piece arriving with others stays hidden until its turn.
                node.setVisible(!layer.isEmpty() && !arrives);
                if (layer.isEmpty()) return;
                dress(node, j, layer, layers);
                // Each layer settles at a scattered turn and spot, so the stack piles loosely instead of lying tidy.
                node.rotateTo(0, turn(j), 0, 0);
                node.moveTo(jitterX(j), 0, jitterZ(j), 0);
                // The check inside the step drops an arrival whose slot was replaced in the
                // meantime.
                if (arrives) after(delay, () -> {
                    // The layer may have changed again before its turn came.
                    if (!ItemStack.isSameItemSameComponents(shownLayers[j], layer)) return;
                    node.setVisible(true);
                    arrives(view, node, j, layer, true);
                });
                // While the scene is still loading the layer just appears.
                else if (!quiet) arrives(view, node, j, layer, false);
            });
        }
        // When the last of the arriving layers has landed.
        float lastLanded = landing > 0 ? LAYER_STAGGER * (landing - 1) + PLAYER_LAND_TIME : 0;
        // Remember the stack as it now is: the next finish animates from these.
        if (!layers.isEmpty()) {
            // Only a non-empty stack is remembered, so lastLayers still holds the dish once the
            // station empties the slots.
            lastLayers.clear();
            layers.forEach(layer -> lastLayers.add(layer.copy()));
        }
        // Once the layers make a dish they settle together, after the last arrival has landed.
        boolean nowWhole = !state.data().getString("dish").isEmpty();
        // The settle plays once, when the state first names a dish; later refreshes keep whole
        // true and skip it.
        if (nowWhole && !whole) {
            int count = layers.size();
            Runnable settle = () -> {
                for (int j = 0; j < count; j++) {
                    int k = j;
                    view.node("layer_" + j).ifPresent(node -> node.hopTo(jitterX(k), 0, jitterZ(k), SETTLE_HOP, SETTLE_TIME));
                }
                view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.5f, 0.8f);
            };
            // With nothing arriving, the settle plays at once.
            if (lastLanded > 0) after(lastLanded, settle); else settle.run();
        }
        whole = nowWhole;
        // From here on, changes animate.
        quiet = false;
        // Wear is redrawn on every refresh, so pending chops crack or shrink the block straight
        // away.
        drawWear(view);
    }

    /** The wear on a block being worked: crack stages for smashing and chopping, shrinking for digging. */
    private void drawWear(StationView view) {
        // A block here is a board item without a flat icon. Flat items get no wear at all.
        boolean block = !shownItem.isEmpty() && ItemVoxels.icon(shownItem).isEmpty();
        ToolStroke how = block ? ToolStroke.of(view.level(), shownItem, ItemStack.EMPTY) : ToolStroke.CUT;
        int marks = plan(view, shownItem).marks();
        // done counts station marks plus pending chops, capped at the plan's total.
        int done = block ? Math.min(marks,
                view.state().data().getInt("marks") + pendingChops) : 0;
        // Example: 4 marks with 2 done gives round(9 × 2 / 4) = round(4.5) = 5. The clamp keeps
        // any started block at stage 1 or more and never past 9.
        int stage = (how == ToolStroke.SMASH || how == ToolStroke.CHOP) && done > 0
                ? Mth.clamp(Math.round(9f * done / marks), 1, 9) : 0;
        if (stage != crackStage) {
            crackStage = stage;
            view.node("item_crack").ifPresent(node -> {
                node.setVisible(stage > 0);
                if (stage > 0) {
                    // The game's own block-breaking textures are used, one per stage.
                    ResourceLocation crack = ResourceLocation.withDefaultNamespace("block/destroy_stage_" + stage);
                    // The crack overlay is a cube of half-size 4.1, built by cube() with the stage
                    // texture on every face.
                    node.setShape(cube(4.1f), crack);
                }
            });
        }
        // Digging is the only stroke that shrinks the block. Three digs give 1 − 0.14 × 3 = 0.58.
        float scale = how == ToolStroke.DIG ? 1f - DUG * done : 1f;
        if (scale != wornScale) {
            wornScale = scale;
            view.node("item_block").ifPresent(node -> {
                node.scaleTo(scale, WEAR_TIME);
                // Keeps the shrinking block standing on the board.
                if (scale < 1f) node.moveTo(0, -BLOCK_SIZE * 0.5f * (1f - scale), 0, WEAR_TIME);
            });
        }
    }

    /** A cube of half-size {@code h} as a mesh, each face mapped to the whole texture. */
    private static MeshShape cube(float h) {
        // Each corner gives a position, texture coordinates in 0..1 and the face's outward normal.
        // Four corners make one face.
        MeshShape.Builder shape = MeshShape.builder();
        // top, bottom, the two z faces, then the two x faces.
        shape.corner(-h, h, -h, 0f, 0f, 0, 1, 0).corner(-h, h, h, 0f, 1f, 0, 1, 0)
                .corner(h, h, h, 1f, 1f, 0, 1, 0).corner(h, h, -h, 1f, 0f, 0, 1, 0);
        shape.corner(-h, -h, -h, 0f, 0f, 0, -1, 0).corner(h, -h, -h, 1f, 0f, 0, -1, 0)
                .corner(h, -h, h, 1f, 1f, 0, -1, 0).corner(-h, -h, h, 0f, 1f, 0, -1, 0);
        shape.corner(-h, h, h, 0f, 0f, 0, 0, 1).corner(-h, -h, h, 0f, 1f, 0, 0, 1)
                .corner(h, -h, h, 1f, 1f, 0, 0, 1).corner(h, h, h, 1f, 0f, 0, 0, 1);
        shape.corner(h, h, -h, 0f, 0f, 0, 0, -1).corner(h, -h, -h, 0f, 1f, 0, 0, -1)
                .corner(-h, -h, -h, 1f, 1f, 0, 0, -1).corner(-h, h, -h, 1f, 0f, 0, 0, -1);
        shape.corner(h, h, h, 0f, 0f, 1, 0, 0).corner(h, -h, h, 0f, 1f, 1, 0, 0)
                .corner(h, -h, -h, 1f, 1f, 1, 0, 0).corner(h, h, -h, 1f, 0f, 1, 0, 0);
        shape.corner(-h, h, -h, 0f, 0f, -1, 0, 0).corner(-h, -h, -h, 0f, 1f, -1, 0, 0)
                .corner(-h, -h, h, 1f, 1f, -1, 0, 0).corner(-h, h, h, 1f, 0f, -1, 0, 0);
        return shape.build();
    }

    /** Where a layer rests: each a touch off so the stack looks dropped. */
    private static float turn(int layer) { return layer == 0 ? 0 : ((layer * 7919) % 31 - 15) * 1.1f; }
    /**
     * The same index always gives the same spot, so the rest positions, refresh, the finishes and
     * taken all agree on where a layer lies. Both jitters range over ±0.36: layer 0 is at (−0.36,
     * −0.36). turn() is 0 for layer 0, and layer 1 gives (14 − 15) × 1.1 = −1.1 degrees.
     */
    private static float jitterX(int layer) { return ((layer * 4513) % 7 - 3) * 0.12f; }
    private static float jitterZ(int layer) { return ((layer * 2971) % 7 - 3) * 0.12f; }

    /** Keeps the flat item sitting on top of its pile as the pile comes and goes. */
    private void keepOnPile(StationView view) {
        // Run every frame, so the flat item follows its pile as the count crosses 1.
        view.node("item").ifPresent(item -> {
            float want = pileLift();
            // Skip while it is moving: a snap here would cut an animation off.
            if (item.isMoving() || Math.abs(want - itemRestY) <= 0.001f) return;
            item.moveTo(0, want, 0, 0.08f);
            itemRestY = want;
        });
    }

    /** How far the flat item stands above the board on a pile. */
    private float pileLift() { return shownItem.getCount() > 1 ? LAYER_STEP : 0; }

    /** A piece dropping from the hand to where it lands on the board. */
    private void land(StationView view, NodeView node, float x, float y, float z) {
        // Starts above the cursor in node-local space, hops down over LAND_TIME, then makes a
        // smaller settle hop on the same spot.
        Vector3f from = fromHand(view, node, y + DROP_HEIGHT);
        node.moveTo(from.x, from.y, from.z, 0);
        node.hopTo(x, y, z, LAND_HOP, LAND_TIME);
        after(LAND_TIME, () -> node.hopTo(x, y, z, SETTLE_HOP, SETTLE_TIME));
    }

    /** A piece dropping in from the player's side of the board. */
    private void landFromPlayer(StationView view, NodeView node, float x, float y, float z) {
        // The start is the landing spot shifted by FromPlayer.offset and raised DROP_HEIGHT. The
        // hop is higher and slower than a drop from the hand.
        Vector3f from = FromPlayer.offset(view, 4f, 0, 1);
        node.moveTo(x + from.x, y + DROP_HEIGHT, z + from.z, 0);
        node.hopTo(x, y, z, 2.0f, PLAYER_LAND_TIME);
        after(PLAYER_LAND_TIME, () -> node.hopTo(x, y, z, SETTLE_HOP, SETTLE_TIME));
    }

    /**
     * A node-local point at the given height over where the cursor is, limited to a reach, or straight above the node
     * when there is no cursor.
     */
    private static Vector3f fromHand(StationView view, NodeView node, float height) {
        // The cursor is read on the plane at the node's height plus the drop height. The result is
        // an offset from the node's defined position.
        Vector3f home = new Vector3f(node.definition().transform().pos());
        Optional<Vector3f> cursor = view.isFocused() ? view.cursorOn(home.y + height) : Optional.empty();
        if (cursor.isEmpty()) return new Vector3f(0, height, 0);
        Vector3f away = new Vector3f(cursor.get().x - home.x, 0, cursor.get().z - home.z);
        // Example: a cursor 15 away is pulled in to 10 along the same direction.
        if (away.length() > FROM_CURSOR) away.normalize(FROM_CURSOR);
        return away.add(0, height, 0);
    }

    /** Does something once the view's clock has run this much further. */
    private void after(float seconds, Runnable run) {
        // Steps are relative to the clock, so they pause whenever frame stops being called.
        steps.add(new Step(clock + seconds, run));
    }

    /** A piece taken off the board: its node hides and a lift ghost rises from where it lay and shrinks away. */
    private void taken(StationView view, ItemStack stack, int layer) {
        // A layer index of −1 or less means the board item. It lifts from the pile height if there
        // was a pile, else from the board. A layer is lifted from its stacked height: layer 2
        // starts at 1.3. Blocks start a further 2.6 up.
        float x = layer >= 0 ? jitterX(layer) : 0;
        float z = layer >= 0 ? jitterZ(layer) : 0;
        float y = (layer >= 0 ? LAYER_STEP * layer : stack.getCount() > 1 ? LAYER_STEP : 0) + rise(stack);
        if (layer >= 0) view.node("layer_" + layer).ifPresent(node -> node.setVisible(false));
        else {
            view.node("item").ifPresent(node -> node.setVisible(false));
            view.node("item_block").ifPresent(node -> node.setVisible(false));
            view.node("pile").ifPresent(node -> node.setVisible(false));
        }
        // The ghost is sized as the layer node was drawn: ITEM_SIZE for the board item and layer
        // 0, LAYER_SIZE above.
        ghost(view, stack, layer > 0 ? LAYER_SIZE : ITEM_SIZE).ifPresent(node -> {
            node.rotateTo(0, layer >= 0 ? turn(layer) : 0, 0, 0);
            node.moveTo(x, y, z, 0);
            // Rises over 0.1 s, then drifts a little higher while shrinking to nothing over 0.2 s,
            // and hides after 0.3 s in all.
            node.moveTo(x, y + LIFT_HEIGHT, z, LIFT_TIME);
            after(LIFT_TIME, () -> {
                node.moveTo(x, y + LIFT_HEIGHT + 1.0f, z, AWAY_TIME);
                node.scaleTo(0, AWAY_TIME);
            });
            after(LIFT_TIME + AWAY_TIME, () -> node.setVisible(false));
        });
        view.playSound(SoundEvents.ITEM_PICKUP, "surface", 0.3f, 1.5f);
    }

    /** The tool pulled out of the board after carving: it rises from where it stood and shrinks away. */
    private void pulledOut(StationView view, ItemStack tool) {
        // Uses the same ring of lift nodes as ghost(), but is always shown as an item model at the
        // carved scale.
        ghost = (ghost + 1) % GHOSTS;
        view.node("lift_" + ghost).ifPresent(node -> {
            node.setShape(null, null);
            node.setVisual(Visual.ofItem(tool.getItem()).withAnchor(new Vector3f(8, 8, 8)));
            // Yawed with the board's turn, and rolled by tool kind.
            node.rotateTo(0, 180 + workTurn, carvedTurn(tool), 0);
            node.scaleTo(CARVED_SCALE, 0);
            float x = CARVED_X - middleX;
            float z = 8f - middleZ;
            node.moveTo(x, CARVED_Y, z, 0);
            node.setVisible(true);
            node.moveTo(x, CARVED_Y + PULL_HEIGHT, z, PULL_TIME);
            after(PULL_TIME, () -> {
                node.moveTo(x, CARVED_Y + PULL_HEIGHT + 1.0f, z, AWAY_TIME);
                node.scaleTo(0, AWAY_TIME);
            });
            after(PULL_TIME + AWAY_TIME, () -> node.setVisible(false));
        });
        view.playSound(FarmersDelightContent.BOARD_REMOVE, "surface", 0.6f, 0.9f);
        view.playSound(SoundEvents.ITEM_PICKUP, "surface", 0.3f, 1.5f);
    }

    /** The roll a carved tool stands at, by the kind of tool. */
    private static float carvedTurn(ItemStack tool) {
        // Pickaxes and hoes stand at 225, tridents at 135, and every other tool at 180.
        if (tool.getItem() instanceof PickaxeItem || tool.getItem() instanceof HoeItem) return 225f;
        if (tool.getItem() instanceof TridentItem) return 135f;
        return 180f;
    }

    /** An item the board refused: it comes down from the hand to the top of what is there and bounces back. */
    private void bounced(StationView view, ItemStack stack) {
        // The drop target is the top of the stack, the top of the board item plus 0.3, or the bare
        // board. A block is raised by half its size on top of that.
        List<ItemStack> layers = BoardLogic.layers(view.state());
        float top = !layers.isEmpty() ? LAYER_STEP * layers.size()
                : shownItem.isEmpty() ? 0 : itemHeight() + 0.3f;
        float y = top + rise(stack);
        ghost(view, stack, LAYER_SIZE).ifPresent(node -> {
            Vector3f from = fromHand(view, node, y + DROP_HEIGHT);
            node.moveTo(from.x, from.y, from.z, 0);
            // Comes down to 30 % of its horizontal start offset, then hops back to where it
            // started.
            node.moveTo(from.x * 0.3f, y, from.z * 0.3f, BOUNCE_DOWN);
            after(BOUNCE_DOWN, () -> node.hopTo(from.x, from.y, from.z, 1.2f, BOUNCE_UP));
            after(BOUNCE_DOWN + BOUNCE_UP, () -> node.setVisible(false));
        });
        // While this runs down, setCarriedHidden keeps the cursor item hidden so only the ghost
        // shows.
        bouncing = BOUNCE_DOWN + BOUNCE_UP;
    }

    /** The cuts the item on the board already carries, recomputed from the station's marks and the pending chops. */
    private List<ItemVoxels.Cut> cutsMade(StationView view, ItemStack stack) {
        // Example: a plan of 3 marks, with 1 confirmed and 1 pending, rebuilds 2 cuts from the
        // stored spots and angles. An empty stack yields no cuts.
        List<ItemVoxels.Cut> cuts = new ArrayList<>();
        int made = Math.min(plan(view, stack).marks(), view.state().data().getInt("marks") + pendingChops);
        for (int j = 0; j < made && !stack.isEmpty(); j++) cuts.add(mark(view, stack, j));
        return cuts;
    }

    /** Whether a tool is being carved on the board. */
    private static boolean carved(StationView view) {
        // Reads the block entity straight from the client level rather than from the station
        // state.
        return view.level().getBlockEntity(view.pos()) instanceof KitchenBoard board
                && board.handson$isCarving();
    }

    /** Refreshes whichever representation holds the board item now; one is hidden whenever the other shows. */
    private void drawItem(StationView view) {
        // Both nodes must exist; exactly one of them shows for a non-empty item, and neither for
        // an empty one.
        NodeView item = view.node("item").orElse(null), block = view.node("item_block").orElse(null);
        if (item == null || block == null) return;
        boolean flat = !shownItem.isEmpty() && ItemVoxels.icon(shownItem).isPresent();
        item.setVisible(flat);
        block.setVisible(!shownItem.isEmpty() && !flat);
        if (flat) {
            // The flat item is rebuilt with its cuts at the current gap, so frame's calls during
            // opening widen the seam smoothly.
            item.setShape(ItemVoxels.build(ItemVoxels.icon(shownItem).get(), ITEM_SIZE, shownCuts, gap), sprite(shownItem));
            item.setTint(dyed(shownItem));
            // Left alone while it is moving, so a landing is not cut short.
            if (!item.isMoving()) { item.moveTo(0, pileLift(), 0, 0); itemRestY = pileLift(); }
        } else if (!shownItem.isEmpty()) {
            // A block is shown as the item's model, anchored at its centre.
            block.setVisual(Visual.ofItem(shownItem.getItem()).withAnchor(new Vector3f(8, 8, 8)));
        }
    }

    /** A cut shape for an item with a flat icon — {@code null} without one. */
    private static MeshShape shape(ItemStack stack, float size, List<ItemVoxels.Cut> cuts, float gap) {
        // Returns null when the stack has no flat icon.
        return ItemVoxels.icon(stack).map(item -> ItemVoxels.build(item, size, cuts, gap)).orElse(null);
    }

    /** The item's tint as the game would colour it, or -1 for none. */
    private static int dyed(ItemStack stack) {
        // Reads tint layer 0 from the game's item colour table. Any colour but −1 is forced fully
        // opaque.
        int color = ((MinecraftAccessor) Minecraft.getInstance()).handson$itemColors().getColor(stack, 0);
        return color == -1 ? -1 : 0xff000000 | color;
    }

    /** The sprite an item's flat icon is cut from. */
    private static ResourceLocation sprite(ItemStack stack) {
        return ItemVoxels.icon(stack).map(ItemVoxels.Icon::sprite).orElse(null);
    }

    @Override
    public void frame(StationView view, float dt) {
        placeWork(view);
        // The clock advances before steps run, so a step due this frame runs now.
        clock += dt;
        bouncing = Math.max(0, bouncing - dt);
        if (!steps.isEmpty()) {
            // Pull the due steps out before running them, so one that schedules the next never runs in the same beat.
            List<Step> due = steps.stream().filter(step -> step.at() <= clock).toList();
            steps.removeAll(due);
            due.forEach(step -> step.run().run());
        }
        if (opening) {
            // Example: at 60 fps each frame adds 0.8 × (1/60) / 0.12 ≈ 0.11 to the gap.
            gap = Math.min(GAP, gap + GAP * dt / GAP_TIME);
            opening = gap < GAP;
            drawItem(view);
        }
        // Chops the server never answered are dropped.
        if (pendingChops > 0 && clock - pendingSince > PENDING_WAIT) { pendingChops = 0; refresh(view); }
        // A hand motion reports false when it has finished, and is then dropped.
        if (handMotion != null && !handMotion.frame(view, dt)) handMotion = null;
        keepOnPile(view);
        moveKnife(view, dt);
        book.frame(view, dt);
    }

    /** The tool that would work the item on the board: the carried one if it fits, otherwise one from the inventory. */
    private Optional<ItemStack> tool(StationView view) {
        // No tool is offered while layers are stacked. The cursor item is used only if a recipe
        // takes it; if it fits nothing, no inventory tool is looked up in its place.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !view.isFocused() || shownItem.isEmpty() || !BoardLogic.layers(view.state()).isEmpty()) return Optional.empty();
        ItemStack carried = player.inventoryMenu.getCarried();
        if (carried.isEmpty()) {
            // A negative slot means nothing in the inventory works the item.
            int slot = Cutting.toolSlot(view.level(), shownItem, player.getInventory());
            return slot < 0 ? Optional.empty() : Optional.of(player.getInventory().getItem(slot));
        }
        return Cutting.findWith(view.level(), shownItem, carried).map(recipe -> carried);
    }

    /** Whether the tool shown is offered from the inventory rather than carried. */
    private static boolean offered() {
        // With nothing on the cursor, any tool shown must have come from the inventory.
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.inventoryMenu.getCarried().isEmpty();
    }

    /**
     * Moves the knife over the item, snapped to the next mark, and swings it down on a chop; any stroke other than a
     * plain cut is handed to {@link #moveTool}.
     */
    private void moveKnife(StationView view, float dt) {
        // Both the knife node and its turn node must exist.
        NodeView node = view.node("knife").orElse(null), turn = view.node("knife_turn").orElse(null);
        if (node == null || turn == null) return;

        Optional<ItemStack> tool = tool(view);
        // The stroke is only chosen again once the previous one has finished.
        if (Float.isNaN(strokeAge)) stroke = tool.map(held -> ToolStroke.of(view.level(), shownItem, held)).orElse(ToolStroke.CUT);
        // A block worked by a tool gets no mark lines.
        boolean wholeBlock = stroke != ToolStroke.CUT && ItemVoxels.icon(shownItem).isEmpty();
        drawMarks(view, tool.isPresent() && !wholeBlock, dt);
        // Reset every frame, so a chop counts as on a mark only if the knife snapped this frame.
        overMark = -1;
        if (stroke != ToolStroke.CUT) {
            node.setVisible(false);
            chopAge = Float.NaN;
            moveTool(view, dt, tool);
            return;
        }
        view.node("tool").ifPresent(other -> other.setVisible(false));
        Optional<Vector3f> over = tool.isPresent() ? overItem(view) : Optional.empty();
        // A chop in progress keeps the knife drawn even off the item.
        boolean drawn = over.isPresent() || !Float.isNaN(chopAge) && tool.isPresent();
        node.setVisible(drawn);
        // The cursor item is hidden while the knife stands in for it, and while a refused item
        // bounces.
        view.setCarriedHidden(drawn || bouncing > 0);
        if (!drawn) {
            // The hidden knife is parked high, so it eases down from above when it next shows.
            knifeY = itemHeight() + HOVER + REST_HEIGHT;
            return;
        }
        // The visual is replaced only when the tool's item changes.
        if (tool.get().getItem() != knife) {
            knife = tool.get().getItem();
            node.setVisual(Visual.ofItem(knife).withAnchor(new Vector3f(8, 8, 8)));
        }
        // An offered knife is shown faded.
        node.setTint(offered() && Float.isNaN(chopAge) ? OFFERED : 0xffffffff);

        float wantX = knifeX, wantZ = knifeZ, wantY = itemHeight() + HOVER;
        // The knife takes the next mark's angle even while it is off the item.
        int next = nextMark(view);
        // The angle is the mark's stored angle in radians; it turns the knife by its negation in
        // degrees below.
        if (next >= 0) knifeAngle = mark(view, shownItem, next).angle();
        if (over.isPresent()) {
            wantX = over.get().x;
            wantZ = over.get().z;
            // Close enough to the next mark, the knife snaps onto its line.
            if (next >= 0) {
                var mark = mark(view, shownItem, next);
                float off = mark.distance(wantX, wantZ);
                if (Math.abs(off) < SNAP) {
                    overMark = next;
                    // off is the knife's signed distance from the mark line. Moving it back along
                    // the line's normal puts it on the line: an offset of 0.9, within SNAP's 1.4,
                    // moves the knife 0.9 onto it.
                    wantX -= off * mark.normalX();
                    wantZ -= off * mark.normalZ();
                }
            }
        }

        // Eased towards where it is wanted, rather than snapping with the pointer.
        float follow = 1f - (float) Math.exp(-dt * 22f);
        knifeX += (wantX - knifeX) * follow;
        knifeZ += (wantZ - knifeZ) * follow;
        knifeY += (wantY - knifeY) * follow;

        // The chop goes straight down to the item's top and back up.
        float y = knifeY;
        if (!Float.isNaN(chopAge)) {
            chopAge += dt;
            // surface is negative, the drop from the knife to the item's top. down ramps from 0 to
            // 1 over CHOP_DOWN, then back to 0 over CHOP_UP. At 0.025 s and at 0.12 s the knife is
            // halfway down.
            float surface = itemHeight() - knifeY;
            float down = chopAge < CHOP_DOWN ? chopAge / CHOP_DOWN
                    : Math.max(0, 1f - (chopAge - CHOP_DOWN) / CHOP_UP);
            y += surface * down;
            if (chopAge > CHOP_DOWN + CHOP_UP) chopAge = Float.NaN;
        }
        // The turn node carries the position and the yaw; the knife node hangs from it.
        turn.moveTo(knifeX, y + 1f, knifeZ, 0);
        turn.rotateTo(0, -knifeAngle * Mth.RAD_TO_DEG, 0, 0);
    }

    /** Moves a tool for any stroke but a plain cut, and plays the stroke once it has started. */
    private void moveTool(StationView view, float dt, Optional<ItemStack> tool) {
        // Both the tool_turn and tool nodes must exist.
        NodeView turn = view.node("tool_turn").orElse(null), node = view.node("tool").orElse(null);
        if (turn == null || node == null) return;
        // A stroke in progress keeps being drawn even once the tool is gone from under the cursor.
        boolean striking = !Float.isNaN(strokeAge);
        Optional<Vector3f> over = tool.isPresent() ? overItem(view) : Optional.empty();
        boolean drawn = over.isPresent() || striking;
        node.setVisible(drawn);
        view.setCarriedHidden(drawn || bouncing > 0);
        if (!drawn) return;

        // During a stroke, the item captured at its start keeps showing, even if the hand changed.
        Item item = striking || tool.isEmpty() ? strokeTool : tool.get().getItem();
        if (item != shownTool) {
            shownTool = item;
            node.setVisual(Visual.ofItem(item).withAnchor(new Vector3f(8, 8, 8)));
        }
        node.setTint(offered() && !striking ? OFFERED : 0xffffffff);

        // While idle the tool aims and remembers its item and work height, ready for the next
        // stroke.
        if (!striking) {
            aim(view, over.get(), dt);
            strokeTool = item;
            strokeHeight = workHeight();
        } else {
            strokeAge += dt;
            // Shears snip twice per stroke.
            if (stroke == ToolStroke.SNIP) {
                // Snips fall at 0.06 s and at 0.16 s: an age of 0.05 gives 0 bites, 0.06 gives 1,
                // 0.16 gives 2. The while catches up if a slow frame skipped one, and the cap
                // stops at two.
                int bites = Mth.floor((strokeAge - 0.06f) / 0.1f) + 1;
                while (snipsHeard < Math.min(bites, 2)) {
                    snipsHeard++;
                    view.playSound(SoundEvents.SHEEP_SHEAR, "item", 0.3f, 1.25f + view.level().getRandom().nextFloat() * 0.15f);
                }
            }
            // The chop is sent at the stroke kind's impact moment, not when the click happens.
            if (!strokeSent && strokeAge >= stroke.impact) { strokeSent = true; impact(view); }
        }

        // The pose is taken before the age is reset, so the last frame of a stroke still shows its
        // final pose.
        ToolStroke.Pose pose = stroke.pose(new Vector3f(0, strokeHeight, 0), strokeAge, snipFrom, snipTo);
        if (striking && strokeAge >= stroke.length) strokeAge = Float.NaN;
        // Where the tool node sits for this pose, given the stroke's icon.
        Vector3f at = pose.nodePosition(stroke.icon);
        Vector3f angle = pose.degrees();
        // The turn node carries the aimed spot and yaw; the node carries the stroke's offset and
        // rotation within it.
        turn.moveTo(toolX, 0, toolZ, 0);
        turn.rotateTo(0, -toolYaw * Mth.RAD_TO_DEG, 0, 0);
        node.moveTo(at.x, at.y, at.z, 0);
        node.rotateTo(angle.x, angle.y, angle.z, 0);
    }

    /** Aims the tool: kept inside a block, or snapped to the next mark over a flat item. */
    private void aim(StationView view, Vector3f over, float dt) {
        // Blocks are clamped inside their faces; flat items snap to the mark as the knife does.
        // With no mark left over a flat item, the tool just follows the cursor.
        float wantX = over.x, wantZ = over.z;
        int next = nextMark(view);
        if (ItemVoxels.icon(shownItem).isEmpty()) {
            // A block is worked as a whole: stripping and digging happen at its near edge.
            float reach = BLOCK_SIZE / 2 - BLOCK_MARGIN;
            wantX = Mth.clamp(wantX, -reach, reach);
            wantZ = switch (stroke) {
                case STRIP -> -2.75f;
                case DIG -> -BLOCK_SIZE / 2 - 0.3f;
                default -> Mth.clamp(wantZ, -reach, reach);
            };
            toolYaw = 0;
            // On a block, any spot counts as on the next mark, so every stroke there counts.
            overMark = next;
        } else if (next >= 0) {
            var mark = mark(view, shownItem, next);
            // The tool's yaw takes the mark's angle, turned to face the cook.
            toolYaw = towardsCook(mark.angle());
            float off = mark.distance(wantX, wantZ);
            if (Math.abs(off) < SNAP) {
                overMark = next;
                wantX -= off * mark.normalX();
                wantZ -= off * mark.normalZ();
            }
        }
        float follow = 1f - (float) Math.exp(-dt * 22f);
        toolX += (wantX - toolX) * follow;
        toolZ += (wantZ - toolZ) * follow;
    }

    /** The mark's angle, flipped to the side facing the cook. */
    private static float towardsCook(float angle) {
        // Example: an angle of 2.5 rad has a negative cosine, so it becomes 2.5 + π ≈ 5.64. An
        // angle with a non-negative cosine is kept.
        return Mth.cos(angle) < 0 ? angle + Mth.PI : angle;
    }

    /** The height a stroke of this kind works at. */
    private float workHeight() {
        // Stripping works just below the top, digging well below it, prying barely below; anything
        // else works at the top.
        float top = itemHeight();
        return switch (stroke) {
            case STRIP -> top - 0.3f;
            case DIG -> top - 1.2f;
            case PRY -> top - 0.1f;
            default -> top;
        };
    }

    /** Starts a tool stroke over the item, unless one is already playing. */
    private void startStroke(StationView view, Optional<Vector3f> over) {
        // Needs a spot over the item, a tool, and no stroke already playing. A second click during
        // a stroke does nothing.
        Optional<ItemStack> tool = tool(view);
        if (over.isEmpty() || tool.isEmpty() || !Float.isNaN(strokeAge)) return;
        strokeTool = tool.get().getItem();
        strokeAge = 0;
        strokeSent = false;
        snipsHeard = 0;
        // overMark was set by aim during the last frame, so the stroke keeps the mark the tool was
        // snapped to.
        strokeMark = overMark;
        strokeHeight = workHeight();
        if (stroke == ToolStroke.SNIP) {
            // The shears run along the mark between its ends, a little inside each.
            snipFrom = -0.5f;
            snipTo = 0.5f;
            int next = nextMark(view);
            if (strokeMark >= 0 && next >= 0) {
                var mark = mark(view, shownItem, next);
                // here is the tool's position along the mark line, measured from the mark's origin
                // and on the same scale as markEnds.
                float here = (toolX - mark.x()) * Mth.cos(mark.angle()) + (toolZ - mark.z()) * Mth.sin(mark.angle());
                // The tool's yaw may point against the mark's direction.
                float sign = Mth.cos(toolYaw - mark.angle()) >= 0 ? 1 : -1;
                // Example: ends −3 and 3, here 1, same direction: a = −4 and b = 2, so the shears
                // run from −3.6 to 1.6. The max keeps snipTo from falling below snipFrom on a
                // short mark.
                float a = sign * (markEnds[0] - here), b = sign * (markEnds[1] - here);
                float near = Math.min(a, b), far = Math.max(a, b);
                snipFrom = near + 0.4f;
                snipTo = Math.max(snipFrom, far - 0.4f);
            }
        }
    }

    /** The stroke lands: the item shakes and the chop is sent, or a miss knocks on the board. */
    private void impact(StationView view) {
        // An empty board gets neither shake nor chop.
        if (shownItem.isEmpty()) return;
        boolean block = ItemVoxels.icon(shownItem).isEmpty();
        // Stripping and snipping do not shake the item.
        if (stroke != ToolStroke.STRIP && stroke != ToolStroke.SNIP) {
            view.node(block ? "item_block" : "item").ifPresent(node -> node.shake(0.25f, 0.12f));
        }
        // A stroke off any mark only knocks, and sends nothing.
        if (strokeMark < 0) {
            view.playSound(SoundEvents.WOOD_HIT, "item", 0.25f, 1.6f);
            return;
        }
        // Counted the instant it lands, before the server confirms it.
        pendingChops++;
        pendingSince = clock;
        CompoundTag at = new CompoundTag();
        at.putInt("mark", strokeMark);
        // The tool's offsets are turned back into board coordinates for the station; chopped reads
        // them back for particles.
        at.putFloat("at", middleZ + toolZ);
        at.putFloat("at_x", middleX + toolX);
        view.sendAction("chop", at);
        // The pending chop shows as a cut or wear straight away.
        refresh(view);
    }

    /** The height of the item's top above the board. */
    private float itemHeight() {
        // A block's top is its full size, 5.2. A flat item, or an empty board, sits at 0.625, plus
        // 0.65 on a pile.
        if (!shownItem.isEmpty() && ItemVoxels.icon(shownItem).isEmpty()) return BLOCK_SIZE;
        return (shownItem.getCount() > 1 ? LAYER_STEP : 0) + 0.625f;
    }

    /** The item's extent on the board as min x, max x, min z, max z. */
    private static float[] extent(ItemStack stack) {
        // A block's extent is ±2.6 on both axes. A flat icon's extent is its drawn pixels mirrored
        // about the centre, at ITEM_SIZE divided by the larger icon side per pixel: 0.625 for a
        // 16-pixel icon.
        float half = BLOCK_SIZE / 2;
        Optional<ItemVoxels.Icon> icon = stack.isEmpty() ? Optional.empty() : ItemVoxels.icon(stack);
        if (icon.isEmpty()) return new float[] { -half, half, -half, half };
        int[] bounds = icon.get().bounds();
        float pixel = ITEM_SIZE / Math.max(icon.get().width(), icon.get().height());
        return new float[] {
                (icon.get().width() / 2f - bounds[1] - 1) * pixel,
                (icon.get().width() / 2f - bounds[0]) * pixel,
                (icon.get().height() / 2f - bounds[3] - 1) * pixel,
                (icon.get().height() / 2f - bounds[2]) * pixel,
        };
    }

    /** The station's cutting plan for the item, memoised per item. */
    private Cutting.Plan plan(StationView view, ItemStack stack) {
        // An empty stack gets a throwaway one-mark ACROSS plan that is not cached. Otherwise the
        // plan is recomputed only when the item changes.
        if (stack.isEmpty()) return new Cutting.Plan(1, Cutting.Style.ACROSS);
        if (planned == null || planned.getItem() != stack.getItem()) {
            planned = stack.copyWithCount(1);
            plan = Cutting.plan(view.level(), planned);
        }
        return plan;
    }

    /** The mark with the given number, at the spot and angle the station stored, or evenly spaced without one. */
    private ItemVoxels.Cut mark(StationView view, ItemStack stack, int mark) {
        // spots and angles come from the station per mark. Missing entries fall back to even
        // spacing and a zero angle.
        CompoundTag data = view.state().data();
        ListTag spots = data.getList("spots", Tag.TAG_FLOAT);
        ListTag angles = data.getList("angles", Tag.TAG_FLOAT);
        Cutting.Plan plan = plan(view, stack);
        // The fallback spot for 3 marks is 0.25, 0.5 and 0.75 for marks 0, 1 and 2.
        float spot = mark < spots.size() ? spots.getFloat(mark) : (mark + 1f) / (plan.marks() + 1);
        return line(stack, plan.style(), spot, mark < angles.size() ? angles.getFloat(mark) : 0);
    }

    /** One cut line on an item, turned by the mark's angle. */
    private static ItemVoxels.Cut line(ItemStack stack, Cutting.Style style, float spot, float angle) {
        ItemVoxels.Axis axis = axis(stack);
        // Wedges run through the item's middle at the mark's angle.
        if (style == Cutting.Style.WEDGES) return new ItemVoxels.Cut(axis.x(), axis.z(), ItemVoxels.Axis.normalized(angle));
        float[] at = axis.at(spot);
        // Cuts across lean less on long items than on round ones.
        float lean = style == Cutting.Style.ACROSS ? angle * (axis.elongation() >= LONG ? LONG_LEAN : 0.61086524f) : 0;
        return new ItemVoxels.Cut(at[0], at[1], ItemVoxels.Axis.normalized(axis.across() + lean));
    }

    /** The item's axis, or a square one for a block. */
    private static ItemVoxels.Axis axis(ItemStack stack) {
        // Items without a flat icon use a square axis of half-size 2.6, the block's half-extent.
        return ItemVoxels.icon(stack).map(icon -> icon.axis(ITEM_SIZE))
                .orElse(ItemVoxels.Axis.square(BLOCK_SIZE / 2));
    }

    /** The next mark the item wants, or -1 once it carries them all. */
    private int nextMark(StationView view) {
        // Example: 2 station marks plus 1 pending, on a 3-mark plan, leaves no next mark, so this
        // gives −1.
        int next = view.state().data().getInt("marks") + pendingChops;
        return next < plan(view, shownItem).marks() ? next : -1;
    }

    /** Draws the next mark as a dashed line over the item, fading it in whenever it changes. */
    private void drawMarks(StationView view, boolean shown, float dt) {
        // When shown is false, next is −1, which hides the line.
        NodeView node = view.node("marks").orElse(null);
        if (node == null) return;
        int next = shown ? nextMark(view) : -1;
        ItemVoxels.Cut mark = next < 0 ? null : mark(view, shownItem, next);
        // The line is rebuilt only when the mark, the item or its height changes.
        int key = next < 0 ? 0 : Objects.hash(next, mark, itemHeight(), shownItem.getItem());
        // The fade keeps advancing every frame, even when the line is not rebuilt.
        if (markFade < 1) {
            markFade = Math.min(1, markFade + dt / MARK_FADE);
            node.setTint(fade(markFade));
        }
        if (key == drawnMarks) return;
        drawnMarks = key;
        node.setVisible(next >= 0);
        if (next < 0) return;

        // Every rebuilt line fades in again from nothing.
        markFade = 0;
        float alongX = Mth.cos(mark.angle()), alongZ = Mth.sin(mark.angle());
        // The line runs across the solid part of a flat icon, or across the extent of a block.
        Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(shownItem);
        float[] ends;
        if (icon.isPresent()) {
            // A flat icon gives the span where the line crosses its solid pixels.
            ends = icon.get().solidSpan(mark.x(), mark.z(), mark.angle(), ITEM_SIZE);
        } else {
            float[] extent = extent(shownItem);
            // A block's span is clipped to its x range first, then that span is narrowed to its z
            // range.
            float[] u = clip(mark.x(), alongX, extent[0], extent[1], -100, 100);
            ends = clip(mark.z(), alongZ, extent[2], extent[3], u[0], u[1]);
        }
        markEnds[0] = ends[0];
        markEnds[1] = ends[1];
        // Lifted by 0.03 so the dashes lie just above the item's top.
        float y = itemHeight() + EDGE * 0.03f;
        float wideX = MARK_WIDTH * mark.normalX(), wideZ = MARK_WIDTH * mark.normalZ();
        // One quad per dash.
        MeshShape.Builder shape = MeshShape.builder();
        // Dashes start every 1.05 along the span and are 0.6 long, the last cut short at the end.
        // A span of −3 to 3 gives dashes starting at −3, −1.95, −0.9, 0.15, 1.2 and 2.25.
        for (float u = ends[0]; u < ends[1]; u += DASH + DASH_GAP) {
            float end = Math.min(ends[1], u + DASH);
            float ax = mark.x() + alongX * u, az = mark.z() + alongZ * u;
            float bx = mark.x() + alongX * end, bz = mark.z() + alongZ * end;
            // Each dash is a quad 0.32 wide across the line, facing up.
            shape.corner(ax - wideX, y, az - wideZ, 0, 1, 0, 1, 0).corner(ax + wideX, y, az + wideZ, 0, 0, 0, 1, 0)
                    .corner(bx + wideX, y, bz + wideZ, 1, 0, 0, 1, 0).corner(bx - wideX, y, bz - wideZ, 1, 1, 0, 1, 0);
        }
        node.setTint(fade(markFade));
        node.setShape(shape.build(), WHITE, true);
    }

    /** The part of a line's run that lies between two limits, narrowed to the given range. */
    private static float[] clip(float start, float along, float low, float high, float from, float to) {
        // A line running along the boundary is kept whole if it starts inside the limits, else it
        // gets an empty span.
        if (Math.abs(along) < 1e-4f) return start >= low && start <= high ? new float[] { from, to } : new float[] { 0, 0 };
        // a and b are the line coordinates where it crosses each limit. Taking min and max handles
        // a negative direction. Example: start 0, along 1, limits ±2.6, range ±100 gives [−2.6,
        // 2.6].
        float a = (low - start) / along, b = (high - start) / along;
        return new float[] { Math.max(from, Math.min(a, b)), Math.min(to, Math.max(a, b)) };
    }

    /** The mark's white at a given amount of fade-in. */
    private static int fade(float amount) {
        // White with an alpha of 160 × amount: 160 at full fade, 80 halfway.
        return Math.round(160 * amount) << 24 | 0xffffff;
    }

    /** The pointed-at spot on the item's top face as a {@code work}-local horizontal offset, or empty for off it. */
    private Optional<Vector3f> overItem(StationView view) {
        // The cursor is read on the plane of the item's top. Points more than 6 from the middle
        // count as off the item, and nearer ones are clamped to ±4: a point 5 off gives 4, one 7
        // off gives nothing.
        return view.cursorOn(TOP + itemHeight())
                .filter(point -> Math.abs(point.x - middleX) < 6 && Math.abs(point.z - middleZ) < 6)
                .map(point -> new Vector3f(Mth.clamp(point.x - middleX, -REACH, REACH), 0, Mth.clamp(point.z - middleZ, -REACH, REACH)));
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        // Book clicks are handed to the book before anything else.
        if (event instanceof SceneEvent.Click click && "book_open".equals(click.node())) {
            book.click(view, click.button());
            return;
        }
        // Clicks on the surface act on what is on the board, in this order: the carved tool, then
        // the layers, then the item.
        if (event instanceof SceneEvent.Click click && "surface".equals(click.node())) {
            StationState state = view.state();
            // Mid-carving a click takes the tool back.
            if (carved(view)) view.sendAction("take", new CompoundTag());
            // A left click on a finished dish assembles it; anything else takes the top layer.
            else if (!BoardLogic.layers(state).isEmpty()) {
                // Only a left click on a named dish assembles it.
                boolean ready = !state.data().getString("dish").isEmpty() && click.button() == 0;
                view.sendAction(ready ? "assemble" : "take", new CompoundTag());
            } else if (!shownItem.isEmpty()) {
                // A left click with a usable tool only chops when over the item, and off it does
                // nothing. A right click, or no tool, takes the item.
                if (click.button() == 0 && tool(view).isPresent()) {
                    if (overItem(view).isPresent()) chop(view);
                } else view.sendAction("take", new CompoundTag());
            }
            return;
        }
    }

    /** A chop at whatever the knife is over; off the next mark it just knocks on the board. */
    private void chop(StationView view) {
        // A plain cut needs a spot over the item and no chop already swinging.
        Optional<Vector3f> over = overItem(view);
        // Anything but a plain cut is a tool stroke.
        if (stroke != ToolStroke.CUT) { startStroke(view, over); return; }
        if (over.isEmpty() || !Float.isNaN(chopAge)) return;

        // The knife swings even on a miss, and the miss only knocks.
        chopAge = 0;
        if (overMark < 0) {
            view.playSound(SoundEvents.WOOD_HIT, "item", 0.25f, 1.6f);
            return;
        }
        // Counted now, not when the server answers. The mark is sent by its number, along with where the cut landed.
        pendingChops++;
        pendingSince = clock;
        CompoundTag at = new CompoundTag();
        at.putInt("mark", overMark);
        // Only z is sent for a knife chop, so chopped falls back to middleX for the particles' x.
        at.putFloat("at", middleZ + knifeZ);
        view.sendAction("chop", at);
        refresh(view);
    }

    @Override
    public boolean onKey(StationView view, int keyCode, int scanCode, int modifiers) {
        return book.key(view, keyCode, modifiers);
    }

    @Override
    public boolean onChar(StationView view, char character, int modifiers) {
        return book.typed(view, character);
    }

    @Override
    public boolean onScroll(StationView view, String node, double amount) {
        // Only scrolls over the open book are used, and only as far as the book accepts them.
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        // The checks run in order and every path claims the click. A book click, then a
        // shift-click that carves, then a right click that puts a carried tool away, then a chop
        // whenever a tool fits, then a knock for an unfitting tool. Anything else is placed.
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        // Shift-clicking a carvable item onto an empty board starts carving.
        if (shift && Cutting.canStick(stack) && shownItem.isEmpty() && !carved(view)
                && BoardLogic.layers(view.state()).isEmpty()) {
            view.sendAction("carve", new CompoundTag());
            return true;
        }
        // A right click with a carried tool puts it away.
        if (button == 1 && isTool(view, stack)) {
            view.putAwayCarried();
            return true;
        }
        if (tool(view).isPresent()) {
            chop(view);
            return true;
        }
        // A tool that fits nothing on the board just knocks on it.
        if (isTool(view, stack)) {
            view.playSound(SoundEvents.WOOD_HIT, "item", 0.25f, 1.6f);
            return true;
        }
        CompoundTag how = new CompoundTag();
        // A right click places one item.
        how.putBoolean("one", button == 1);
        view.sendAction("place", how);
        return true;
    }

    /** Whether the item is a tool for the board rather than something to put on it. */
    private static boolean isTool(StationView view, ItemStack stack) {
        // The tool test weighs the stack against the board slot's item and every dish, so the
        // answer depends on what lies on the board.
        return Cutting.isTool(view.level(), stack, view.state().getItem(CuttingBoardStation.BOARD_SLOT),
                BoardDishes.all());
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        // Shift-clicking places only items that have a cutting recipe or go into a dish; anything
        // else is left to the inventory.
        if (!stack.isEmpty() && (!Cutting.recipesFor(view.level(), stack).isEmpty() || pages.goesIntoADish(view, stack))) {
            CompoundTag how = new CompoundTag();
            how.putInt("from", slot);
            view.sendAction("place", how);
            return true;
        }
        return false;
    }

    @Override
    public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
        // Effects are matched by id; any id not listed is ignored.
        if (CuttingBoardStation.EFFECT_CHOPPED.equals(effect)) chopped(view, data);
        else if (CuttingBoardStation.EFFECT_PLACED.equals(effect)) {
            // The pitch climbs with the layer the piece landed on.
            float pitch = data.contains("at") ? 1.15f + 0.05f * data.getInt("at") : 1.0f;
            view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.7f, pitch);
        }
        else if (CuttingBoardStation.EFFECT_REFUSED.equals(effect)) {
            // The refused stack is parsed from its compound tag, and an unparsable one comes back
            // empty, so it shows no bounce.
            ItemStack refused = ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack"));
            if (!refused.isEmpty()) bounced(view, refused);
            // Any chops counted ahead were not made.
            if (pendingChops > 0) { pendingChops = 0; refresh(view); }
            view.playSound(SoundEvents.WOOD_HIT, "surface", 0.4f, 1.4f);
        }
        else if (CuttingBoardStation.EFFECT_TAKEN.equals(effect)) {
            ItemStack taken = ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack"));
            // A take flagged as carved shows the tool pulled out; any other shows the piece lifted
            // from its layer.
            if (!taken.isEmpty() && data.getBoolean("carved")) pulledOut(view, taken);
            else if (!taken.isEmpty()) taken(view, taken, data.getInt("at"));
        }
        else if (CuttingBoardStation.EFFECT_CARVED.equals(effect)) {
            view.playSound(FarmersDelightContent.BOARD_CARVE, "surface", 1.0f, 0.8f);
        }
        else if (CuttingBoardStation.EFFECT_ASSEMBLED.equals(effect)) {
            // The made layers are parsed in order; they may include some the client has not shown
            // yet.
            List<ItemStack> made = new ArrayList<>();
            ListTag layers = data.getList("layers", Tag.TAG_COMPOUND);
            for (int i = 0; i < layers.size(); i++) {
                made.add(ItemStack.parseOptional(view.level().registryAccess(), layers.getCompound(i)));
            }
            assembled(view, finish(data.getString("finish")), made);
            // Stats shown in the book may change after a dish.
            book.statsChanged();
        }
        else if (CuttingBoardStation.EFFECT_BOOK.equals(effect)) BoardBook.received(data.getList("book", Tag.TAG_COMPOUND));
    }

    /**
     * A chop the station confirmed: particles and the stroke's sound, and on the finishing one the item breaking
     * apart.
     */
    private void chopped(StationView view, CompoundTag data) {
        // A missing or malformed tool id leaves tool null, so no results are looked up and the
        // stroke sound falls back to the knife sound.
        ResourceLocation id = ResourceLocation.tryParse(data.getString("tool"));
        Item tool = id == null ? null : BuiltInRegistries.ITEM.get(id);
        // The item may already be gone from the slot, so fall back on what was last shown.
        ItemStack worked = !shownItem.isEmpty() ? shownItem : !lastShown.isEmpty() ? lastShown : lastCut;
        ItemStack toolStack = tool == null ? ItemStack.EMPTY : new ItemStack(tool);
        ToolStroke how = ToolStroke.of(view.level(), worked, toolStack);
        List<ItemStack> results = worked.isEmpty() || toolStack.isEmpty() ? List.of()
                : Cutting.findWith(view.level(), worked, toolStack).map(recipe -> recipe.getResults()).orElse(List.of());
        boolean block = !worked.isEmpty() && ItemVoxels.icon(worked).isEmpty();
        // An empty worked stack gets a fixed crumb colour; otherwise the food's main colour, made
        // opaque.
        int color = worked.isEmpty() ? 0xffe0d0a0 : 0xff000000 | FoodColors.main(worked);
        float x = data.contains("at_x") ? data.getFloat("at_x") : middleX;
        float top = TOP + (block ? BLOCK_SIZE : 0.625f);
        // Particles rise from the item's top at the chop's board position.
        Vector3f at = new Vector3f(x, top, data.getFloat("at"));
        boolean done = data.getBoolean("done");
        // Each stroke kind throws its own spray: smashing the most and widest, snipping the least.
        switch (how) {
            // Shavings fly off along the board beside the block.
            case STRIP -> view.spawnParticles(DiegesisParticles.DUST, new Vector3f(x, 2.82f, at.z), new Vector3f(0, 1, -3), 2f, 12, color);
            case CUT -> view.spawnParticles(DiegesisParticles.DUST, at, new Vector3f(0, 4, 0), 1.2f, 4, color);
            case SMASH -> view.spawnParticles(DiegesisParticles.DUST, at, new Vector3f(0, 6, 0), 2.2f, 10, color);
            case CHOP -> view.spawnParticles(DiegesisParticles.DUST, at, new Vector3f(0, 5, 0), 1.6f, 7, color);
            case PRY -> view.spawnParticles(DiegesisParticles.DUST, at, new Vector3f(0, 3, -1), 1.0f, 4, color);
            // Dug out of the near side of the block.
            case DIG -> view.spawnParticles(DiegesisParticles.DUST, new Vector3f(x, 4.12f, middleZ - BLOCK_SIZE / 2), new Vector3f(0, 5, -3), 1.6f, 9, color);
            case SNIP -> view.spawnParticles(DiegesisParticles.DUST, at, new Vector3f(0, 2, 0), 0.8f, 3, color);
        }
        // A chop that is not the last only plays its stroke sound, at a pitch of 0.95 to 1.1.
        if (!done) {
            float volume = how == ToolStroke.CUT || how == ToolStroke.STRIP ? 0.8f : 0.6f;
            view.playSound(strokeSound(how, tool, worked, results), "item", volume, 0.95f + view.level().getRandom().nextFloat() * 0.15f);
            return;
        }
        // A non-block item broken by a strike breaks with the sound of its material.
        if (!(worked.getItem() instanceof BlockItem) && how != ToolStroke.CUT
                && how != ToolStroke.SNIP && how != ToolStroke.STRIP) {
            view.playSound(material(worked, results).getBreakSound(), "item", 0.8f, 0.95f + view.level().getRandom().nextFloat() * 0.1f);
        }
        if (block) blockDone(view, how, results, color);
        else view.node("item_gone").ifPresent(gone -> {
            if (lastCut.isEmpty() || ItemVoxels.icon(lastCut).isEmpty()) return;
            // The earlier cuts plus the finishing one, spread wide as the pieces fly off.
            Cutting.Plan cut = Cutting.plan(view.level(), lastCut);
            // Up to marks − 1 earlier cuts, plus the finishing cut from the spot and angle in the
            // effect. A 3-mark item flies apart in three pieces, its seams 1.28 wide.
            List<ItemVoxels.Cut> spread = new ArrayList<>(lastCuts.subList(0, Math.min(lastCuts.size(), cut.marks() - 1)));
            spread.add(line(lastCut, cut.style(), data.getFloat("spot"), data.getFloat("angle")));
            gone.setShape(ItemVoxels.build(ItemVoxels.icon(lastCut).get(), ITEM_SIZE, spread, GAP * 1.6f), sprite(lastCut));
            gone.setTint(dyed(lastCut));
            gone.setVisible(true);
            gone.moveTo(0, 0, 0, 0);
            gone.scaleTo(1, 0);
            // Rises and shrinks to nothing over 0.25 s; tick hides it once it stops.
            gone.moveTo(0, LIFT_HEIGHT, 0, 0.25f);
            gone.scaleTo(0, 0.25f);
        });
        view.playSound(SoundEvents.ITEM_PICKUP, "item", 0.35f, 1.3f);
    }

    /** A block worked through: a stripped block rises away as its result, anything else bursts apart. */
    private void blockDone(StationView view, ToolStroke how, List<ItemStack> results, int color) {
        // The crack overlay goes, and crackStage is reset so drawWear will show it again for a new
        // block.
        view.node("item_crack").ifPresent(node -> node.setVisible(false));
        crackStage = 0;
        if (how == ToolStroke.STRIP && !results.isEmpty()) {
            view.node("block_gone").ifPresent(node -> {
                // A stripped block rises away as its first result's model.
                node.setVisual(Visual.ofItem(results.get(0).getItem()).withAnchor(new Vector3f(8, 8, 8)));
                node.setVisible(true);
                node.moveTo(0, 0, 0, 0);
                node.scaleTo(1, 0);
                node.moveTo(0, ITEM_SIZE * 0.3f, 0, 0.3f);
                node.scaleTo(0, 0.3f);
            });
        } else {
            float middle = 3.6f;
            // Every other block bursts into dust at the middle: 14 particles after digging, 18
            // otherwise.
            view.spawnParticles(DiegesisParticles.DUST, new Vector3f(middleX, middle, middleZ), new Vector3f(0, 5, 0), 3.0f, how == ToolStroke.DIG ? 14 : 18, color);
        }
    }

    /** The sound of a stroke: the tool's own for cutting, stripping and snipping, the material's hit otherwise. */
    private static SoundEvent strokeSound(ToolStroke how, Item tool, ItemStack worked, List<ItemStack> results) {
        // A plain cut sounds by tool kind. Strokes other than cutting, stripping and snipping use
        // the hit sound of the material.
        return switch (how) {
            case CUT -> chopSound(tool);
            case STRIP -> SoundEvents.AXE_STRIP;
            case SNIP -> SoundEvents.SHEEP_SHEAR;
            default -> material(worked, results).getHitSound();
        };
    }

    /** The material the work is made of: the block it is, or the first block it comes apart into, or wood. */
    private static SoundType material(ItemStack worked, List<ItemStack> results) {
        // Falls back to wood when neither the item nor any result is a block.
        if (worked.getItem() instanceof BlockItem block) return block.getBlock().defaultBlockState().getSoundType();
        for (ItemStack result : results) {
            if (result.getItem() instanceof BlockItem block) return block.getBlock().defaultBlockState().getSoundType();
        }
        return SoundType.WOOD;
    }

    /** Whether an inventory item can be used here: cut on the board, put into a dish, or used as a tool. */
    private boolean usable(StationView view, ItemStack stack) {
        // The last check runs every cutting recipe's tool test, which is why answers are cached.
        return !Cutting.recipesFor(view.level(), stack).isEmpty() || pages.goesIntoADish(view, stack)
                || Cutting.all(view.level()).stream().anyMatch(recipe -> Cutting.tool(recipe).test(stack));
    }

    /** The finish with the given name, or {@code PRESS} for an unknown one. */
    private static AssemblyRecipes.Finish finish(String name) {
        // Matched by exact enum name.
        for (AssemblyRecipes.Finish done : AssemblyRecipes.Finish.values()) {
            if (done.name().equals(name)) return done;
        }
        return AssemblyRecipes.Finish.PRESS;
    }

    /** A dish was assembled: the remaining layers land, the finish plays, and the result pops up. */
    private void assembled(StationView view, AssemblyRecipes.Finish finish, List<ItemStack> made) {
        // Every layer's rest starts as plain stacked, LAYER_STEP × i high. The finishes overwrite
        // those they move.
        for (int i = 0; i < 9; i++) rest(i, jitterX(i), LAYER_STEP * i, jitterZ(i));
        // The finish waits for the last layer to land and any pour to end.
        float arrive = Math.max(arrive(view, made), pourUntil - clock);
        int plain = lastLayers.size();
        float finishTime = switch (finish) {
            case TOSS -> TOSS_TIME + TOSS_REST;
            case ROLL -> ROLL_GATHER + ROLL_STROKE * (ROLLS + 1);
            // Example: a skewer with 4 layers takes 0.18 + 0.1 × 3 + 0.16 = 0.64 s.
            case SKEWER -> SKEWER_SLIDE + SKEWER_STAGGER * (plain - 1) + SKEWER_PUSH;
            case KNEAD -> KNEAD_PRESS + 2 * KNEAD_PUSH * KNEAD_PUSHES;
            case ARRANGE -> ARRANGE_SLIDE + ARRANGE_STAGGER * Math.max(0, plain - 2);
            case SANDWICH -> LID_LIFT + LID_CLOSE + LID_PRESS;
            case SHAPE -> SHAPE_GATHER + SHAPE_LAY * Math.max(1, plain - 1) + SHAPE_PRESS;
            case FREEZE -> FREEZE_GATHER + FREEZE_SET;
            case PRESS -> 0;
        };
        // tick takes 0.05 off this each tick, and clears the layers once it runs out.
        melting = arrive + finishTime + MELT_TIME;
        // The result stays hidden until it pops up.
        for (String dish : List.of("item", "item_block")) {
            // The result is hidden at scale 0 while there is anything to wait for. With nothing,
            // it starts at 0.3 and pop grows it.
            view.node(dish).ifPresent(node -> node.scaleTo(arrive + finishTime > 0 ? 0 : 0.3f, 0));
        }
        view.node("pile").ifPresent(node -> node.setVisible(false));
        // The finish starts once the layers have arrived, and pop follows when the finish's time
        // is up.
        then(arrive, () -> {
            switch (finish) {
                case TOSS -> toss(view);
                case ROLL -> roll(view);
                case SKEWER -> skewer(view);
                case KNEAD -> knead(view);
                case ARRANGE -> arrange(view);
                case SANDWICH -> sandwich(view);
                case SHAPE -> shape(view);
                case FREEZE -> freeze(view);
                default -> {}
            }
            then(finishTime, () -> pop(view, finish));
        });
    }

    /** Records where a layer comes to rest. */
    private void rest(int layer, float x, float y, float z) { restX[layer] = x; restY[layer] = y; restZ[layer] = z; }

    /**
     * A delay of zero or less runs at once, so a PRESS with nothing arriving pops in the same
     * call.
     */
    private void then(float delay, Runnable work) {
        if (delay > 0) after(delay, work); else work.run();
    }

    /**
     * Shows the dish's layers, dropping in one after another those not yet on the board. Returns how long until the
     * last of them has landed.
     */
    private float arrive(StationView view, List<ItemStack> made) {
        // With no made layers, the remembered stack is used and all of it counts as already shown.
        List<ItemStack> layers = made.isEmpty() ? List.copyOf(lastLayers) : made;
        float landed = 0;
        int arriving = 0;
        for (int i = 0; i < layers.size() && i < 9; i++) {
            ItemStack layer = layers.get(i);
            boolean seen = made.isEmpty() || ItemStack.isSameItemSameComponents(shownLayers[i], layer);
            float delay = arriving * LAYER_STAGGER;
            if (!seen) {
                arriving++;
                // Poured and cracked layers take as long as their motions.
                float takes = i > 0 && KitchenLooks.isPoured(layer) ? KitchenMotions.Pour.pouredBy(layer)
                        : KitchenLooks.isCracked(layer) ? KitchenMotions.Crack.landsBy() + SETTLE_TIME : PLAYER_LAND_TIME + SETTLE_TIME;
                landed = Math.max(landed, delay + takes);
            }
            int j = i;
            view.node("layer_" + i).ifPresent(node -> {
                dress(node, j, layer, layers);
                node.rotateTo(0, turn(j), 0, 0);
                node.scaleTo(1, 0);
                // Layers already shown snap to their spots; the rest wait their turn hidden.
                node.setVisible(seen);
                if (seen) node.moveTo(jitterX(j), 0, jitterZ(j), 0);
                else after(delay, () -> {
                    node.setVisible(true);
                    arrives(view, node, j, layer, true);
                });
            });
        }
        // lastLayers now holds exactly what the finish will animate.
        lastLayers.clear();
        layers.forEach(layer -> lastLayers.add(layer.copy()));
        return landed;
    }

    /**
     * The end of a finish: the layers shrink away into the middle and the result pops up in their place, with a puff
     * of dust or frost and a glint.
     */
    private void pop(StationView view, AssemblyRecipes.Finish finish) {
        // Node heights in the finishes are relative to each layer's stacked height, LAYER_STEP ×
        // j, which is subtracted. Each layer shrinks towards 40 % of its rest x and z and 8 % of
        // its rest height. Layer 3 resting at 1.95 moves to 0.156 − 1.95 ≈ −1.79.
        for (int i = 0; i < lastLayers.size(); i++) {
            int j = i;
            float scatterX = restX[i] * 0.4f;
            float scatterY = restY[i] * 0.08f - LAYER_STEP * j;
            float scatterZ = restZ[i] * 0.4f;
            view.node("layer_" + i).ifPresent(node -> {
                node.scaleTo(0.1f, MELT_TIME);
                node.moveTo(scatterX, scatterY, scatterZ, MELT_TIME);
            });
        }
        // The result takes the node that suits it: flat item or block.
        boolean flat = ItemVoxels.icon(shownItem).isPresent();
        view.node(flat ? "item" : "item_block").ifPresent(node -> {
            node.scaleTo(0.3f, 0);
            node.scaleTo(1, POP_TIME);
            // A flat result lands on its pile height.
            node.hopTo(0, flat ? pileLift() : 0, 0, POP_HEIGHT, POP_TIME);
        });
        // The pile only comes back if there is more than one of the result.
        after(MELT_TIME, () -> view.node("pile").ifPresent(node -> node.setVisible(shownItem.getCount() > 1)));
        Vector3f middlePop = new Vector3f(middleX, 2, middleZ);
        // Frost for a frozen dish, flour for most others; tossed and arranged dishes get none.
        if (finish == AssemblyRecipes.Finish.FREEZE) view.spawnParticles(DiegesisParticles.DUST, middlePop, new Vector3f(0, 2, 0), 2.5f, 12, FROST);
        else if (finish != AssemblyRecipes.Finish.TOSS && finish != AssemblyRecipes.Finish.ARRANGE) view.spawnParticles(DiegesisParticles.DUST, middlePop, new Vector3f(0, 3, 0), 2.5f, 12, FLOUR);
        view.spawnParticles(DiegesisParticles.GLINT, middlePop, new Vector3f(0, 2, 0), 2.0f, 5, 0xffffe9a0);
        view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.8f, 0.75f);
        view.playSound(SoundEvents.ITEM_PICKUP, "surface", 0.35f, 1.4f);
    }

    /** Tossed: the pieces fly up tumbling and land back in reverse order, the base jerking under them. */
    private void toss(StationView view) {
        // The base hops a little while tipping back and level again.
        view.node("layer_0").ifPresent(node -> {
            node.hopTo(jitterX(0), 0, jitterZ(0), TOSS_JERK, TOSS_JERK_TIME);
            node.rotateTo(-TOSS_TILT, 0, 0, TOSS_JERK_TIME / 2);
            after(TOSS_JERK_TIME / 2, () -> node.rotateTo(0, 0, 0, TOSS_JERK_TIME / 2));
        });
        int plain = lastLayers.size();
        for (int i = 1; i < plain; i++) {
            // Each piece lands where the piece at the mirrored height was.
            int j = i;
            // Pieces land in mirrored order: with 4 layers, layer 1 lands at 3, 2 at 2, and 3 at
            // 1.
            int landsAt = plain - i;
            rest(i, jitterX(landsAt), LAYER_STEP * landsAt, jitterZ(landsAt));
            // The throw height varies by piece: layer 1 gets 4 + 0.6 × 2 = 5.2.
            float fall = TOSS_HEIGHT + 0.6f * (i * 37 % 5);
            float side = i % 2 == 0 ? 1 : -1;
            // Alternate pieces spin opposite ways by 120 to 199 degrees on top of the landing
            // turn.
            float spin = turn(landsAt) + side * (120 + j * 53 % 80);
            view.node("layer_" + i).ifPresent(node -> {
                // The hop target is the landing height, made relative to the piece's own stacked
                // height.
                node.hopTo(jitterX(landsAt), LAYER_STEP * (landsAt - j), jitterZ(landsAt),
                        fall, TOSS_TIME);
                node.rotateTo(side * TOSS_TUMBLE, (turn(j) + spin) * 0.5f,
                        -side * TOSS_TUMBLE * 0.6f, TOSS_TIME / 2);
                after(TOSS_TIME / 2, () -> node.rotateTo(0, spin, 0, TOSS_TIME / 2));
            });
            // Higher pieces click slightly earlier and higher.
            after(TOSS_TIME - 0.02f * j, () ->
                    view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.3f, 1.3f + 0.05f * j));
        }
        view.playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), "surface", 0.5f, 1.4f);
    }

    /** Rolled: gathered into a low heap, then rolled back and forth in easing strokes. */
    private void roll(StationView view) {
        // The heap is squashed to 60 % of the stack height.
        int plain = lastLayers.size();
        for (int i = 0; i < plain; i++) {
            float lift = LAYER_STEP * i * 0.6f;
            final int j = i;
            rest(i, 0, lift, 0);
            view.node("layer_" + i).ifPresent(node -> {
                node.moveTo(0, lift - LAYER_STEP * j, 0, ROLL_GATHER);
                node.rotateTo(0, turn(j) * 0.3f, 0, ROLL_GATHER);
            });
        }
        // Alternating strokes, each shorter than the last, then back to the middle.
        for (int stroke = 0; stroke <= ROLLS; stroke++) {
            // With ROLLS 3 the sides are +1, −2/3, +1/3 and then 0, times ROLL_TRAVEL along z.
            float side = stroke == ROLLS ? 0 : (stroke % 2 == 0 ? 1 : -1) * (ROLLS - stroke) / (float) ROLLS;
            int beat = stroke;
            after(ROLL_GATHER + ROLL_STROKE * stroke, () -> {
                for (int layer = 0; layer < plain; layer++) {
                    int k = layer;
                    view.node("layer_" + layer).ifPresent(node -> {
                        node.moveTo(0, restY[k] - LAYER_STEP * k, side * ROLL_TRAVEL, ROLL_STROKE);
                        node.rotateTo(side * ROLL_TURN, turn(k) * 0.3f, 0, ROLL_STROKE);
                    });
                }
                // Every stroke clicks but the last, rising in pitch.
                if (beat < ROLLS) view.playSound(SoundEvents.WOOL_STEP, "surface", 0.3f, 1.2f + 0.1f * beat);
            });
        }
    }

    /** Skewered: each piece slides onto the stick's tip, stood up, then all are pushed down to their places along it. */
    private void skewer(StationView view) {
        int plain = lastLayers.size();
        // At least 1, so the share formula never divides by zero.
        int pieces = Math.max(1, plain - 1);
        ItemVoxels.Axis stick = axis(lastLayers.get(0));
        float baseX = jitterX(0);
        float baseZ = jitterZ(0);
        float[] tip = stick.at(0);
        // The yaw that points a standing piece along the stick.
        float stand = (float) Math.toDegrees(Math.atan2(stick.dirX(), stick.dirZ()));
        float lift = LAYER_STEP;
        for (int i = 1; i < plain; i++) {
            int j = i;
            // Spread along the stick from its far end towards the tip.
            float share = pieces == 1 ? 0.37f : SKEWER_LAST - 0.5f * (i - 1) / (pieces - 1f);
            float[] at = stick.at(share);
            float x = baseX + at[0];
            float z = baseZ + at[1];
            rest(i, x, lift, z);
            // Pieces slide to the tip 0.1 s apart, stood up and shrunk.
            after(SKEWER_STAGGER * (i - 1), () -> view.node("layer_" + j).ifPresent(node -> {
                node.moveTo(baseX + tip[0], lift - LAYER_STEP * j, baseZ + tip[1], SKEWER_SLIDE);
                node.rotateTo(SKEWER_STAND, stand, 0, SKEWER_SLIDE);
                node.scaleTo(SKEWER_SCALE, SKEWER_SLIDE);
                after(SKEWER_SLIDE * 0.8f,
                        () -> view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.3f, 1.4f + 0.06f * j));
            }));
        }
        // After the last slide, every piece is pushed to its rest along the stick at once.
        after(SKEWER_SLIDE + SKEWER_STAGGER * (plain - 1), () -> {
            for (int i = 1; i < plain; i++) {
                int j = i;
                view.node("layer_" + i)
                        .ifPresent(node -> node.moveTo(restX[j], restY[j] - LAYER_STEP * j, restZ[j], SKEWER_PUSH));
            }
            view.playSound(SoundEvents.WOOD_HIT, "surface", 0.25f, 1.6f);
        });
    }

    /** Kneaded: pressed into a low mass, then pushed apart and back a few times, twisting each way. */
    private void knead(StationView view) {
        int plain = lastLayers.size();
        for (int i = 0; i < plain; i++) {
            int j = i;
            // The mass is pressed to 35 % of the stack height, and drawn in to half the jitter.
            float lift = LAYER_STEP * i * 0.35f;
            rest(i, jitterX(i) * 0.5f, lift, jitterZ(i) * 0.5f);
            view.node("layer_" + i).ifPresent(node -> node.moveTo(restX[j], lift - LAYER_STEP * j, restZ[j], KNEAD_PRESS));
        }
        view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.5f, 0.7f);
        for (int push = 0; push < KNEAD_PUSHES; push++) {
            // Pushes twist alternately, at 0.12, 0.3 and 0.48 s.
            float twist = (push % 2 == 0 ? 1 : -1) * KNEAD_TURN;
            float at = KNEAD_PRESS + 2 * KNEAD_PUSH * push;
            after(at, () -> {
                for (int j = 0; j < plain; j++) {
                    int k = j;
                    // Even and odd layers spread opposite ways, then return after KNEAD_PUSH.
                    float spread = (k % 2 == 0 ? 1 : -1) * KNEAD_SPREAD;
                    view.node("layer_" + j).ifPresent(node -> {
                        node.moveTo(restX[k] + spread, restY[k] - LAYER_STEP * k, restZ[k] + spread * 0.6f, KNEAD_PUSH);
                        node.rotateTo(0, turn(k) + twist, 0, KNEAD_PUSH * 2);
                    });
                }
                view.playSound(SoundEvents.WOOL_STEP, "surface", 0.45f, 0.75f);
            });
            after(at + KNEAD_PUSH, () -> {
                for (int j = 0; j < plain; j++) {
                    int k = j;
                    view.node("layer_" + j).ifPresent(node -> node.moveTo(restX[k], restY[k] - LAYER_STEP * k, restZ[k], KNEAD_PUSH));
                }
            });
        }
    }

    /** Arranged: the first topping in the middle of the base and the rest in a ring around it. */
    private void arrange(StationView view) {
        int plain = lastLayers.size();
        // Layer 1 takes the middle. Layers 2 and up share the ring, offset 0.6 rad: with 5 layers,
        // three sit 2.09 rad apart.
        int sides = Math.max(1, plain - 2);
        for (int i = 1; i < plain; i++) {
            int j = i;
            float x = jitterX(0), z = jitterZ(0);
            if (i > 1) {
                float angle = Mth.TWO_PI * (i - 2) / sides + 0.6f;
                x += ARRANGE_RING * Mth.cos(angle);
                z += ARRANGE_RING * Mth.sin(angle);
            }
            float lift = LAYER_STEP;
            rest(i, x, lift, z);
            float px = x;
            float pz = z;
            // Layers 1 and 2 both start at once, and each later one 0.08 s after the last.
            after(ARRANGE_STAGGER * Math.max(0, i - 2), () -> view.node("layer_" + j).ifPresent(node -> {
                node.moveTo(px, lift - LAYER_STEP * j, pz, ARRANGE_SLIDE);
                // Only the middle topping keeps full size.
                node.scaleTo(j == 1 ? 1 : ARRANGE_SCALE, ARRANGE_SLIDE);
                node.rotateTo(0, turn(j) * 0.5f, 0, ARRANGE_SLIDE);
                after(ARRANGE_SLIDE * 0.8f, () -> view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.3f, 1.25f + 0.05f * j));
            }));
        }
    }

    /** A sandwich: the bread splits into halves, the top lifts off and comes down on the fillings, pressing them. */
    private void sandwich(StationView view) {
        int plain = lastLayers.size();
        ItemStack bread = lastLayers.get(0);
        Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(bread);
        // Bread without a flat icon cannot be split, and the sandwich plays nothing.
        if (icon.isEmpty()) return;
        ItemVoxels.Icon base = icon.get().half(false);
        ItemVoxels.Icon lid = icon.get().half(true);
        // The bottom layer becomes the lower half; a lift ghost carries the upper half.
        view.node("layer_0").ifPresent(node -> node.setShape(ItemVoxels.build(base, ITEM_SIZE, List.of(), 0), base.sprite()));
        float lidX = jitterX(0), lidZ = jitterZ(0);
        // The lid comes to rest on top of the whole stack.
        float lidRest = LAYER_STEP * plain;
        ghost(view, bread, ITEM_SIZE).ifPresent(node -> {
            node.setShape(ItemVoxels.build(lid, ITEM_SIZE, List.of(), 0), lid.sprite());
            node.moveTo(lidX, 0, lidZ, 0);
            node.moveTo(lidX, lidRest + LID_HEIGHT, lidZ, LID_LIFT);
            after(LID_LIFT, () -> node.moveTo(lidX, lidRest, lidZ, LID_LIFT));
            after(LID_LIFT + LID_CLOSE, () -> {
                view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.6f, 0.9f);
                node.moveTo(lidX, lidRest - 0.3f, lidZ, LID_PRESS * 0.5f);
                after(LID_PRESS * 0.5f, () -> node.moveTo(lidX, lidRest, lidZ, LID_PRESS * 0.5f));
            });
            // Shrinks away with the layers once the dish pops.
            after(LID_LIFT + LID_CLOSE + LID_PRESS, () -> {
                node.scaleTo(0.1f, MELT_TIME);
                node.moveTo(lidX * 0.4f, lidRest * 0.08f, lidZ * 0.4f, MELT_TIME);
            });
            after(LID_LIFT + LID_CLOSE + LID_PRESS + MELT_TIME, () -> node.setVisible(false));
        });
        // The layers themselves do not move, so their rests stay stacked.
        for (int i = 0; i < plain; i++) rest(i, jitterX(i), LAYER_STEP * i, jitterZ(i));
    }

    /** Shaped: the base squeezed, the filling laid along it one piece at a time, then everything pressed. */
    private void shape(StationView view) {
        int plain = lastLayers.size();
        ItemVoxels.Axis rice = axis(lastLayers.get(0));
        // The yaw along the base's axis.
        float along = (float) Math.toDegrees(-rice.along());
        view.node("layer_0").ifPresent(node -> {
            node.scaleTo(0.8f, SHAPE_GATHER);
            node.hopTo(jitterX(0), 0, jitterZ(0), 0.3f, SHAPE_GATHER);
        });
        view.playSound(SoundEvents.WOOL_STEP, "surface", 0.35f, 1.1f);
        // The filling is laid in a row along the base, each piece a little higher.
        for (int i = 1; i < plain; i++) {
            int j = i;
            // Fillings are centred along the base: with 4 layers, tucks are −0.8, 0 and 0.8.
            float tuck = (i - (plain - 1) / 2f - 0.5f) * 0.8f;
            float x = jitterX(0) + rice.dirX() * tuck;
            float z = jitterZ(0) + rice.dirZ() * tuck;
            float lift = 0.52f + (i - 1) * 0.15f;
            rest(i, x, lift, z);
            after(SHAPE_GATHER + (i - 1) * SHAPE_LAY, () -> view.node("layer_" + j).ifPresent(node -> {
                node.moveTo(x, lift - LAYER_STEP * j, z, SHAPE_LAY);
                node.rotateTo(0, along + 45, 0, SHAPE_LAY);
                view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.3f, 1.3f + 0.05f * j);
            }));
        }
        // The base rests flat on the board.
        rest(0, jitterX(0), 0, jitterZ(0));
        // Then everything is pressed down together.
        after(SHAPE_GATHER + Math.max(1, plain - 1) * SHAPE_LAY, () -> {
            for (int i = 0; i < plain; i++) {
                int j = i;
                view.node("layer_" + i).ifPresent(node -> node.hopTo(
                        restX[j], restY[j] - LAYER_STEP * j, restZ[j], -0.25f, SHAPE_PRESS));
            }
            view.playSound(SoundEvents.WOOL_STEP, "surface", 0.4f, 0.9f);
        });
    }

    /** Frozen: the pieces gather near the top of the stick, ice melting away, and everything frosts over. */
    private void freeze(StationView view) {
        int plain = lastLayers.size();
        ItemVoxels.Axis stick = axis(lastLayers.get(0));
        // The pieces gather 28 % of the way along the stick.
        float[] anchor = stick.at(FREEZE_AT);
        float anchorX = jitterX(0) + anchor[0];
        float anchorZ = jitterZ(0) + anchor[1];
        // Ice shrinks away to nothing; the other pieces shrink a little as they gather.
        for (int i = 1; i < plain; i++) {
            int j = i;
            // Ice and packed ice shrink away entirely, taking slightly longer than the frost.
            boolean slushie = lastLayers.get(j).is(Items.ICE) || lastLayers.get(j).is(Items.PACKED_ICE);
            // Example: layer 1 gets x spread 0 and layer 2 gets 0.7.
            float spread = 0.35f * ((j * 37) % 5 - 2);
            float spreadZ = 0.35f * ((j * 53) % 5 - 2);
            float lift = LAYER_STEP + i * 0.12f;
            rest(i, anchorX + spread, lift, anchorZ + spreadZ);
            view.node("layer_" + i).ifPresent(node -> {
                node.moveTo(anchorX + spread, lift - LAYER_STEP * j, anchorZ + spreadZ, FREEZE_GATHER);
                node.scaleTo(slushie ? 0 : 0.75f, slushie ? FREEZE_SET + 0.05f : FREEZE_GATHER);
            });
        }
        // A burst of frost, and the pieces tinted white.
        after(FREEZE_GATHER, () -> {
            // Board coordinates for the particles: the middle plus the anchor.
            Vector3f at = new Vector3f(middleX + anchorX, 2.3f, middleZ + anchorZ);
            view.spawnParticles(DiegesisParticles.DUST, at, new Vector3f(0, 1.5f, 0), 1.8f, 10, FROST);
            view.spawnParticles(DiegesisParticles.GLINT, at, new Vector3f(0, 1, 0), 1.5f, 4, FROST);
            view.playSound(SoundEvents.GLASS_BREAK, "surface", 0.2f, 1.8f);
            for (int j = 1; j < plain; j++) view.node("layer_" + j).ifPresent(node -> node.setTint(FROST));
        });
    }

    /** Gives a layer node the look of its item: a poured liquid as a film over the layer below, else the item itself. */
    private void dress(NodeView node, int layer, ItemStack stack, List<ItemStack> layers) {
        // A poured liquid is drawn as a thin film shaped like the layer it lies on.
        if (layer > 0 && layer - 1 < layers.size() && KitchenLooks.isPoured(stack)) {
            // The film takes the opened face of the layer beneath, at 85 % of its size: 8.5 over
            // the bottom layer, 7.65 over any other.
            ItemStack base = KitchenLooks.opened(layers.get(layer - 1));
            Optional<ItemVoxels.Icon> face = ItemVoxels.icon(base);
            Optional<KitchenLooks.Liquid> liquid = KitchenLooks.liquid(stack);
            if (face.isPresent() && liquid.isPresent()) {
                float size = (layer - 1 == 0 ? ITEM_SIZE : LAYER_SIZE) * FILM_SHARE;
                KitchenLooks.Liquid poured = liquid.get();
                node.setShape(ItemVoxels.film(face.get(), size, FILM_THICK, poured.icon(), poured.column(),
                        poured.row(), poured.lightColumn(), poured.lightRow()), poured.icon().sprite());
                node.setTint(0xffffffff);
                return;
            }
        }
        // Otherwise the item as it looks opened, a cracked one slightly tinted.
        ItemStack look = KitchenLooks.opened(stack);
        node.setShape(shape(look, layer == 0 ? ITEM_SIZE : LAYER_SIZE, List.of(), 0), sprite(look));
        // A cracked item is tinted slightly translucent and warm.
        node.setTint(KitchenLooks.isCracked(stack) ? 0xc8e6e2d8 : 0xffffffff);
    }

    /** A layer arriving: poured by the hand, cracked by the hand, or dropped onto the stack. */
    private void arrives(StationView view, NodeView node, int index, ItemStack layer, boolean fromPlayer) {
        // A pour needs a layer above the first and a hand node; a crack needs the hand and a spill
        // node. Anything else drops.
        float x = jitterX(index);
        float z = jitterZ(index);
        if (index > 0 && KitchenLooks.isPoured(layer) && view.node("hand_0").isPresent()) {
            // The film grows in as the liquid flows.
            node.moveTo(x, 0, z, 0);
            node.scaleTo(0.2f, 0);
            node.setVisible(false);
            NodeView hand = view.node("hand_0").get();
            // The pour target sits 0.3 above the layer's stacked height.
            float top = TOP + index * LAYER_STEP + 0.3f;
            Vector3f from = handFrom(view, top + POUR_HEIGHT, fromPlayer, x, z);
            KitchenMotions.Pour pour = new KitchenMotions.Pour(hand, "pour", layer, from,
                    new Vector3f(middleX + x, top, middleZ + z), () -> top, null, POUR_SIZE, -1f, 0f);
            pour.onFlow(() -> {
                node.setVisible(true);
                node.scaleTo(1, pour.flowTime());
            });
            startHand(pour);
            // assembled waits for this time before the finish plays.
            pourUntil = clock + pour.pouredBy();
            return;
        }
        if (KitchenLooks.isCracked(layer) && view.node("hand_0").isPresent() && view.node("spill_0").isPresent()) {
            // The egg is knocked against the side of the board and its inside appears once it lands.
            node.moveTo(x, 0, z, 0);
            node.setVisible(false);
            float top = TOP + index * LAYER_STEP;
            Vector3f from = handFrom(view, top + 4f, fromPlayer, x, z);
            // The egg is knocked beside the board, 5.5 to the side of the middle.
            Vector3f knock = new Vector3f(middleX - KNOCK_ASIDE, TOP, middleZ + z);
            float size = index == 0 ? ITEM_SIZE : LAYER_SIZE;
            startHand(new KitchenMotions.Crack(view.node("hand_0").get(),
                    view.node("spill_0").get(), layer, from, knock,
                    new Vector3f(middleX + x, 0, middleZ + z), () -> top, null, EGG_SIZE, size, false, 0f)
                    .insideTurn(turn(index)).onLanded(() -> {
                        node.setVisible(true);
                        view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.4f, 1.4f);
                    }));
            return;
        }
        if (fromPlayer) {
            landFromPlayer(view, node, x, 0, z);
            view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.7f, 1.15f + 0.05f * index);
        } else {
            land(view, node, x, 0, z);
        }
    }

    /** Starts a hand motion, stopping the one still playing. */
    private void startHand(KitchenMotions.Motion motion) {
        // Only one hand motion runs at a time; a new one stops the old.
        if (handMotion != null) handMotion.stop();
        handMotion = motion;
    }

    /** Where the hand starts from: the player's side, the cursor, or above the spot. */
    private Vector3f handFrom(StationView view, float height, boolean fromPlayer, float x, float z) {
        // Gives a board-space point, unlike fromHand's node-local offset. With no cursor it starts
        // 2 above the default height over the spot.
        if (fromPlayer) {
            Vector3f off = FromPlayer.offset(view, height, 0, 1);
            return new Vector3f(middleX + x + off.x, height, middleZ + z + off.z);
        }
        Optional<Vector3f> cursor = view.isFocused() ? view.cursorOn(height) : Optional.empty();
        return cursor.orElse(new Vector3f(middleX + x, height + 2f, middleZ + z));
    }

    @Override
    public void tick(StationView view) {
        // A new book version may make other items usable.
        int dishes = pages.version(view);
        if (dishes != usableFor) {
            usableFor = dishes;
            usable.clear();
        }
        // Once a finish has played out, its layers are cleared.
        if (!Float.isNaN(melting)) {
            // One tick's worth of time comes off, matching the seconds melting was set in.
            melting -= 0.05f;
            if (melting <= 0) {
                melting = Float.NaN;
                // Every layer slot and node is cleared and reset to full scale, so the next dish
                // starts fresh.
                for (int i = 0; i < 9; i++) {
                    shownLayers[i] = ItemStack.EMPTY;
                    view.node("layer_" + i).ifPresent(node -> {
                        node.scaleTo(1, 0);
                        node.setVisible(false);
                    });
                }
            }
        }
        // Runs every tick, so drifts between state callbacks are picked up.
        refresh(view);
        // Pieces flying off are hidden once they stop.
        view.node("item_gone").filter(gone -> gone.isVisible() && !gone.isMoving())
                .ifPresent(gone -> gone.setVisible(false));
        view.node("block_gone").filter(gone -> gone.isVisible() && !gone.isMoving())
                .ifPresent(gone -> gone.setVisible(false));
    }

    /** The next lift ghost, reset upright and shown as the given item. */
    private Optional<NodeView> ghost(StationView view, ItemStack stack, float size) {
        // The ring of three lift nodes is shared with pulledOut, so a fourth take reuses the node
        // of the first.
        ghost = (ghost + 1) % GHOSTS;
        Optional<NodeView> node = view.node("lift_" + ghost);
        node.ifPresent(lift -> {
            Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(stack);
            if (icon.isPresent()) {
                lift.setVisual(null);
                lift.setShape(ItemVoxels.build(icon.get(), size, List.of(), 0), icon.get().sprite());
            } else {
                lift.setShape(null, null);
                lift.setVisual(Visual.ofItem(stack.getItem()).withAnchor(new Vector3f(8, 8, 8)));
            }
            lift.rotateTo(0, 0, 0, 0);
            // A block model is shown at the board's block scale.
            lift.scaleTo(icon.isPresent() ? 1 : BLOCK_SCALE, 0);
            lift.setVisible(true);
        });
        return node;
    }

    /** How far a block model stands higher than a flat item. */
    private static float rise(ItemStack stack) {
        // A block model stands 2.6 higher than a flat item.
        return ItemVoxels.icon(stack).isPresent() ? 0 : BLOCK_SIZE / 2;
    }

    /**
     * Axes and shovels make their own sounds; anything else uses the knife sound.
     */
    private static SoundEvent chopSound(Item tool) {
        if (tool instanceof AxeItem) return SoundEvents.AXE_STRIP;
        if (tool instanceof ShovelItem) return SoundEvents.SHOVEL_FLATTEN;
        return FarmersDelightContent.KNIFE_CUT;
    }
}
