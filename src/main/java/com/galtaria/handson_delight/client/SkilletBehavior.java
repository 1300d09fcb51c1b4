/*
 * Runs the client-side presentation of a skillet station. Each tick and each state change, refresh
 * redraws up to four top and four under piece nodes from the pan slot's stack and a cooked
 * fraction read from the station data, and flies newly added pieces in. Each frame advances a
 * clock that drives the delayed steps queued by after(), landing paths, egg cracks, frying
 * particles and sounds, the pulse of finished food and the recipe book. Handle strokes, food
 * clicks and item clicks become "toss", "take" and "place" actions sent to the station, and server
 * effects replay tosses, refusals, removals and completion. The fields clock, tossedAt, tossedUp
 * and lookHeldUntil tie the toss animation to what refresh draws, so the turned side appears
 * halfway through the flip.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.station.SkilletCooking;
import com.galtaria.handson_delight.station.SkilletStation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

/**
 * Client behaviour for the skillet station: shows the food in the pan, the frying effects, tossing and the recipe book.
 */
public final class SkilletBehavior implements StationBehavior {

    /**
     * At most four top pieces and four under pieces are drawn. Arrays sized PIECES * 2 keep top
     * pieces at index and under pieces at PIECES + index.
     */
    private static final int PIECES = 4;
    /**
     * Height added to the top pieces whenever at least one under piece is shown, so they rest on
     * the lower layer.
     */
    private static final float PILE = 0.6F;
    private static final int SEARED = 0xFFB8875C;
    private static final float SEAR = 0.7F;
    private static final float TILT = 11F;
    /**
     * The pan jerks up and back over JERK_TIME when tossed, then returns to rest over SETTLE_TIME.
     */
    private static final float JERK_UP = 1.2F, JERK_BACK = 0.9F, JERK_TIME = 0.07F, SETTLE_TIME = 0.2F;
    /**
     * Flight time is FLIGHT + FLIGHT_STRONG * strength; a tap toss of strength 0.4 gives 0.32 +
     * 0.048 = 0.368 seconds.
     */
    private static final float FLIGHT = 0.32F, FLIGHT_STRONG = 0.12F;
    /**
     * Rise is HEIGHT + HEIGHT_STRONG * strength before random spread; strength 0.4 gives 4.5 + 2.4
     * = 6.9.
     */
    private static final float HEIGHT = 4.5F, HEIGHT_STRONG = 6F;
    /**
     * Extra delay per piece in a toss; under pieces count two slots later than the top piece with
     * the same index.
     */
    private static final float STAGGER = 0.03F;
    /**
     * A press shorter than CLICK seconds is a tap. An upward stroke faster than FLICK tosses, and
     * strength reaches 1 at HARDEST.
     */
    private static final float CLICK = 0.35F, FLICK = 30F, HARDEST = 110F;
    /**
     * A landing starts LAND_FROM above the rest height and takes LAND_TIME. Several added pieces
     * land PIECE_STAGGER apart.
     */
    private static final float LAND_TIME = 0.2F, LAND_FROM = 4F, PIECE_STAGGER = 0.14F;
    private static final float PLAYER_LAND_TIME = 0.32F;
    /**
     * A leaving ghost takes AWAY_TIME. When it flies off, AWAY_Z is added to its x.
     */
    private static final float AWAY_TIME = 0.3F, AWAY_Z = 12F;
    /**
     * Rates are per second. Each is added to a fractional accumulator, and every whole unit spawns
     * one particle.
     */
    private static final float SEETHE_RATE = 14F, SPIT_RATE = 5F, VAPOUR_RATE = 1.6F, SMOKE_RATE = 6F, SHIMMER_RATE = 1.2F, SHIMMER_EMPTY_RATE = 2.4F;
    private static final float FLOOR = 1.05F, RIM_OUT = 6.2F, RIM_TOP = 2.4F, CRACK_FROM = 6F, EGG_SIZE = 3.4F, EDGE = 0.5F;
    private static final float WAITING_SIZZLE = 1.3F, FRY_VOICE = 1F, WAITING_POP = 1.4F, POP_HOP = 0.6F, POP_TIME = 0.18F;
    /**
     * GLIDE is the time pieces take to slide to a new place. A finished pile swells by up to
     * READY_SWELL once every READY_BEAT seconds.
     */
    private static final float GLIDE = 0.16F, READY_SWELL = 0.05F, READY_BEAT = 1.3F, WISP_RATE = 1.4F;
    private static final int READY_GLINTS = 2;

    private final SkilletBook pages = new SkilletBook();
    private final RecipeBook book = new RecipeBook(pages);
    /**
     * Per-item cache for the inventory filter, cleared on every open. The first stack looked up
     * decides the answer for every stack of that item.
     */
    private final Map<Item, Boolean> usable = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final PanOil oil = new PanOil();

    /**
     * Copy of the stack currently drawn. refresh compares the pan against it to decide whether to
     * redraw.
     */
    private ItemStack shown = ItemStack.EMPTY;
    /**
     * Compared by reference to shown, so the done lookup runs again whenever shown is replaced by
     * a new copy.
     */
    private ItemStack doneFor;
    private boolean shownDone;
    private int shownPieces, shownUnders;
    /**
     * Cooked fraction of the visible side. -1 means nothing has been drawn yet, and look() maps it
     * to its own bucket.
     */
    private float shownUp = -1F;
    /**
     * tossedUp is NaN unless a toss predicts the newly visible side. While clock is below
     * lookHeldUntil, refresh keeps the old look.
     */
    private float tossedUp = Float.NaN, lookHeldUntil;
    /**
     * quiet stays true until the first refresh after the scene is ready, so the pile already in
     * the pan appears in place without landing.
     */
    private boolean quiet = true, inUse;
    /**
     * clock is seconds summed from frame dt. tossedAt starts at -10 so the first toss is not
     * rate-limited. pressedAt is NaN when no press is running.
     */
    private float clock, tossedAt = -10F, pressedAt = Float.NaN, lastY, lastMove;
    /**
     * Clock time until which lift ghosts may still be waiting for their delayed motion to start.
     */
    private float liftsUntil;
    private boolean tossedThisPress;
    /**
     * Particle accumulators and sound countdown timers for frying.
     */
    private float spit, seethe, vapour, shimmer, smoke, sizzle, fryVoice, waitingPop;
    private boolean wasWaiting;
    /**
     * NaN while the pile is not done; otherwise the clock time at which it became done.
     */
    private float readySince = Float.NaN, wisp;
    /**
     * A landing slot is NaN when idle, or else the seconds since its landing began.
     */
    private final float[] landAge = new float[PIECES * 2];
    private final float[] landX = new float[PIECES * 2], landY = new float[PIECES * 2], landZ = new float[PIECES * 2];
    private final float[] landTime = new float[PIECES * 2], landHop = new float[PIECES * 2];
    /**
     * True while a piece is scheduled to land or is being cracked in. drawPiece keeps such nodes
     * hidden.
     */
    private final boolean[] waitingIn = new boolean[PIECES * 2];
    /**
     * At most one running crack per piece index. Each is stepped in frame() and cleared when it
     * finishes.
     */
    private final KitchenMotions.Crack[] cracking = new KitchenMotions.Crack[PIECES];

    /**
     * Steps hold absolute clock times and are run by frame() once they are due.
     */
    private final List<Step> steps = new ArrayList<>();

    /**
     * Every landing slot starts idle.
     */
    public SkilletBehavior(StationView view) { Arrays.fill(landAge, Float.NaN); }

    @Override
    public void onSceneReady(StationView view) {
        // Forgets what was drawn, so the next refresh treats everything as new. Because quiet is
        // set, that refresh places the pieces without animation.
        shown = ItemStack.EMPTY;
        shownPieces = 0;
        shownUnders = 0;
        shownUp = -1F;
        steps.clear();
        quiet = true;
        inUse = false;
        // The pan copy stays hidden until frame() sees the block itself hidden.
        showCopy(view, false);
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        view.node("oil").ifPresent(node -> node.setPainter(oil));
        refresh(view);
    }

    @Override
    public void onOpen(StationView view) {
        book.opened(view);
        usable.clear();
        // Only stacks with a skillet recipe pass the filter. The recipe lookup runs once per item
        // until the next open.
        view.setInventoryFilter(stack -> usable.computeIfAbsent(stack.getItem(),
                item -> SkilletCooking.recipe(view.level(), stack).isPresent()));
        // Opened by using the skillet with food in the main hand: that food goes straight into the pan.
        LocalPlayer player = Minecraft.getInstance().player;
        // Runs only when nothing is carried, the block is a skillet block entity and
        // SkilletCooking.takes accepts the held item. It then reuses the shift-click path with the
        // selected hotbar slot.
        if (player != null && view.openedByUse() && player.inventoryMenu.getCarried().isEmpty()
                && view.level().getBlockEntity(view.pos()) instanceof SkilletBlockEntity skillet
                && SkilletCooking.takes(skillet, player.getMainHandItem()))
            onInventoryShiftClick(view, player.getInventory().selected, player.getMainHandItem());
    }

    @Override
    public void onClose(StationView view) {
        book.shut(view);
        // Drops any press in progress, so a later MOVE or END stroke cannot toss from it.
        pressedAt = Float.NaN;
    }

    @Override
    public void onStateChanged(StationView view, StationState.Changes changes) {
        // The new server state now rules, so the locally predicted side is dropped before
        // redrawing.
        tossedUp = Float.NaN;
        refresh(view);
    }

    @Override
    public void tick(StationView view) {
        // Called every tick; refresh returns early when nothing visible has changed.
        refresh(view);
        // Lift ghosts hide once they have stopped moving, but not while a ghost still waits to leave.
        if (clock > liftsUntil) for (int i = 0; i < PIECES; i++)
            view.node("lift_" + i).filter(node -> node.isVisible() && !node.isMoving()).ifPresent(node -> node.setVisible(false));
    }

    // ------------------------------------------------------------ piles

    /** Makes the shown piles match the pan's stack and how far it has cooked. */
    private void refresh(StationView view) {
        StationState state = view.state();
        ItemStack inPan = state.getItem(SkilletStation.PAN_SLOT);
        // The count is clamped to 1..16. The first four become top pieces and the next four under
        // pieces: 7 gives 4 and 3, and 20 gives 4 and 4.
        int batch = inPan.isEmpty() ? 0 : Math.max(1, Math.min(inPan.getCount(), 16));
        int pieces = Math.min(batch, PIECES), unders = Math.min(Math.max(0, batch - PIECES), PIECES);
        // A held look wins. Otherwise a pending toss prediction is used, and failing that the
        // server's "up".
        float up = clock < lookHeldUntil ? shownUp : Float.isNaN(tossedUp) ? state.data().getFloat("up") : tossedUp;
        // Also counts as the same food when the pan now holds the cooked result of what was shown,
        // so finishing does not make pieces land again.
        boolean sameFood = ItemStack.isSameItemSameComponents(inPan, shown)
                || (!shown.isEmpty() && !inPan.isEmpty() && ItemStack.isSameItemSameComponents(cooked(view, shown), inPan));
        // look() splits progress into twelve buckets, so small cooking progress does not redraw on
        // every tick.
        if (sameFood && pieces == shownPieces && unders == shownUnders && look(up) == look(shownUp)) return;
        // Pieces already shown of the same food stay put. For new food every piece counts as added
        // and lands.
        int before = sameFood ? shownPieces : 0;
        shown = inPan.copy();
        shownPieces = pieces;
        shownUnders = unders;
        shownUp = up;
        float[][] places = new float[pieces][];
        for (int i = 0; i < pieces; i++) places[i] = place(i, pieces);
        // The oil is laid under the new places before the pieces are drawn.
        if (pieces > 0) oil.lay(places, size(pieces));
        for (int i = 0; i < PIECES; i++) {
            final int index = i;
            view.node("piece_" + i).ifPresent(node -> drawPiece(view, node, index, index < pieces, false));
            view.node("under_" + i).ifPresent(node -> drawPiece(view, node, index, index < unders, true));
        }
        // Only pieces from before up to pieces are animated. Removals simply hide nodes through
        // drawPiece.
        if (!quiet) {
            boolean hot = state.data().getBoolean("heated");
            // Several pieces added at once fly in from the player's side.
            boolean together = pieces - before > 1;
            for (int i = before; i < pieces; i++) {
                final int index = i;
                // The first added piece lands at once; the following ones land 0.14 seconds apart,
                // for example at 0, 0.14 and 0.28.
                float delay = (i - before) * PIECE_STAGGER;
                final Vector3f from = together
                        ? FromPlayer.offset(view, LAND_FROM, i - before, pieces - before)
                        : null;
                Runnable lands = () -> {
                    waitingIn[index] = false;
                    waitingIn[PIECES + index] = false;
                    if (index >= shownPieces) return; // the pile shrank again before this piece landed
                    // Food with a cracked look goes in through a crack animation when the scene
                    // has its nodes. The crack then owns the top piece and only the under piece
                    // lands normally.
                    if (KitchenLooks.isCracked(shown) && cracks(view, index, from, hot)) {
                        view.node("under_" + index).filter(node -> index < shownUnders).ifPresent(node -> {
                            node.setVisible(true);
                            land(node, index, true, from);
                        });
                        return;
                    }
                    view.node("piece_" + index).ifPresent(node -> { node.setVisible(true); land(node, index, false, from); });
                    view.node("under_" + index).filter(node -> index < shownUnders).ifPresent(node -> {
                        node.setVisible(true);
                        land(node, index, true, from);
                    });
                    // The splash waits until the piece has touched down, which is longer for
                    // pieces coming from the player.
                    if (hot) after(from == null ? LAND_TIME : PLAYER_LAND_TIME, () -> hitsTheFat(view));
                };
                // With no delay the landing runs at once, inside this refresh.
                if (delay > 0F) {
                    // Not in the pan yet: kept hidden until its turn to land.
                    waitingIn[index] = true;
                    waitingIn[PIECES + index] = true;
                    view.node("piece_" + i).ifPresent(node -> node.setVisible(false));
                    view.node("under_" + i).ifPresent(node -> node.setVisible(false));
                    after(delay, lands);
                } else lands.run();
            }
        }
        quiet = false;
    }

    /**
     * Example: up 0.5 gives bucket 6. Anything at or above 1 shares bucket 100, and a negative
     * value gives -1.
     */
    private static int look(float up) {
        return up < 0F ? -1 : up >= 1F ? 100 : Mth.floor(up * 12F);
    }

    /**
     * Draws one node from the shown stack. It sizes the piece by pile count and uses a voxel shape
     * when an icon exists, or the item model otherwise. It tints toward seared and moves the node
     * to its place unless its own motion is running.
     */
    private void drawPiece(StationView view, NodeView node, int index, boolean visible, boolean under) {
        // Pieces still on their way in stay hidden.
        node.setVisible(visible && !waitingIn[under ? PIECES + index : index]);
        if (!visible) return;
        // From a fully cooked visible side onward the cooked result is drawn; before that, the
        // opened look of the raw stack.
        ItemStack look = shownUp >= 1F ? cooked(view, shown) : KitchenLooks.opened(shown);
        float size = size(shownPieces);
        Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(look);
        if (icon.isPresent()) {
            // The visual and the shape are exclusive: each branch clears the other one.
            node.setVisual(null);
            node.setShape(ItemVoxels.build(icon.get(), size, java.util.List.of(), 0F), icon.get().sprite());
        } else {
            node.setShape(null, null);
            node.setVisual(Visual.ofItem(look.getItem()).withAnchor(new Vector3f(8F, 8F, 8F)));
        }
        // Tinted toward seared as the food fries.
        node.setTint(KitchenLooks.fryingTint(shown, cooked(view, shown), shownUp, SEARED, SEAR));
        // Landing pieces, and pieces still moving during a toss, keep their own motion.
        if (landing(index, under) || tossing() && node.isMoving()) return;
        // On the quiet first refresh, pieces snap into place. Later they glide over GLIDE seconds,
        // so a pile that changes size rearranges smoothly.
        float[] at = place(index, shownPieces);
        node.moveTo(at[0], height(under, look), at[1], visible && quiet ? 0F : GLIDE);
        node.rotateTo(0F, yaw(index, under), 0F, 0F);
    }

    /**
     * The toss window lasts 0.75 seconds after tossedAt. Glints, swelling and repositioning of
     * moving nodes hold off during it.
     */
    private boolean tossing() {
        return clock - tossedAt < 0.75F;
    }

    /**
     * Top pieces rise by PILE when under pieces exist. Item-model fallbacks sit 4 higher than
     * voxel shapes.
     */
    private float height(boolean under, ItemStack look) {
        float lift = !under && shownUnders > 0 ? PILE : 0F;
        return lift + (ItemVoxels.icon(look).isPresent() ? 0F : 4F);
    }

    /**
     * Falls back to the raw stack itself when there is no recipe or its result is empty.
     */
    private static ItemStack cooked(StationView view, ItemStack raw) {
        return SkilletCooking.recipe(view.level(), raw)
                .map(recipe -> recipe.getResultItem(view.level().registryAccess()))
                .filter(result -> !result.isEmpty())
                .orElse(raw);
    }

    /**
     * One piece is 9 wide, two are 7.5, and three or more are 6.5.
     */
    private static float size(int pieces) {
        return pieces <= 1 ? 9F : pieces == 2 ? 7.5F : 6.5F;
    }

    /**
     * Returns an (x, z) offset from the pan centre. The index is clamped into range, so count 0
     * gives index 0 and falls to the four-piece layout, and counts above four also use that
     * layout.
     */
    private static float[] place(int index, int count) {
        index = Math.max(0, Math.min(index, Math.min(count, PIECES) - 1));
        return switch (count) {
            case 1 -> new float[] { 0F, 0F };
            case 2 -> index == 0 ? new float[] { 2.6F, 0.4F } : new float[] { -2.6F, -0.4F };
            case 3 -> (new float[][] { { 2.8F, 2.2F }, { -2.8F, 2.0F }, { 0.2F, -2.8F } })[index];
            default -> (new float[][] { { 2.9F, 2.9F }, { -2.9F, 2.7F }, { 2.7F, -2.9F }, { -2.8F, -2.8F } })[index];
        };
    }

    /**
     * A fixed scatter of angles per index: index * 7919 % 41 lies in 0..40, so the yaw lies in
     * -24..24, plus 35 for under pieces. Index 1 gives (6 - 20) * 1.2 = -16.8.
     */
    private static float yaw(int index, boolean under) {
        return (index * 7919 % 41 - 20) * 1.2F + (under ? 35F : 0F);
    }

    // ------------------------------------------------------------ eggs

    /** Blends two packed RGB colours; the result is always opaque. */
    private static int mix(int from, int to, float amount) {
        // Alpha is forced to full and the three low channels are blended one by one. Mixing
        // 0xFF000000 and 0xFFFFFFFF at 0.5 rounds 127.5 to 128 in each channel, giving 0xFF808080.
        int colour = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 0xFF, b = to >> shift & 0xFF;
            colour |= Math.round(a + (b - a) * amount) << shift;
        }
        return colour;
    }

    /** Cracks an egg into the pan with the hand and spill nodes; false when the scene lacks them. */
    private boolean cracks(StationView view, int index, Vector3f fromPlayer, boolean hot) {
        // All three nodes are needed; if any is missing the caller falls back to a normal landing.
        Optional<NodeView> hand = view.node("hand_" + index), spill = view.node("spill_" + index),
                piece = view.node("piece_" + index);
        if (hand.isEmpty() || spill.isEmpty() || piece.isEmpty()) return false;
        // The count is kept at least 1 so place gets a valid layout.
        float[] at = place(index, Math.max(1, shownPieces));
        float height = 7.05F;
        // The egg starts from the player's direction when pieces arrive together. Otherwise it
        // starts at the cursor when focused, or 2 above the spot.
        Vector3f from = fromPlayer != null
                ? new Vector3f(8F + at[0] + fromPlayer.x, height, 8F + at[1] + fromPlayer.z)
                : view.isFocused() ? view.cursorOn(height).orElse(new Vector3f(8F + at[0], height + 2F, 8F + at[1]))
                        : new Vector3f(8F + at[0], height + 2F, 8F + at[1]);
        // Point on the pan's side where the egg is cracked, with z pulled halfway toward the
        // centre.
        Vector3f rim = new Vector3f(8F + RIM_OUT, RIM_TOP, 8F + at[1] * 0.5F);
        final int k = index;
        waitingIn[k] = true; // the piece stays hidden until the cracked egg has landed
        piece.get().setVisible(false);
        // A crack still running on this index is stopped before a new one takes its nodes.
        if (cracking[k] != null) cracking[k].stop();
        cracking[k] = new KitchenMotions.Crack(hand.get(), spill.get(), shown, from, rim,
                new Vector3f(8F + at[0], 0F, 8F + at[1]),
                () -> FLOOR + height(false, shown), null,
                EGG_SIZE, size(shownPieces), false, 180F)
                .insideTurn(yaw(index, false))
                .onLanded(() -> {
                    // When the egg lands, the piece is snapped to its current place, because the
                    // pile may have changed size while it fell.
                    waitingIn[k] = false;
                    if (k < shownPieces) {
                        float[] now = place(k, shownPieces);
                        piece.get().moveTo(now[0], height(false, shown), now[1], 0F);
                        piece.get().rotateTo(0F, yaw(k, false), 0F, 0F);
                        piece.get().setVisible(true);
                    }
                    if (hot) hitsTheFat(view);
                });
        return true;
    }

    // ------------------------------------------------------------ motion

    private void land(NodeView node, int index, boolean under, Vector3f from) {
        // Records a start point LAND_FROM above the rest height, shifted toward the player when
        // from is given. landings() then moves the node toward its place each frame.
        float[] at = place(index, shownPieces);
        float y = height(under, shown);
        int k = under ? PIECES + index : index;
        landAge[k] = 0F;
        landX[k] = at[0] + (from == null ? 0F : from.x);
        landY[k] = y + LAND_FROM;
        landZ[k] = at[1] + (from == null ? 0F : from.z);
        landTime[k] = from == null ? LAND_TIME : PLAYER_LAND_TIME;
        // Pieces coming from the player take a longer path and arc higher.
        landHop[k] = from == null ? 0.8F : 2F;
        node.moveTo(landX[k], landY[k], landZ[k], 0F);
    }

    /**
     * Each active slot eases sideways with t * (2 - t) and falls linearly, plus a sine hop. At t =
     * 0.5 the piece is 75% of the way across, with the full hop added on top.
     */
    private void landings(StationView view, float dt) {
        for (int k = 0; k < landAge.length; k++) {
            if (Float.isNaN(landAge[k])) continue;
            int index = k % PIECES;
            boolean under = k >= PIECES;
            landAge[k] += dt;
            float t = Math.min(1F, landAge[k] / landTime[k]);
            // The target is recomputed each frame, so a landing follows the pile if it changes
            // size mid-flight.
            float[] at = place(index, Math.max(1, shownPieces));
            float y = height(under, shown);
            float eased = t * (2F - t);
            float x = Mth.lerp(eased, landX[k], at[0]);
            float z = Mth.lerp(eased, landZ[k], at[1]);
            float height = Mth.lerp(t, landY[k], y) + landHop[k] * Mth.sin(t * Mth.PI);
            final int which = k;
            view.node((under ? "under_" : "piece_") + index).ifPresent(node -> node.moveTo(x, height, z, 0F));
            // Clearing the slot when the landing ends lets drawPiece position the node again.
            if (t >= 1F) landAge[which] = Float.NaN;
        }
    }

    private boolean landing(int index, boolean under) {
        return !Float.isNaN(landAge[under ? PIECES + index : index]);
    }

    // ------------------------------------------------------------ frame work

    @Override
    public void frame(StationView view, float dt) {
        // All scheduled times and animation windows are measured on this clock.
        clock += dt;
        for (int i = 0; i < PIECES; i++)
            if (cracking[i] != null && !cracking[i].frame(view, dt)) cracking[i] = null;
        if (!steps.isEmpty()) {
            // Due steps are collected and removed before any of them run. A step may call after(),
            // which adds to steps, and this ordering keeps that from disturbing the list being
            // walked.
            List<Step> due = steps.stream().filter(step -> step.at <= clock).toList();
            steps.removeAll(due);
            due.forEach(step -> step.run.run());
        }

        // While the block itself is hidden, the scene shows its own copy of the pan.
        boolean copy = view.isBlockHidden();
        // The copy is toggled only on a change, not every frame.
        if (copy != inUse) {
            inUse = copy;
            showCopy(view, copy);
        }

        landings(view, dt);

        frying(view, dt);
        readyGlow(view, dt);
        book.frame(view, dt);
    }

    /** Shows or hides the pan copy; the stand only when the block sits on one. */
    private void showCopy(StationView view, boolean shown) {
        BlockState state = view.level().getBlockState(view.pos());
        // The stand shows only when the block state has the support property and it is true.
        boolean stand = state.hasProperty(SkilletBlock.SUPPORT) && state.getValue(SkilletBlock.SUPPORT);
        view.node("pan_body").ifPresent(node -> node.setVisible(shown));
        view.node("handle").ifPresent(node -> node.setVisible(shown));
        view.node("stand").ifPresent(node -> node.setVisible(shown && stand));
    }

    private void frying(StationView view, float dt) {
        CompoundTag data = view.state().data();
        boolean hot = data.getBoolean("heated");
        boolean food = !shown.isEmpty();
        // Food counts as airborne for 0.51 seconds after a toss; seething, sizzling and the
        // waiting cue pause meanwhile.
        boolean inAir = clock - tossedAt < 0.51F;

        // The oil animates only in a hot pan with food in it.
        oil.frame(dt, hot && food);

        if (!hot) {
            sizzle = 0F;
            calm(view);
            return;
        }
        // A hot pan shimmers even when empty, and twice as often. At 60 frames a second with food,
        // 1.2 per second adds 0.02 a frame, which is one heat particle about every 50 frames.
        shimmer += dt * (food ? SHIMMER_RATE : SHIMMER_EMPTY_RATE);
        while (shimmer >= 1F) {
            shimmer -= 1F;
            view.spawnParticles(HandsOnDelightClient.HEAT,
                    new Vector3f(8F + randomly(4.5F), 3.55F + random.nextFloat() * 2F, 8F + randomly(4.5F)),
                    new Vector3f(0F, 3F, 0F), 0.3F, 1, 0);
        }
        if (!food) {
            sizzle = 0F;
            calm(view);
            return;
        }

        boolean done = isShownDone(view);
        // Fuller pans spit more and finished food less; nothing seethes while the food is in the air.
        float fullness = (0.5F + 0.5F * Math.min(1F, shownPieces / (float) PIECES)) * (done ? 0.3F : 1F);
        if (!inAir) {
            seethe += dt * SEETHE_RATE * fullness;
            while (seethe >= 1F) {
                seethe -= 1F;
                view.spawnParticles(HandsOnDelightClient.OIL_POP, roundFood(), new Vector3f(0F, 0.6F, 0F), 0.1F, 1, 0);
            }
        }
        // Finished food still seethes, but it does not spit, sizzle or wait to be turned.
        if (done) {
            sizzle = 0F;
            calm(view);
            return;
        }
        spit += dt * SPIT_RATE * fullness;
        while (spit >= 1F) {
            spit -= 1F;
            float angle = random.nextFloat() * Mth.TWO_PI, out = 2.5F + random.nextFloat() * 3.5F;
            view.spawnParticles(HandsOnDelightClient.FAT, roundFood(),
                    new Vector3f(Mth.cos(angle) * out, 7F + random.nextFloat() * 6F, Mth.sin(angle) * out), 0.1F, 1, 0);
        }
        // Fried through on the down side while cooked by hand: it waits to be turned.
        boolean waits = data.getBoolean("by_hand") && data.getFloat("down") >= 1F
                && data.getFloat("up") < 1F && Float.isNaN(tossedUp);
        // Announced once, on the frame the waiting starts.
        if (waits && !wasWaiting && !inAir) wantsTurning(view);
        wasWaiting = waits;
        outlineHandle(view, waits && !inAir);
        // While the food cooks normally, the repeating sizzle and the steam play, and the method
        // returns before the waiting smoke.
        if (!waits) {
            sizzle = 0F;
            // A repeating sizzle that gets louder and higher as the down side cooks.
            float down = Mth.clamp(data.getFloat("down"), 0F, 1F);
            fryVoice -= dt;
            if (fryVoice <= 0F && !inAir) {
                // As the down side goes from 0 to 1, the interval shortens from 1 to 0.7 seconds,
                // the volume rises from 0.12 to 0.4 and the pitch from 0.85 to 1.15 plus a little
                // jitter.
                fryVoice = FRY_VOICE * (1F - 0.3F * down);
                view.playSound(FarmersDelightContent.SKILLET_SIZZLE, "pan", 0.12F + 0.28F * down, 0.85F + 0.3F * down + random.nextFloat() * 0.05F);
            }
            // Steam rising off the food.
            vapour += dt * VAPOUR_RATE * fullness;
            while (vapour >= 1F) {
                vapour -= 1F;
                view.spawnParticles(DiegesisParticles.STEAM, onFood(),
                        new Vector3f(randomly(0.4F), 2.2F, randomly(0.4F)), 0.4F, 1, 0x40FFFFFF);
            }
            return;
        }
        // While the food waits to be turned, it smokes, sizzles every 1.3 seconds and pops at
        // random intervals between 1.12 and 1.68 seconds.
        smoke += dt * SMOKE_RATE * fullness;
        while (smoke >= 1F) {
            smoke -= 1F;
            view.spawnParticles(HandsOnDelightClient.PAN_SMOKE, roundFood(),
                    new Vector3f(randomly(0.5F), 4F, randomly(0.5F)), 0.3F, 1, 0);
        }
        sizzle -= dt;
        if (sizzle <= 0F) {
            sizzle = WAITING_SIZZLE;
            view.playSound(FarmersDelightContent.SKILLET_SIZZLE, "pan", 0.3F, 1.15F + random.nextFloat() * 0.1F);
        }
        waitingPop -= dt;
        if (waitingPop <= 0F) {
            waitingPop = WAITING_POP * (0.8F + 0.4F * random.nextFloat());
            view.playSound(SoundEvents.LAVA_POP, "pan", 0.18F, 1.4F + random.nextFloat() * 0.3F);
        }
    }

    /** Food ready to be turned: the pan pops, fat flies and each resting piece hops, one after another. */
    private void wantsTurning(StationView view) {
        // Resets the pop timer so the regular pops do not land on top of this burst.
        waitingPop = WAITING_POP;
        view.playSound(SoundEvents.LAVA_POP, "pan", 0.4F, 1.3F);
        // A second, higher pop right after.
        after(0.09F, () -> view.playSound(SoundEvents.LAVA_POP, "pan", 0.35F, 1.55F));
        for (int i = 0; i < 8; i++) {
            float angle = random.nextFloat() * Mth.TWO_PI, out = 3F + random.nextFloat() * 3F;
            view.spawnParticles(HandsOnDelightClient.FAT, roundFood(),
                    new Vector3f(Mth.cos(angle) * out, 8F + random.nextFloat() * 5F, Mth.sin(angle) * out), 0.1F, 1, 0);
        }
        // Each resting piece hops in place, 0.04 seconds after the previous index. Landing or
        // moving nodes are skipped, as are under indices that hold no under piece.
        for (int i = 0; i < shownPieces; i++) {
            float[] at = place(i, shownPieces);
            for (boolean under : new boolean[] { false, true }) {
                if (landing(i, under) || under && i >= shownUnders) continue;
                float y = height(under, shown);
                final int index = i;
                view.node((under ? "under_" : "piece_") + i).filter(node -> !node.isMoving())
                        .ifPresent(node -> after(index * 0.04F, () -> node.hopTo(at[0], y, at[1], POP_HOP, POP_TIME)));
            }
        }
    }

    /** Cached per shown stack, so it is looked up only when the pile changes. */
    private boolean isShownDone(StationView view) {
        // Because refresh always stores a fresh copy in shown, every redraw of the pile repeats
        // the lookup once.
        if (doneFor != shown) {
            doneFor = shown;
            shownDone = SkilletCooking.isDone(view.level(), shown);
        }
        return shownDone;
    }

    /**
     * A finished pile pulses gently, glints on each beat counted from when it became done, and gives off wisps of steam.
     */
    private void readyGlow(StationView view, float dt) {
        // Leaving the done state resets the scale to 1 once, then stays idle.
        if (shown.isEmpty() || shownPieces == 0 || !isShownDone(view)) {
            if (!Float.isNaN(readySince)) {
                readySince = Float.NaN;
                swell(view, 1F);
            }
            return;
        }
        if (Float.isNaN(readySince)) readySince = clock;
        // beat counts READY_BEAT periods since becoming done. The swell peaks at half beats (0.5,
        // 1.5, …), and a glint burst fires when a frame crosses one, such as 0.65 seconds in.
        float before = (clock - dt - readySince) / READY_BEAT, beat = (clock - readySince) / READY_BEAT;
        swell(view, 1F + READY_SWELL * (0.5F - 0.5F * Mth.cos(beat * Mth.TWO_PI)));
        // No glints while the pile is being tossed.
        if (Mth.floor(beat - 0.5F) > Mth.floor(before - 0.5F) && !tossing()) {
            for (int i = 0; i < READY_GLINTS; i++)
                view.spawnParticles(DiegesisParticles.GLINT, onFood(), new Vector3f(0F, 0.8F, 0F), 0.4F, 1, 0xFFFFE9A0);
        }
        // Wisps keep rising for as long as the pile stays done.
        wisp += dt * WISP_RATE;
        while (wisp >= 1F) {
            wisp -= 1F;
            view.spawnParticles(DiegesisParticles.STEAM, onFood(),
                    new Vector3f(randomly(0.2F), 1.4F, randomly(0.2F)), 0.3F, 1, 0x30FFFFFF);
        }
    }

    /** Scales the resting pieces; landing, waiting or tossed ones stay at normal size. */
    private void swell(StationView view, float factor) {
        for (int i = 0; i < PIECES; i++)
            for (boolean under : new boolean[] { false, true }) {
                // Only pieces at rest scale. Outside the done state swell is only called with 1,
                // so every node returns to normal size.
                boolean lying = !landing(i, under) && !waitingIn[under ? PIECES + i : i] && !tossing();
                view.node((under ? "under_" : "piece_") + i).ifPresent(node -> node.scaleTo(lying ? factor : 1F, 0F));
            }
    }

    /** Clears the waiting state and the handle outline. */
    private void calm(StationView view) {
        wasWaiting = false;
        outlineHandle(view, false);
    }

    /** Outlines the handle when hovered, or when the food waits to be turned and the view is focused. */
    private void outlineHandle(StationView view, boolean waits) {
        // Hovering always outlines the handle. The waiting cue outlines it only while the view is
        // focused.
        view.node("handle").ifPresent(handle -> handle.setOutlined(handle.isHovered() || waits && view.isFocused()));
    }

    /** Food hitting the hot oil. */
    private void hitsTheFat(StationView view) {
        // Pieces may have been cleared by the time a delayed splash runs.
        if (shown.isEmpty()) return;
        for (int i = 0; i < 12; i++)
            view.spawnParticles(HandsOnDelightClient.OIL_POP, roundFood(), new Vector3f(0F, 0.6F, 0F), 0.1F, 1, 0);
        for (int i = 0; i < 6; i++) {
            float angle = random.nextFloat() * Mth.TWO_PI, out = 3F + random.nextFloat() * 3F;
            view.spawnParticles(HandsOnDelightClient.FAT, roundFood(),
                    new Vector3f(Mth.cos(angle) * out, 8F + random.nextFloat() * 5F, Mth.sin(angle) * out), 0.1F, 1, 0);
        }
        view.spawnParticles(DiegesisParticles.STEAM, onFood(), new Vector3f(0F, 3F, 0F), 1.5F, 3, 0x50FFFFFF);
    }

    /** A random point around the edge of one of the pieces. */
    private Vector3f roundFood() {
        // The radius is 0.85 to 1.15 times half the piece size, so particles ring the edge of one
        // randomly chosen piece.
        int count = Math.max(1, shownPieces);
        float[] at = place(random.nextInt(count), count);
        float angle = random.nextFloat() * Mth.TWO_PI, reach = size(shownPieces) * 0.5F * (0.85F + 0.3F * random.nextFloat());
        // Just above the pan floor.
        return new Vector3f(8F + at[0] + Mth.cos(angle) * reach, 1.1999999F, 8F + at[1] + Mth.sin(angle) * reach);
    }

    /** A random point on top of one of the pieces. */
    private Vector3f onFood() {
        float[] at = place(random.nextInt(Math.max(1, shownPieces)), Math.max(1, shownPieces));
        float spread = size(shownPieces) * 0.35F;
        return new Vector3f(8F + at[0] + randomly(spread), 1.6F, 8F + at[1] + randomly(spread));
    }

    private float randomly(float most) {
        return (random.nextFloat() * 2F - 1F) * most;
    }

    // ------------------------------------------------------------ input

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        // Handle strokes go to stroked, clicks on the open book to the book, and clicks on the
        // food either take it or toss it.
        if (event instanceof SceneEvent.Stroke stroke && "handle".equals(stroke.node())) stroked(view, stroke);
        else if (event instanceof SceneEvent.Click click && "book_open".equals(click.node())) book.click(view, click.button());
        // Clicking the food tosses it; a right-click, or finished food, takes it out.
        else if (event instanceof SceneEvent.Click foodClick && "food".equals(foodClick.node()) && !shown.isEmpty()) {
            // Button 1 is the right button. This check looks up done-ness directly rather than
            // through the cached value.
            if (foodClick.button() == 1 || SkilletCooking.isDone(view.level(), shown)) view.sendAction("take", new CompoundTag());
            else toss(view, 0.4F);
        }
    }

    /** A quick press on the handle tosses gently; flicking it upward tosses harder the faster it moves. */
    private void stroked(StationView view, SceneEvent.Stroke stroke) {
        float y = stroke.point().y();
        switch (stroke.phase()) {
            case START -> {
                pressedAt = clock;
                lastY = y;
                lastMove = clock;
                tossedThisPress = false;
                // Pressing dips the pan slightly.
                view.node("pan").ifPresent(pan -> pan.moveTo(0F, 0.5F, 0.3F, 0.08F));
            }
            case MOVE -> {
                // Speed is the upward change in stroke y over the time since the last counted
                // move. Only the first toss per press counts.
                float dt = clock - lastMove;
                if (dt > 0F && !tossedThisPress && !Float.isNaN(pressedAt)) {
                    float speed = (y - lastY) / dt;
                    // Strength scales linearly between FLICK and HARDEST: a speed of 70 gives (70
                    // - 30) / 80 = 0.5.
                    if (speed > FLICK)
                        tossedThisPress = toss(view, Mth.clamp((speed - FLICK) / (HARDEST - FLICK), 0F, 1F));
                }
                // Position and time update only when the clock has moved, so several moves in one
                // frame count as one interval.
                if (dt > 0F) {
                    lastY = y;
                    lastMove = clock;
                }
            }
            case END -> {
                // A short tap with no flick tosses at 0.4. A press without a toss just lets
                // the pan return; after a toss, the toss animation settles the pan itself.
                if (!tossedThisPress && !Float.isNaN(pressedAt) && clock - pressedAt < CLICK) tossedThisPress = toss(view, 0.4F);
                if (!tossedThisPress) view.node("pan").ifPresent(pan -> pan.moveTo(0F, 0F, 0F, 0.12F));
                pressedAt = Float.NaN;
            }
            default -> { }
        }
    }

    private boolean toss(StationView view, float strength) {
        // Tosses are at least 0.42 seconds apart. The returned value tells stroked whether this
        // press has tossed.
        if (shown.isEmpty() || clock - tossedAt < 0.42F) return false;
        CompoundTag how = new CompoundTag();
        how.putFloat("strength", strength);
        view.sendAction("toss", how);
        // The toss is animated at once, without waiting for the server's effect.
        tossed(view, strength);
        return true;
    }

    /** Plays a toss: the pan jerks and settles, the pieces flip through the air and land back in the fat. */
    private void tossed(StationView view, float strength) {
        tossedAt = clock;
        // Tossing turns the food, so the side that was down becomes the visible one.
        float newUp = view.state().data().getFloat("down");
        view.node("pan").ifPresent(pan -> {
            pan.rotateTo(TILT * (0.7F + 0.3F * strength), 0F, 0F, JERK_TIME);
            pan.moveTo(0F, JERK_UP, JERK_BACK, JERK_TIME);
            after(JERK_TIME, () -> {
                pan.rotateTo(0F, 0F, 0F, SETTLE_TIME);
                pan.moveTo(0F, 0F, 0F, SETTLE_TIME);
            });
        });
        float flight = FLIGHT + FLIGHT_STRONG * strength;
        float height = HEIGHT + HEIGHT_STRONG * strength;
        tossedUp = newUp;
        // The old look is held until the pieces are halfway up. With strength 0.4 that is 0.042 +
        // 0.184 = 0.226 seconds.
        lookHeldUntil = clock + JERK_TIME * 0.6F + flight / 2F;
        for (int i = 0; i < PIECES; i++)
            for (boolean under : new boolean[] { false, true }) {
                final int index = i;
                // Only visible nodes fly, so hidden or waiting pieces stay out of the toss.
                Optional<NodeView> node = view.node((under ? "under_" : "piece_") + i).filter(NodeView::isVisible);
                if (node.isEmpty()) continue;
                // Example: under piece 1 starts 0.042 + 0.03 * 3 = 0.132 seconds after the jerk
                // begins.
                float delay = JERK_TIME * 0.6F + STAGGER * (i + (under ? 2 : 0));
                float rise = height * (0.85F + 0.3F * random.nextFloat()) * (under ? 0.8F : 1F);
                after(delay, () -> flip(view, node.get(), index, under, flight, rise, newUp));
            }
        view.playSound(SoundEvents.LANTERN_STEP, "pan", 0.35F, 0.8F + 0.2F * strength);
        // Timed for when the first top piece touches down.
        after(JERK_TIME * 0.6F + flight, () -> {
            // Landing back in the pan.
            view.playSound(FarmersDelightContent.SKILLET_ADD_FOOD, "pan", 0.55F, 0.95F + random.nextFloat() * 0.15F);
            for (int i = 0; i < 10; i++) {
                float angle = random.nextFloat() * Mth.TWO_PI, out = 4F + random.nextFloat() * 4F;
                view.spawnParticles(HandsOnDelightClient.FAT, roundFood(),
                        new Vector3f(Mth.cos(angle) * out, 8F + random.nextFloat() * 6F, Mth.sin(angle) * out), 0.1F, 1, 0);
            }
            for (int i = 0; i < 8; i++)
                view.spawnParticles(HandsOnDelightClient.OIL_POP, roundFood(), new Vector3f(0F, 0.6F, 0F), 0.1F, 1, 0);
        });
    }

    /**
     * Hops the node back onto its place while pitching it to 90 degrees. At the halfway point it
     * jumps to -90 and turns back to 0, which reads as one full turn. The first top piece also
     * triggers the redraw that shows the turned side.
     */
    private void flip(StationView view, NodeView node, int index, boolean under, float flight, float rise, float newUp) {
        float[] at = place(index, shownPieces);
        float y = height(under, shown), yaw = yaw(index, under);
        float spin = randomly(25F);
        node.hopTo(at[0], y, at[1], rise, flight);
        node.rotateTo(90F, yaw + spin * 0.5F, 0F, flight / 2F);
        after(flight / 2F, () -> {
            if (!under && index == 0) {
                // A hold time of zero lets refresh switch to tossedUp immediately.
                lookHeldUntil = 0F; // halfway through the flip, show the turned side
                refresh(view);
            }
            node.rotateTo(-90F, yaw + spin * 0.5F, 0F, 0F);
            node.rotateTo(0F, yaw, 0F, flight / 2F);
        });
    }

    // ------------------------------------------------------------ schedule

    private void after(float seconds, Runnable run) {
        // Steps store the absolute clock time at which they fall due.
        steps.add(new Step(clock + seconds, run));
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
        // Scrolling is only used by the open book.
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        // Anywhere else places the carried stack; a right-click places just one.
        CompoundTag how = new CompoundTag();
        // A right-click asks for a single item.
        how.putBoolean("one", button == 1);
        view.sendAction("place", how);
        return true;
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        // Shift-clicking cookable food puts it in the pan.
        if (stack.isEmpty() || SkilletCooking.recipe(view.level(), stack).isEmpty()) return false;
        CompoundTag how = new CompoundTag();
        // Also used from onOpen with the selected hotbar slot, to move the held food into the pan.
        how.putInt("from", slot);
        view.sendAction("place", how);
        return true;
    }

    @Override
    public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
        if (SkilletStation.EFFECT_TOSSED.equals(effect)) {
            // A toss you made yourself already has its arc running.
            if (!view.isFocused() || clock - tossedAt > 0.6F)
                tossed(view, data.getFloat("strength"));
        } else if (SkilletStation.EFFECT_UNTOSSED.equals(effect)) {
            // The toss was undone, so the prediction is dropped and the pile is redrawn from the
            // server's state right away.
            tossedUp = Float.NaN;
            lookHeldUntil = 0F;
            refresh(view);
        } else if (SkilletStation.EFFECT_PLACED.equals(effect)) {
            // Sizzles only in a hot pan.
            if (view.state().data().getBoolean("heated"))
                view.playSound(FarmersDelightContent.SKILLET_ADD_FOOD, "pan", 0.8F, 1F);
            view.playSound(SoundEvents.LANTERN_PLACE, "pan", 0.5F, 1F);
        } else if (SkilletStation.EFFECT_REFUSED.equals(effect)) {
            ItemStack refused = ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack"));
            // The refused stack drops into the pan, then bounces away, and is hidden after 0.31
            // seconds, when the hop ends.
            ghost(view, refused, 0).ifPresent(ghost -> {
                ghost.moveTo(0F, 6F, 0F, 0F);
                ghost.moveTo(0F, 1.5F, 0F, 0.09F);
                after(0.09F, () -> ghost.hopTo(0F, 6F, 6F, 1.2F, 0.22F));
                after(0.31F, () -> ghost.setVisible(false));
            });
            view.playSound(SoundEvents.LANTERN_HIT, "pan", 0.4F, 1.3F);
        } else if (SkilletStation.EFFECT_TAKEN.equals(effect)) {
            // Taken food shrinks away in place.
            leaves(view, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")), true);
            view.playSound(SoundEvents.ITEM_PICKUP, "pan", 0.3F, 1.5F);
        } else if (SkilletStation.EFFECT_FRIED.equals(effect)) {
            // Food finished in the pan gets the ready effects. Otherwise the stack leaves,
            // shrinking away when it goes on to cook and flying off when it does not.
            if (data.getBoolean("in_pan")) ready(view);
            else
                leaves(view, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")),
                        data.getBoolean("to_cook"));
            view.playSound(SoundEvents.ITEM_PICKUP, "pan", 0.35F, 1.3F);
        }
    }

    /** Food finished in the pan: a puff of steam, glints and a crackle shortly after. */
    private void ready(StationView view) {
        view.spawnParticles(DiegesisParticles.STEAM, onFood(), new Vector3f(0F, 3F, 0F), 2F, 4, 0x60FFFFFF);
        view.spawnParticles(DiegesisParticles.GLINT, onFood(), new Vector3f(0F, 2F, 0F), 2.5F, 4, 0xFFFFE9A0);
        view.playSound(FarmersDelightContent.SKILLET_ADD_FOOD, "pan", 0.4F, 0.75F);
        after(0.35F, () -> view.playSound(SoundEvents.CAMPFIRE_CRACKLE, "pan", 0.6F, 0.9F));
    }

    /**
     * Replaces each drawn piece with a lift ghost that animates away. The real pieces are hidden
     * and shown is emptied, so the next refresh that finds food treats it as new and lands all of
     * it.
     */
    private void leaves(StationView view, ItemStack stack, boolean toCook) {
        if (stack.isEmpty()) return;
        int pieces = shownPieces;
        float size = size(pieces);
        for (int i = 0; i < Math.max(1, pieces); i++) {
            float[] at = place(i, Math.max(1, pieces));
            float yaw = yaw(i, false);
            // Ghosts leave 0.04 seconds apart by index.
            float delay = i * 0.04F;
            liftsUntil = Math.max(liftsUntil, clock + delay);
            ghost(view, stack, i, size).ifPresent(ghost -> {
                ghost.moveTo(at[0], 0F, at[1], 0F);
                ghost.rotateTo(0F, yaw, 0F, 0F);
                after(delay, () -> {
                    // Going on to cook shrinks away in place; otherwise it flies off to the side.
                    if (toCook) {
                        ghost.hopTo(at[0], 2.5F, at[1], 1.5F, AWAY_TIME);
                        ghost.scaleTo(0F, AWAY_TIME);
                    } else ghost.hopTo(at[0] + AWAY_Z, 2F, at[1], 5F, AWAY_TIME);
                });
                // Hidden once its motion ends; tick() also hides any lift ghost that has stopped
                // moving.
                after(delay + AWAY_TIME, () -> ghost.setVisible(false));
            });
        }
        for (int i = 0; i < PIECES; i++) {
            view.node("piece_" + i).ifPresent(node -> node.setVisible(false));
            view.node("under_" + i).ifPresent(node -> node.setVisible(false));
        }
        shownPieces = 0;
        shownUnders = 0;
        shown = ItemStack.EMPTY;
    }

    private Optional<NodeView> ghost(StationView view, ItemStack stack, int index) {
        // A single-piece size, used for the refused-item ghost.
        return ghost(view, stack, index, size(1));
    }

    private Optional<NodeView> ghost(StationView view, ItemStack stack, int index, float size) {
        // Lift nodes are shared by index modulo PIECES, so a new ghost takes over any earlier
        // ghost on the same node.
        Optional<NodeView> node = view.node("lift_" + index % PIECES);
        node.ifPresent(it -> {
            Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(stack);
            if (icon.isPresent()) {
                it.setVisual(null);
                it.setShape(ItemVoxels.build(icon.get(), size, java.util.List.of(), 0F), icon.get().sprite());
            } else {
                it.setShape(null, null);
                it.setVisual(Visual.ofItem(stack.getItem()).withAnchor(new Vector3f(8F, 8F, 8F)));
            }
            // A reused lift node may keep the tint, rotation, scale and position of its last
            // ghost, so all of them are reset before it is shown.
            it.setTint(0xFFFFFFFF);
            it.rotateTo(0F, 0F, 0F, 0F);
            it.scaleTo(1F, 0F);
            it.moveTo(0F, 0F, 0F, 0F);
            it.setVisible(true);
        });
        return node;
    }

    /**
     * A queued action and the clock time at which frame() runs it.
     */
    private record Step(float at, Runnable run) { }
}
