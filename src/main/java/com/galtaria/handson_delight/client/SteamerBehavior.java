/*
 * Animates and drives the client side of a stacked steamer station. Each frame it runs any delayed
 * steps that are due, then places racks, lid, item places, water, steam, camera and a countdown
 * badge from the tower's current state. Racks and the lid move along timed paths held in per-rack
 * arrays: start point, target, progress from 0 to 1 and path kind. Item places redraw only when
 * the stack they should show differs from the cached `shown` and `previewing` grids. Clicks,
 * scrolls and item clicks become named actions sent with a CompoundTag, and effects from the
 * server come back through onEffect to start fly-in, take-away and refusal animations on a small
 * rotating pool of lift nodes, all timed against the shared `clock`.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.handson_delight.station.KitchenSteamer;
import com.galtaria.handson_delight.station.SteamerStation;
import com.galtaria.handson_delight.station.SteamerTower;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps all animation state in per-rack and per-place arrays sized RACKS by PLACES, so a tower
 * with more racks than RACKS only has its first RACKS racks drawn.
 */
public final class SteamerBehavior implements StationBehavior {

    /**
     * Fixed capacity of every per-rack array; loops over the tower stop at this bound as well as
     * at tower.racks().
     */
    private static final int RACKS = 18;
    /**
     * Places per rack, set 90 degrees apart around the rack centre by placeAt.
     */
    private static final int PLACES = 4;

    /**
     * Height of the bottom rack; rackY(rack) = POT_TOP + RACK_HEIGHT * rack, so rack 2 sits at 8 +
     * 8 = 16.
     */
    private static final float POT_TOP = 8f;
    private static final float RACK_HEIGHT = 4f;
    /**
     * Rack at which cameraLift is zero: open rack 3 lifts the camera by 4 * (3 - 1) = 8.
     */
    private static final int CAMERA_RACK = 1;
    private static final float ITEM_SIZE = 5f;
    /**
     * Offset of a place centre from the rack middle along both x and z before turning; also the
     * glint height above a rack and the numerator of the refusal shrink.
     */
    private static final float QUARTER = 2f;
    /**
     * X offset of the stack beside the tower; setOff recognises a rack on that stack by its x
     * lying within 0.01 of this value.
     */
    private static final float ASIDE = -16f;
    /**
     * Extra height of the side stack while the tower is capped.
     */
    private static final float ON_LID = 2f;
    private static final float ASIDE_FRONT = -3.5f;
    private static final float LIFT_UP = 3f;
    /**
     * How far toward the front, along -z, racks travel before crossing to or from the side stack
     * on the PATH_OUT and PATH_IN routes.
     */
    private static final float LANE = 15f;

    /**
     * Seconds per rack trip; rackGone grows by dt / RACK_TIME each frame.
     */
    private static final float RACK_TIME = 0.42f;
    /**
     * Fraction of a trip used by PATH_RISE (the first 55%) and by PATH_SETTLE (the last 55%), so a
     * rising rack and a settling rack overlap by 10% of the trip.
     */
    private static final float MAKE_ROOM = 0.55f;
    /**
     * Path kinds stored in rackPath and chosen by setOff; along() turns each into a position.
     */
    private static final byte PATH_DIRECT = 0;
    private static final byte PATH_OUT = 1;
    private static final byte PATH_IN = 2;
    private static final byte PATH_RISE = 3;
    private static final byte PATH_SETTLE = 4;

    private static final float LID_ASIDE = -16f;
    private static final float LID_UP = 4f;
    private static final float LID_TIME = 0.4f;

    /**
     * A flying item takes FLY_TIME to land, and each further item in one batch starts NEXT later.
     */
    private static final float FLY_TIME = 0.3f;
    private static final float NEXT = 0.12f;
    private static final float FLY_FROM = 7f;

    private static final float AWAY_TIME = 0.3f;
    private static final float LEAVING_TIME = 1.0f;
    private static final float RACK_DROP = 6f;
    private static final float RACK_DROP_TIME = 0.25f;
    private static final int LIFTS = 4;
    private static final int OPEN_WALLS = 4; // four vertical strips around each mouth
    /**
     * Tint for the translucent ghost of a carried item over an empty place.
     */
    private static final int PREVIEW_TINT = 0x80FFFFFF;

    /**
     * Steam particles per second; the fraction left over carries into the next frame through
     * `steam`.
     */
    private static final float STEAM_RATE = 2.2f;
    private static final int STEAM_COLOR = 0x50FFFFFF;
    private static final int GLINT_COLOR = 0xFFFFE9A0;
    private static final int SPLASH_COLOR = 0xC0B8D4E8;
    private static final int WATER_ALPHA = 150; // steamer water stays see through
    /**
     * Mixed half and half with the biome's water color in water().
     */
    private static final int WATER_IN_IRON = 0x1E1E24;

    /**
     * Badge nodes drawn on top of the scene and scaled each frame by the recipe book's appear
     * value.
     */
    private static final String[] BADGE_PARTS = {
            "badge", "dial_track", "dial", "flame", "flame_lit", "drop", "drop_lit", "preview" };
    private static final ResourceLocation BADGE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");
    private static final int PLATE_COLOR = 0x8C1E140C;
    private static final int DIAL_COLOR = 0xFFFFCB6B;    // steam gold
    private static final int TRACK_COLOR = 0x50FFF2DC;   // unfinished strip
    private static final int FLAME_COLOR = 0xFFFF9A3C;
    private static final int DROP_COLOR = 0xFF6FB4F0;
    /**
     * Badge layout in pixels: glyphs sit on row -15, and the progress bar runs 14 pixels from x -7
     * on row 10.
     */
    private static final int GLYPH_TOP = -15;
    private static final int BAR_LEFT = -7;
    private static final int BAR_TOP = 10;
    private static final int BAR_LENGTH = 14;
    /**
     * Five-row pixel pattern handed to YoukaiPotBehavior.glyph to build the drop icon.
     */
    private static final String[] DROP =
            {"..#..", ".###.", "#####", "#####", ".###."};
    /**
     * Anchor for item visuals on the badge preview and on ghost places.
     */
    private static final Vector3f ICON_MIDDLE = new Vector3f(8f, 8f, 8f);
    /**
     * Lowest heat used for the countdown, so a weak fire never gives a very long or endless time.
     */
    private static final float MIN_HEAT = 0.2f;

    private final RecipeBook book = new RecipeBook(new SteamerBook());
    private final UsableCache usable = new UsableCache();
    private final RandomSource random = RandomSource.create();

    // What each place shows, and the items flying in or leaving
    private final ItemStack[][] shown = new ItemStack[RACKS][PLACES];
    /**
     * Whether the cached stack in `shown` is a ghost preview rather than a real item.
     */
    private final boolean[][] previewing = new boolean[RACKS][PLACES];
    /**
     * A stack just taken from a place is held here with a deadline in leavingUntil, so there()
     * hides it until the server drops it from the tower.
     */
    private final ItemStack[][] leaving = new ItemStack[RACKS][PLACES];
    private final float[][] leavingUntil = new float[RACKS][PLACES];
    /**
     * Clock time until which a place belongs to its fly-in animation; places() leaves such a node
     * alone.
     */
    private final float[][] flyingUntil = new float[RACKS][PLACES];
    /**
     * Clock time each rack last dropped in; -10 keeps the drop animation from running at start.
     */
    private final float[] droppedAt = new float[RACKS];
    /**
     * Per-rack trip state: current offset from home, trip start, trip target, progress (1 means
     * arrived) and path kind.
     */
    private final Vector3f[] rackAt = new Vector3f[RACKS];
    private final Vector3f[] rackFrom = new Vector3f[RACKS];
    private final Vector3f[] rackTo = new Vector3f[RACKS];
    private final float[] rackGone = new float[RACKS];
    private final byte[] rackPath = new byte[RACKS];
    /**
     * Delayed actions queued by after() and run in frame() once `clock` passes their time.
     */
    private final List<Step> steps = new ArrayList<>();
    /**
     * Seconds since this behavior started receiving frames; the time base for every step and
     * animation deadline.
     */
    private float clock;
    /**
     * Clock time when the last queued fly-in lands; a new batch starts after it.
     */
    private float busyUntil;
    /**
     * Lid progress from 0 (on the tower) to 1 (fully aside).
     */
    private float lidOff;
    /**
     * NaN so the first comparison in turn() always differs and the pot gets turned.
     */
    private float shownTurn = Float.NaN;
    /**
     * True until the first frame finishes, so items already cooked when the scene opens do not set
     * off the done() sparkle.
     */
    private boolean quiet = true;
    /**
     * Fractional steam particle owed; each whole unit spawns one particle.
     */
    private float steam;
    /**
     * Index of the last lift node used; ghost() advances it round robin.
     */
    private int ghost;
    /**
     * Key of the dial last built, as "bar/text"; the mesh is rebuilt only when it changes.
     */
    private String drawnDial = "";
    /**
     * Item the badge preview was last built for, and the icon chosen for it.
     */
    private Item badgeFor;
    private ItemStack badgeIcon = ItemStack.EMPTY;

    /**
     * A delayed action: run once `clock` reaches `at`.
     */
    private record Step(float at, Runnable run) { }

    /**
     * Starts from the cleared state; the view is not kept.
     */
    public SteamerBehavior(StationView view) {
        clear();
    }

    /**
     * Resets caches and rack trips so the next frames redraw everything from the tower's state;
     * every rack is placed at home with its trip finished.
     */
    private void clear() {
        for (ItemStack[] row : shown) {
            Arrays.fill(row, ItemStack.EMPTY);
        }
        for (ItemStack[] row : leaving) {
            Arrays.fill(row, ItemStack.EMPTY);
        }
        for (float[] row : flyingUntil) {
            Arrays.fill(row, 0f);
        }
        // Far enough in the past that clock - droppedAt exceeds RACK_DROP_TIME, so no rack drops
        // on the first frame.
        Arrays.fill(droppedAt, -10f);
        for (int rack = 0; rack < RACKS; rack++) {
            rackAt[rack] = new Vector3f();
            rackFrom[rack] = new Vector3f();
            rackTo[rack] = new Vector3f();
            rackGone[rack] = 1f;
            rackPath[rack] = PATH_DIRECT;
        }
        steps.clear();
        shownTurn = Float.NaN;
        quiet = true;
        drawnDial = "";
        badgeFor = null;
        badgeIcon = ItemStack.EMPTY;
    }

    /**
     * May return null; every caller checks before using it.
     */
    static SteamerTower tower(StationView view) {
        return SteamerTower.of(view.level(), view.pos());
    }

    private static float rackY(int rack) {
        return POT_TOP + RACK_HEIGHT * rack;
    }

    /** The rack currently shown at the front; out of range falls back to the top rack. */
    static int openRack(StationView view, SteamerTower tower) {
        // Rounds the control to a rack index: 2.6 gives 3. With 5 racks, a value such as 18 or -1
        // is out of range and gives rack 4.
        int rack = Math.round(view.state().getControl("open"));
        return rack >= 0 && rack < tower.racks() ? rack : tower.racks() - 1;
    }

    // --- opening ---

    @Override
    public void onSceneReady(StationView view) {
        // Clears before touching nodes, so racks, places and the badge rebuild against the new
        // scene.
        clear();
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        view.node("dial").ifPresent(dial -> dial.setTint(DIAL_COLOR));
        view.node("dial_track").ifPresent(track -> track.setTint(TRACK_COLOR));
        view.node("flame").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame_lit").ifPresent(node -> node.setTint(FLAME_COLOR));
        view.node("drop").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("drop_lit").ifPresent(node -> node.setTint(DROP_COLOR));
        // Builds a 20 by 36 plate from (-10, -17) plus 18-pixel strips one row above (y -18) and
        // one row below (y 19), leaving a pixel cut from each corner.
        view.node("badge").ifPresent(plate -> {
            plate.setTint(PLATE_COLOR);
            // The plate plus one-pixel strips above and below for rounded corners.
            MeshShape.Builder shape = MeshShape.builder();
            PotBehavior.pixels(shape, -10, -17, 20, 36);
            PotBehavior.pixels(shape, -9, -18, 18, 1);
            PotBehavior.pixels(shape, -9, 19, 18, 1);
            plate.setShape(shape.build(), BADGE_TEXTURE, true);
        });
        // The dim and lit flame share one mesh, so the lit one covers the dim one exactly; the
        // drop does the same 9 pixels further right, at x 2.
        MeshShape.Builder flame = MeshShape.builder();
        YoukaiPotBehavior.glyph(flame, PotBehavior.FLAME, BAR_LEFT, GLYPH_TOP);
        MeshShape flameShape = flame.build();
        view.node("flame").ifPresent(node -> node.setShape(flameShape, BADGE_TEXTURE, true));
        view.node("flame_lit").ifPresent(node -> node.setShape(flameShape, BADGE_TEXTURE, true));
        MeshShape.Builder drop = MeshShape.builder();
        YoukaiPotBehavior.glyph(drop, DROP, BAR_LEFT + 9, GLYPH_TOP);
        MeshShape dropShape = drop.build();
        view.node("drop").ifPresent(node -> node.setShape(dropShape, BADGE_TEXTURE, true));
        view.node("drop_lit").ifPresent(node -> node.setShape(dropShape, BADGE_TEXTURE, true));
        for (String part : BADGE_PARTS) {
            view.node(part).ifPresent(node -> node.setOnTop(true));
        }
        view.node("water").ifPresent(node -> node.showLiquid(YoukaiPotBehavior.SOUP_LIQUID, 1f));
        // Starts the camera at the top rack, matching what frame() shows while the station is not
        // in use.
        SteamerTower tower = tower(view);
        if (tower != null) {
            view.moveCamera(0f, cameraLift(tower.racks() - 1), 0f);
        }
    }

    @Override
    public void onOpen(StationView view) {
        // Clears the usable cache on each opening so the filter re-tests items against the pot.
        book.opened(view);
        usable.clear();
        SteamerTower tower = tower(view);
        if (tower == null) {
            return;
        }
        KitchenSteamer pot = tower.potBlock();
        // What is usable here: items, racks, lids, water.
        view.setInventoryFilter(stack -> usable.test(stack, item ->
                pot.handson$takes(item) || SteamerStation.isRack(item)
                        || SteamerStation.isLid(item) || item.is(Items.WATER_BUCKET)));
        // Opened by using the block with nothing carried: the held item is
        // offered straight away.
        LocalPlayer player = Minecraft.getInstance().player;
        // Only when the station was opened by using the block with an empty cursor; the selected
        // hotbar slot is sent as "from" with the action the held stack offers.
        if (player != null && view.openedByUse() && player.inventoryMenu.getCarried().isEmpty()) {
            ItemStack held = player.getMainHandItem();
            CompoundTag how = new CompoundTag();
            how.putInt("from", player.getInventory().selected);
            String action = action(pot, held);
            if (action != null) {
                view.sendAction(action, how);
            }
        }
    }

    /** The action a stack offers here, or null when it has none. */
    private static String action(KitchenSteamer pot, ItemStack stack) {
        if (SteamerStation.isRack(stack)) {
            return "rack";
        }
        if (SteamerStation.isLid(stack)) {
            return "lid";
        }
        if (stack.is(Items.WATER_BUCKET)) {
            return "water";
        }
        return pot.handson$takes(stack) ? "put" : null;
    }

    @Override
    public void onClose(StationView view) {
        book.shut(view);
    }

    @Override
    public boolean holdsBlock(StationView view) {
        // Keep the block while the lid or racks are still on their way home.
        return !view.isInUse() && (anyAside() || lidOff > 0f);
    }

    @Override
    public void tick(StationView view) {
        // Hide a lift once it has stopped moving.
        for (int i = 0; i < LIFTS; i++) {
            // Lifts are shown by ghost() for fly-away animations and hidden here once their motion
            // ends, freeing them for reuse.
            view.node("lift_" + i).filter(node -> node.isVisible() && !node.isMoving())
                    .ifPresent(node -> node.setVisible(false));
        }
    }

    // --- State ---

    @Override
    public void frame(StationView view, float dt) {
        clock += dt;
        if (!steps.isEmpty()) {
            // Due steps are removed before any runs, so a step that queues more steps through
            // after() only adds to the list after the removal.
            List<Step> due = steps.stream().filter(step -> step.at() <= clock).toList();
            steps.removeAll(due);
            due.forEach(step -> step.run().run());
        }
        SteamerTower tower = tower(view);
        if (tower == null) {
            return;
        }
        int count = tower.racks();
        boolean working = view.isInUse();
        // The rack shown at the front: the chosen one while in use, the top
        // one otherwise.
        int open = working ? openRack(view, tower) : count - 1;

        // turn() runs first because a changed turn empties `shown`, making places() redraw every
        // item with the new yaw this same frame.
        turn(view);
        racks(view, tower, dt, open, working);
        // lid() runs after racks() so anyAside() sees the targets set this frame.
        lid(view, tower, dt, working);
        places(view, tower, open);
        water(view, tower);
        steam(view, tower, dt, open);

        // The camera and the desk follow the shown rack.
        float shot = cameraLift(open);
        // The desk moves with the camera, staying at the same spot in view as racks change.
        view.moveCamera(0f, shot, 0f);
        view.node("desk").ifPresent(node -> node.moveTo(0f, shot, 0f, 0f));
        book.frame(view, dt);
        float appear = RecipeBook.appear(view);
        // The badge shows only while in use, while the recipe book reports being worked at, and
        // once the book has appeared past 0.08.
        badge(view, tower, open, working && RecipeBook.isWorkedAt(view) && appear > 0.08f);
        for (String part : BADGE_PARTS) {
            view.node(part).ifPresent(node -> node.scaleTo(appear, 0f));
        }
        // From here on, changes seen in places() count as real changes and may trigger done().
        quiet = false;
    }

    /** Camera lift for a rack, relative to the second rack. */
    private static float cameraLift(int open) {
        // Returns 0 for rack 1, -4 for rack 0 and 8 for rack 3.
        return RACK_HEIGHT * (open - CAMERA_RACK);
    }

    private static float worldTurn(StationView view) {
        // The view's facing turned half around.
        return view.facing().toYRot() + 180f;
    }

    // Turns the pot and lid so they match the block's own facing.
    private void turn(StationView view) {
        BlockState state = view.level().getBlockState(view.pos());
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return;
        }
        Direction block = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Difference between the view's turn and the block's own facing; a view facing south at
        // yaw 0 and a block facing south give 180.
        float turn = worldTurn(view) - block.toYRot();
        if (turn != shownTurn) {
            shownTurn = turn;
            view.node("pot").ifPresent(node -> node.rotateTo(0f, turn, 0f, 0f));
            view.node("lid").ifPresent(node -> node.rotateTo(0f, turn, 0f, 0f));
            // Forces every place to redraw.
            for (int rack = 0; rack < RACKS; rack++) {
                for (int place = 0; place < PLACES; place++) {
                    shown[rack][place] = ItemStack.EMPTY;
                }
            }
        }
    }

    // --- Racks ---

    private void racks(StationView view, SteamerTower tower, float dt, int open, boolean working) {
        // Sets each present rack's target, advances its trip and applies drop-in and click state;
        // one lift sound and one landing sound play at most per frame.
        int count = tower.racks();
        float base = tower.isCapped() ? ON_LID : 0f;
        boolean landed = false;
        boolean lifted = false;
        for (int rack = 0; rack < RACKS; rack++) {
            Optional<NodeView> node = view.node("rack_" + rack);
            if (node.isEmpty()) {
                continue;
            }
            // Racks past the tower's count are hidden and reset to home, finished, so they
            // reappear in place.
            boolean there = rack < count;
            node.get().setVisible(there);
            if (!there) {
                // A missing rack starts at home when it returns.
                rackAt[rack].zero();
                rackTo[rack].zero();
                rackGone[rack] = 1f;
                continue;
            }
            // Racks above the open one are set aside while in use.
            Vector3f target = working && rack > open
                    ? new Vector3f(ASIDE, base + RACK_HEIGHT * (rack - open - 1) - rackY(rack), ASIDE_FRONT)
                    : new Vector3f();
            // A new trip starts only when the target moves more than 0.01 from the last one, so an
            // unchanged target never restarts a trip.
            if (target.distanceSquared(rackTo[rack]) > 1e-4f) {
                lifted |= setOff(rack, target);
            }
            if (rackGone[rack] < 1f) {
                rackGone[rack] = Math.min(1f, rackGone[rack] + dt / RACK_TIME);
                rackAt[rack].set(along(rack, rackGone[rack]));
                // A landing is counted only for trips to or from the tower; reshuffles within the
                // side stack (PATH_RISE and PATH_SETTLE) land silently.
                landed |= rackGone[rack] >= 1f && rackPath[rack] != PATH_RISE && rackPath[rack] != PATH_SETTLE;
            }
            Vector3f at = rackAt[rack];
            // A rack that just arrived drops in from above.
            float drop = clock - droppedAt[rack] < RACK_DROP_TIME
                    ? RACK_DROP * (1f - KitchenMotions.smooth((clock - droppedAt[rack]) / RACK_DROP_TIME))
                    : 0f;
            node.get().moveTo(at.x, at.y + drop, at.z, 0f);
            // Only set-aside or lower racks can be clicked, and only while no rack is moving, so a
            // trip is never retargeted by a click mid-way.
            boolean pickable = working && rack != open && !moving();
            node.get().setEnabled(pickable);
            node.get().setOutlineSeenOnly(true);
            node.get().setOutlined(pickable && node.get().isHovered());
        }
        // The walls of the open mouth follow the open rack up.
        boolean walls = working && open >= 0 && open < count && !moving();
        for (int i = 0; i < OPEN_WALLS; i++) {
            float y = walls ? RACK_HEIGHT * open : 0f;
            view.node("open_wall_" + i).ifPresent(node -> {
                node.setEnabled(walls);
                node.moveTo(0f, y, 0f, 0f);
            });
        }
        if (lifted) {
            view.playSound(SoundEvents.BAMBOO_HIT, "pot", 0.45f, 1.2f);
        }
        if (landed) {
            view.playSound(SoundEvents.BAMBOO_PLACE, "pot", 0.45f, 1.0f);
        }
        view.node("pot").ifPresent(node -> node.setOutlined(false));
    }

    /** Picks the path from where the rack stands to where it is headed;
     *  true when the rack leaves or joins the stack aside. */
    private boolean setOff(int rack, Vector3f target) {
        // A rack counts as on the tower or on the stack only once its trip is finished; a rack
        // redirected mid-trip always takes PATH_DIRECT from where it is.
        Vector3f now = rackAt[rack];
        boolean onTower = rackGone[rack] >= 1f && now.lengthSquared() < 1e-4f;
        boolean onStack = rackGone[rack] >= 1f && Math.abs(now.x - ASIDE) < 0.01f;
        boolean toStack = Math.abs(target.x - ASIDE) < 0.01f;
        byte path;
        if (onTower && toStack) {
            path = PATH_OUT;
        } else if (onStack && !toStack) {
            path = PATH_IN;
        } else if (onStack) {
            // Moving within the side stack: upward trips move early and downward trips move late,
            // so racks above make room before racks below settle.
            path = target.y > now.y ? PATH_RISE : PATH_SETTLE;
        } else {
            path = PATH_DIRECT;
        }
        rackFrom[rack].set(now);
        rackTo[rack].set(target);
        rackGone[rack] = 0f;
        rackPath[rack] = path;
        // True only for trips between tower and stack, which play the lift sound.
        return path == PATH_OUT || path == PATH_IN;
    }

    /**
     * Maps trip progress k (0 to 1) to a position for the rack's path kind; OUT and IN follow
     * fixed waypoints through the front lane, RISE and SETTLE straight lines with shifted timing.
     */
    private Vector3f along(int rack, float k) {
        Vector3f from = rackFrom[rack];
        Vector3f to = rackTo[rack];
        return switch (rackPath[rack]) {
            // Up and forward into the lane, across, then back onto the stack.
            case PATH_OUT -> polyline(KitchenMotions.smooth(k),
                    from,
                    new Vector3f(from.x, from.y + LIFT_UP, to.z - LANE),
                    new Vector3f(to.x, to.y, to.z - LANE),
                    to);
            // Forward into the lane, across and up, back over the tower, then
            // down onto the slot.
            case PATH_IN -> polyline(KitchenMotions.smooth(k),
                    from,
                    new Vector3f(from.x, from.y, from.z - LANE),
                    new Vector3f(to.x, to.y + LIFT_UP, to.z - LANE),
                    new Vector3f(to.x, to.y + LIFT_UP, to.z),
                    to);
            // Moves early in the trip, making room.
            case PATH_RISE -> new Vector3f(from).lerp(to,
                    KitchenMotions.smooth(k / MAKE_ROOM));
            // Moves late in the trip, once room is made.
            case PATH_SETTLE -> new Vector3f(from).lerp(to,
                    KitchenMotions.smooth((k - (1f - MAKE_ROOM)) / MAKE_ROOM));
            // PATH_SETTLE's eased input is negative until k = 0.45 and reaches 1 at k = 1;
            // PATH_RISE's reaches 1 at k = 0.55.
            default -> new Vector3f(from).lerp(to, KitchenMotions.smooth(k));
        };
    }

    /** A point k of the way along the joined segments, by length. */
    private static Vector3f polyline(float k, Vector3f... points) {
        // Walks the legs by length: points (0,0,0), (0,3,0), (0,3,-4) total 7, so k = 0.5 leaves
        // 3.5, passes the first leg (3) and lands 0.5 of 4 into the second, at (0,3,-0.5).
        float total = 0f;
        for (int i = 1; i < points.length; i++) {
            total += points[i].distance(points[i - 1]);
        }
        float left = k * total;
        for (int i = 1; i < points.length; i++) {
            float leg = points[i].distance(points[i - 1]);
            // Zero-length legs are skipped, and k past the end falls through to the last point.
            if (left <= leg && leg > 0f) {
                return new Vector3f(points[i - 1]).lerp(points[i], left / leg);
            }
            left -= leg;
        }
        return new Vector3f(points[points.length - 1]);
    }

    /**
     * True while any rack is mid-trip or not at home; holdsBlock and lid() use it to keep
     * everything out until racks return.
     */
    private boolean anyAside() {
        for (int rack = 0; rack < RACKS; rack++) {
            if (rackGone[rack] < 1f || rackAt[rack].lengthSquared() > 1e-4f) {
                return true;
            }
        }
        return false;
    }

    private boolean moving() {
        for (float gone : rackGone) {
            if (gone < 1f) {
                return true;
            }
        }
        return false;
    }

    // A cubic Bezier from the rest corner (the origin) up and over to (x, y),
    // aside at the front.
    private static Vector3f curve(float k, float up, float x, float y) {
        // Bezier with start at the origin (its term drops out), first control at (0, up, 0),
        // second control above the end and end at (x, y, ASIDE_FRONT); k = 0 gives the origin, k =
        // 1 gives the end.
        float u = 1f - k;
        Vector3f start = new Vector3f(0f, up, 0f);
        Vector3f control = new Vector3f(x, Math.max(up, y + up), ASIDE_FRONT);
        Vector3f end = new Vector3f(x, y, ASIDE_FRONT);
        return start.mul(3f * u * u * k).add(control.mul(3f * u * k * k)).add(end.mul(k * k * k));
    }

    // --- The lid ---

    private void lid(StationView view, SteamerTower tower, float dt, boolean working) {
        boolean capped = tower.isCapped();
        NodeView node = view.node("lid").orElse(null);
        if (node == null) {
            return;
        }
        float before = lidOff;
        // Uncapped, the lid always eases home; capped, it moves aside while in use or while any
        // rack is aside. At dt 0.05 each frame moves it 0.125, so a full swing takes 8 frames.
        lidOff = Mth.clamp(lidOff + (!working && !anyAside() || !capped ? -dt : dt) / LID_TIME, 0f, 1f);
        // The lift sound and steam puff fire only on the frame the lid leaves rest; the wood sound
        // fires on arriving at either end.
        if (before <= 0f && lidOff > 0f) {
            view.playSound(SoundEvents.LANTERN_HIT, "pot", 0.3f, 1.5f);
            puff(view, tower);
        } else if (before > 0f && lidOff <= 0f || before < 1f && lidOff >= 1f) {
            view.playSound(SoundEvents.WOOD_PLACE, "pot", 0.4f, 1.3f);
        }
        node.setVisible(capped);
        // The lid sits on top of the tower and swings aside along the curve.
        float top = rackY(tower.racks());
        float k = KitchenMotions.smooth(lidOff);
        Vector3f at = curve(k, LID_UP, ASIDE, -top);
        node.moveTo(at.x, (top - POT_TOP) + at.y, at.z, 0f);
        // The lid never takes clicks.
        node.setEnabled(false);
    }

    /** Steam puff off the opened lid, when the pot is heated and has water. */
    private void puff(StationView view, SteamerTower tower) {
        // No puff unless the pot is both heated and has water.
        if (!tower.potBlock().handson$isHeated() || !tower.potBlock().handson$hasWater()) {
            return;
        }
        Vector3f over = new Vector3f(POT_TOP, rackY(tower.racks()) + 0.5f, POT_TOP);
        view.spawnParticles(DiegesisParticles.STEAM, over, new Vector3f(0f, 4f, 0f),
                3f, 8, 0x90FFFFFF);
    }

    // --- Displayed items ---

    private void places(StationView view, SteamerTower tower, int open) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The carried stack is used only while the view has focus; otherwise ghosts never show.
        ItemStack carried = player != null && view.isFocused() ? player.inventoryMenu.getCarried() : ItemStack.EMPTY;
        KitchenSteamer pot = tower.potBlock();
        float world = worldTurn(view);
        boolean anyGhost = false;
        for (int rack = 0; rack < tower.racks() && rack < RACKS; rack++) {
            ItemStack first = there(tower, rack, 0);
            // A clearance of 0 or more marks the first place's item as a whole-rack dish; its
            // places then show empty and feast() draws it.
            float clearance = pot.handson$clearance(first);
            // A dish with a clearance shows as one block over the whole rack
            // instead of its places.
            feast(view, rack, clearance >= 0f ? first : ItemStack.EMPTY, clearance, world);
            for (int place = 0; place < PLACES; place++) {
                NodeView node = view.node("place_" + rack + "_" + place).orElse(null);
                if (node == null) {
                    continue;
                }
                ItemStack now = clearance >= 0f ? ItemStack.EMPTY : there(tower, rack, place);
                // Hovering an empty place on the open rack with a usable
                // carried item shows a translucent ghost of it.
                boolean ghost = rack == open && now.isEmpty() && clearance < 0f
                        && !carried.isEmpty() && node.isHovered() && pot.handson$takes(carried);
                ItemStack look = ghost ? carried : now;
                anyGhost |= ghost;
                // Only places on the open rack take clicks.
                node.setEnabled(rack == open && !moving());
                // A place with an item flying in is left to that animation.
                if (clock < flyingUntil[rack][place]) {
                    continue;
                }

                // Place 0 faces the world turn and each next place turns 90 degrees less.
                float yaw = world - 90f * place;
                Vector3f at = placeAt(yaw);
                node.moveTo(at.x, 0f, at.z, 0f);
                // Skips redraw when both the stack (item and components) and the ghost flag match
                // the cache.
                if (ItemStack.isSameItemSameComponents(look, shown[rack][place]) && ghost == previewing[rack][place]) {
                    continue;
                }
                ItemStack was = shown[rack][place];
                boolean wasGhost = previewing[rack][place];
                // Cached as a copy, so a later change to the tower's stack still shows up as a
                // difference.
                shown[rack][place] = look.copy();
                previewing[rack][place] = ghost;
                node.setVisible(true);
                if (look.isEmpty()) {
                    node.setShape(null, null);
                    node.setVisual(null);
                    continue;
                }
                // The ghost is drawn as a flat item icon, turned 90 degrees about x and scaled to
                // 0.3125.
                if (ghost) {
                    node.setShape(null, null);
                    node.setVisual(Visual.ofItem(look.getItem()).withAnchor(ICON_MIDDLE)
                            .withTint(PREVIEW_TINT));
                    node.rotateTo(90f, yaw, 0f, 0f);
                    node.scaleTo(0.3125f, 0f);
                } else {
                    YoukaiPotBehavior.show(node, look, ITEM_SIZE);
                    node.rotateTo(0f, yaw, 0f, 0f);
                    node.scaleTo(1f, 0f);
                    // Sparkles when a different real item replaces a real one; a change from
                    // empty, from a ghost, by components only, or on the first frame is skipped.
                    if (!quiet && !ghost && !wasGhost && !was.isEmpty() && !was.is(look.getItem())) {
                        done(view, rack, place);
                    }
                }
            }
        }
        // Racks past the tower's count are emptied so they redraw if the rack returns.
        for (int rack = tower.racks(); rack < RACKS; rack++) {
            Arrays.fill(shown[rack], ItemStack.EMPTY);
        }
        // Hides the cursor stack while a ghost shows it over a place.
        view.setCarriedHidden(anyGhost);
    }

    /** The item at a place, with one that was just taken hidden until the
     *  tower no longer holds it or its time runs out.
     */
    private ItemStack there(SteamerTower tower, int rack, int place) {
        // Returns EMPTY while the taken stack still matches and its time lasts; once either ends
        // the entry is cleared and the tower's item shows again.
        ItemStack now = tower.item(rack, place);
        if (!leaving[rack][place].isEmpty()) {
            if (clock < leavingUntil[rack][place]
                    && ItemStack.isSameItemSameComponents(now, leaving[rack][place])) {
                return ItemStack.EMPTY;
            }
            leaving[rack][place] = ItemStack.EMPTY;
        }
        return now;
    }

    /** Centre of a place, turned by yaw. */
    private static Vector3f placeAt(float yaw) {
        // Yaw 0 gives (-2, 0, -2); yaw 180 gives (2, 0, 2).
        return new Quaternionf().rotationY(yaw * Mth.DEG_TO_RAD).transform(new Vector3f(-QUARTER, 0f, -QUARTER));
    }

    // A block dish shows as its block, sized by its clearance and turned
    // with the tower.
    private void feast(StationView view, int rack, ItemStack stack, float clearance, float world) {
        NodeView node = view.node("feast_" + rack).orElse(null);
        if (node == null) {
            return;
        }
        // Only block items are drawn; any other dish hides the node.
        if (!stack.isEmpty() && stack.getItem() instanceof BlockItem item) {
            node.setVisible(true);
            BlockState state = item.getBlock().defaultBlockState();
            // Sets the visual only when the node's block state differs, avoiding a rebuild each
            // frame.
            if (node.visual().flatMap(Visual::block).filter(state::equals).isEmpty()) {
                node.setVisual(Visual.ofBlock(state));
            }
            // Scale is 8 / max(1, 16 - 2 * clearance): clearance 0 gives 0.5 and 2 gives 8/12,
            // about 0.67; the max keeps the divisor at least 1.
            node.scaleTo(RACK_HEIGHT * 2f / Math.max(1f, 16f - clearance * 2f), 0f);
            float own = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                    ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot() : 0f;
            // Counters the block's own facing so the dish turns with the tower.
            node.rotateTo(0f, world - own, 0f, 0f);
        } else {
            node.setVisible(false);
        }
    }

    // --- Doneness ---

    private void done(StationView view, int rack, int place) {
        // Place centre moved to absolute pot coordinates, centred at POT_TOP on x and z, just
        // above the rack.
        Vector3f at = placeAt(worldTurn(view) - 90f * place).add(POT_TOP, rackY(rack) + QUARTER, POT_TOP);
        view.spawnParticles(DiegesisParticles.GLINT, at, new Vector3f(0f, 2f, 0f), 1.2f, 3, GLINT_COLOR);
        view.spawnParticles(DiegesisParticles.STEAM, at, new Vector3f(0f, 3f, 0f), 1f, 2, STEAM_COLOR);
        // The chime plays only while focused; particles always spawn.
        if (view.isFocused()) {
            view.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "pot", 0.25f, 1.4f);
        }
    }

    // --- Water and steam ---

    /** The water's color follows the biome, darkened by the iron and kept translucent.
     */
    private void water(StationView view, SteamerTower tower) {
        view.node("water").ifPresent(node -> {
            boolean wet = tower.potBlock().handson$hasWater();
            node.setVisible(wet);
            if (wet) {
                // Biome water mixed half with WATER_IN_IRON, then its alpha byte replaced by
                // WATER_ALPHA.
                int color = KitchenLooks.mix(
                        BiomeColors.getAverageWaterColor(view.level(), view.pos()), WATER_IN_IRON, 0.5f);
                node.setLiquidColor((WATER_ALPHA << 24) | (color & 0xFFFFFF));
                // Heated water ripples slightly; cold water stays still.
                node.setAgitation(tower.potBlock().handson$isHeated() ? 0.08f : 0f);
            }
        });
    }

    private void steam(StationView view, SteamerTower tower, float dt, int open) {
        KitchenSteamer pot = tower.potBlock();
        // Returns before touching the accumulator, so steam owed is kept while the pot is off.
        if (!pot.handson$isHeated() || !pot.handson$hasWater()) {
            return;
        }
        // A closed lid keeps the steam in.
        if (lidOff <= 0f && tower.isCapped()) {
            return;
        }
        // At 2.2 per second and dt 0.05, each frame adds 0.11, giving one particle about every 9
        // frames.
        steam += dt * STEAM_RATE;
        while (steam >= 1f) {
            steam -= 1f;
            // Rises from the top of the open rack, or over the pot without one.
            float top = open < 0 ? POT_TOP : rackY(open) + RACK_HEIGHT;
            Vector3f at = new Vector3f(POT_TOP + randomly(4.5f), top - 1f, POT_TOP + randomly(4.5f));
            view.spawnParticles(DiegesisParticles.STEAM, at,
                    new Vector3f(randomly(0.3f), 3f, randomly(0.3f)), 0.4f, 1, STEAM_COLOR);
        }
    }

    private float randomly(float most) {
        // Uniform value between -most and most.
        return (random.nextFloat() * 2f - 1f) * most;
    }

    /**
     * Delay is relative to the current clock; the step runs on the first frame at or after that
     * time.
     */
    private void after(float seconds, Runnable run) {
        steps.add(new Step(clock + seconds, run));
    }

    // --- input ---

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        if (!(event instanceof SceneEvent.Click click)) {
            return;
        }
        String node = click.node();
        // The book takes its clicks before any tower lookup, so it works even when the tower is
        // gone.
        if ("book_open".equals(node)) {
            book.click(view, click.button());
            return;
        }
        SteamerTower tower = tower(view);
        if (tower == null || node == null) {
            return;
        }
        // rackOf is -1 for nodes not starting with rack_ or place_.
        int rack = rackOf(node);
        if (node.startsWith("rack_")) {
            // Clicking a rack brings it to the front.
            openAt(view, tower, rack);
        } else {
            int place = placeOf(node);
            if (rack >= 0 && place >= 0) {
                // Button 1 on a place sends "back" with no position.
                if (click.button() == 1) {
                    view.sendAction("back", new CompoundTag());
                    return;
                }
                CompoundTag how = new CompoundTag();
                how.putInt("rack", rack);
                how.putInt("place", place);
                // Shift takes the whole stack.
                how.putBoolean("all", Screen.hasShiftDown());
                view.sendAction("take", how);
            }
        }
    }

    /**
     * "rack_12" and "place_12_3" both give 12; a missing or non-numeric second part gives -1.
     */
    private static int rackOf(String node) {
        if (!node.startsWith("rack_") && !node.startsWith("place_")) {
            return -1;
        }
        String[] parts = node.split("_");
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException notOne) {
            return -1;
        }
    }

    /**
     * "place_3_1" gives 1; any count of parts other than three gives -1.
     */
    private static int placeOf(String node) {
        if (!node.startsWith("place_")) {
            return -1;
        }
        String[] parts = node.split("_");
        try {
            return parts.length == 3 ? Integer.parseInt(parts[2]) : -1;
        } catch (NumberFormatException notOne) {
            return -1;
        }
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
        // Scrolling over the book is consumed only if the book used it; otherwise it scrolls
        // racks.
        if ("book_open".equals(node) && book.scroll(amount)) {
            return true;
        }
        SteamerTower tower = tower(view);
        if (tower == null) {
            return false;
        }
        // With fewer than two racks the scroll is consumed and does nothing.
        if (tower.racks() < 2 || amount == 0.0) {
            return true;
        }
        // Scrolling up opens the next rack higher, scrolling down the next lower.
        openAt(view, tower, openRack(view, tower) + (amount > 0.0 ? 1 : -1));
        return true;
    }

    private static void openAt(StationView view, SteamerTower tower, int rack) {
        // Clamped to the tower: with 4 racks a request for 5 gives 3; no action is sent when the
        // open rack would not change.
        int next = Mth.clamp(rack, 0, tower.racks() - 1);
        if (next == openRack(view, tower)) {
            return;
        }
        CompoundTag how = new CompoundTag();
        // The top rack goes as 18 rather than as its index.
        how.putInt("rack", next >= tower.racks() - 1 ? 18 : next);
        view.sendAction("open", how);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        SteamerTower tower = tower(view);
        if (tower == null) {
            return false;
        }
        String action = action(tower.potBlock(), stack);
        // Clicking a rack with an item to put (or nothing usable) switches to it.
        if (node != null && node.startsWith("rack_") && (action == null || action.equals("put"))) {
            openAt(view, tower, rackOf(node));
            return true;
        }
        if (action == null) {
            // Nothing usable: a plain put with no details.
            CompoundTag how = new CompoundTag();
            view.sendAction("put", how);
            return true;
        }
        CompoundTag how = new CompoundTag();
        if (action.equals("put")) {
            // A clicked place is aimed at when it is on the open rack; otherwise
            // the open rack takes it.
            int rack = node == null ? -1 : rackOf(node);
            int place = node == null ? -1 : placeOf(node);
            int open = openRack(view, tower);
            how.putInt("rack", place >= 0 ? rack : open);
            how.putInt("place", place >= 0 && rack == open ? place : -1);
            how.putBoolean("all", shift);
        }
        view.sendAction(action, how);
        return true;
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        SteamerTower tower = tower(view);
        // Shift-clicking inventory sends the slot's matching action with "all", or leaves the
        // click alone when nothing matches.
        String action = stack.isEmpty() || tower == null ? null : action(tower.potBlock(), stack);
        if (action == null) {
            return false;
        }
        CompoundTag how = new CompoundTag();
        how.putInt("from", slot);
        how.putBoolean("all", true);
        view.sendAction(action, how);
        return true;
    }

    // --- effects ---

    @Override
    public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
        if (SteamerStation.EFFECT_IN.equals(effect)) {
            // "laid" holds one compound per item, each with rack, place and stack.
            in(view, data.getList("laid", Tag.TAG_COMPOUND));
        } else if (SteamerStation.EFFECT_TAKEN.equals(effect)) {
            taken(view, data.getList("laid", Tag.TAG_COMPOUND));
        } else if (SteamerStation.EFFECT_REFUSED.equals(effect)) {
            refused(view, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")));
        } else if (SteamerStation.EFFECT_RACK.equals(effect)) {
            // The new rack drops in from above.
            int rack = data.getInt("rack");
            // Out-of-range rack indices still play the sound but start no drop.
            if (rack >= 0 && rack < RACKS) {
                droppedAt[rack] = clock;
            }
            view.playSound(SoundEvents.BAMBOO_PLACE, "pot", 0.6f, 1.0f);
        } else if (SteamerStation.EFFECT_LID.equals(effect)) {
            view.playSound(SoundEvents.WOOD_PLACE, "pot", 0.5f, 1.2f);
        } else if (SteamerStation.EFFECT_WATER.equals(effect)) {
            view.spawnParticles(DiegesisParticles.SPLASH, new Vector3f(POT_TOP, 6f, POT_TOP),
                    new Vector3f(0f, 6f, 0f), 1.5f, 6, SPLASH_COLOR);
            view.playSound(SoundEvents.BUCKET_EMPTY, "pot", 0.6f, 1.0f);
        }
    }

    /** Items put in fly from the player to their places one after another,
     *  queued behind any flight still under way.
     */
    private void in(StationView view, ListTag went) {
        // Waits for any batch still landing: if busyUntil is 0.2 ahead, this batch starts 0.2 from
        // now.
        float at = Math.max(0f, busyUntil - clock);
        int count = went.size();
        float world = worldTurn(view);
        for (int i = 0; i < count; i++) {
            CompoundTag one = went.getCompound(i);
            int rack = one.getInt("rack");
            int place = one.getInt("place");
            ItemStack stack = ItemStack.parseOptional(view.level().registryAccess(), one.getCompound("stack"));
            // Entries outside the arrays are skipped but keep their index, so timing gaps stay.
            if (rack < 0 || rack >= RACKS || place < 0 || place >= PLACES) {
                continue;
            }
            int index = i;
            // Three items with nothing queued start at 0, 0.12 and 0.24, each landing FLY_TIME
            // later.
            float begins = at + i * NEXT;
            // Blocks places() from moving or redrawing this node until the flight ends.
            flyingUntil[rack][place] = clock + begins + FLY_TIME;
            view.node("place_" + rack + "_" + place).ifPresent(node -> {
                // Hidden at once so the tower's new item does not show before its flight starts.
                node.setVisible(false);
                after(begins, () -> {
                    float yaw = world - 90f * place;
                    Vector3f rest = placeAt(yaw);
                    Vector3f from = FromPlayer.offset(view, rackY(rack) + FLY_FROM, index, count);
                    YoukaiPotBehavior.show(node, stack, ITEM_SIZE);
                    node.setTint(-1);
                    node.rotateTo(0f, yaw, 0f, 0f);
                    node.scaleTo(1f, 0f);
                    // Starts FLY_FROM up and offset toward the player, then hops to its rest spot
                    // over FLY_TIME.
                    node.moveTo(rest.x + from.x, FLY_FROM, rest.z + from.z, 0f);
                    node.setVisible(true);
                    node.hopTo(rest.x, 0f, rest.z, 2f, FLY_TIME);
                    // Caching the stack here means places() finds nothing to redraw when the
                    // flight ends, if the tower holds the same stack.
                    shown[rack][place] = stack.copy();
                    previewing[rack][place] = false;
                    after(FLY_TIME, () ->
                        view.playSound(SoundEvents.BAMBOO_HIT, "pot", 0.25f, 1.6f + random.nextFloat() * 0.2f));
                });
            });
        }
        // With three items and nothing queued this is clock + 0.36 + 0.3 = clock + 0.66.
        busyUntil = clock + at + count * NEXT + FLY_TIME;
    }

    private void taken(StationView view, ListTag went) {
        float world = worldTurn(view);
        for (int i = 0; i < went.size(); i++) {
            CompoundTag one = went.getCompound(i);
            int rack = one.getInt("rack");
            int place = one.getInt("place");
            ItemStack stack = ItemStack.parseOptional(view.level().registryAccess(), one.getCompound("stack"));
            if (rack < 0 || rack >= RACKS || place < 0 || place >= PLACES) {
                continue;
            }
            // Start of the lift, at the place's position lifted 1.2 above its rack, relative to
            // POT_TOP.
            Vector3f at = placeAt(world - 90f * place).add(0f, rackY(rack) + 1.2f - POT_TOP, 0f);
            int delay = i;
            // Each further item leaves 0.05 later, drawn on the next lift in the pool.
            after(delay * 0.05f, () -> ghost(view, stack).ifPresent(ghost -> {
                Vector3f away = FromPlayer.offset(view, rackY(rack) + FLY_FROM, 0, 1);
                ghost.moveTo(at.x, at.y, at.z, 0f);
                ghost.rotateTo(0f, world - 90f * place, 0f, 0f);
                ghost.hopTo(at.x + away.x, at.y + FLY_FROM, at.z + away.z, 1.5f, AWAY_TIME);
                ghost.scaleTo(0.3f, AWAY_TIME);
            }));
            // The place empties at once; a lift carries the item away.
            view.node("place_" + rack + "_" + place).ifPresent(node -> node.setVisible(false));
            // Cleared so the place redraws once the leaving hold ends.
            shown[rack][place] = ItemStack.EMPTY;
            leaving[rack][place] = stack.copy();
            leavingUntil[rack][place] = clock + LEAVING_TIME;
        }
        view.playSound(SoundEvents.ITEM_PICKUP, "pot", 0.3f, 1.5f);
    }

    private void refused(StationView view, ItemStack stack) {
        SteamerTower tower = tower(view);
        if (stack.isEmpty() || tower == null) {
            return;
        }
        // Height just above the open rack relative to POT_TOP: open rack 2 gives 16 + 4 - 8 = 12.
        float top = rackY(Math.max(0, openRack(view, tower))) + RACK_HEIGHT - POT_TOP;
        ghost(view, stack).ifPresent(ghost -> {
            // The refused item drops toward the rack in 0.16 s, then bounces back out, shrinking
            // to 2/5 over 0.22 s.
            Vector3f from = FromPlayer.offset(view, top + POT_TOP + FLY_FROM, 0, 1);
            ghost.moveTo(from.x, top + FLY_FROM, from.z, 0f);
            ghost.hopTo(from.x * 0.25f, top + 1f, from.z * 0.25f, 1.5f, 0.16f);
            after(0.16f, () -> {
                ghost.hopTo(from.x, top + FLY_FROM, from.z, 1.5f, 0.22f);
                ghost.scaleTo(QUARTER / ITEM_SIZE, 0.22f);
            });
        });
        view.playSound(SoundEvents.BAMBOO_HIT, "pot", 0.4f, 0.8f);
    }

    private Optional<NodeView> ghost(StationView view, ItemStack stack) {
        // Cycles through LIFTS nodes; since the counter starts at 0, the first one used is lift_1.
        ghost = (ghost + 1) % LIFTS;
        Optional<NodeView> node = view.node("lift_" + ghost);
        node.ifPresent(it -> {
            YoukaiPotBehavior.show(it, stack, ITEM_SIZE);
            it.rotateTo(0f, 0f, 0f, 0f);
            it.scaleTo(1f, 0f);
            // Reset to the pool's origin and full size before the caller places and animates it.
            it.moveTo(0f, 0f, 0f, 0f);
            it.setVisible(true);
        });
        return node;
    }

    // --- Badge ---

    private void badge(StationView view, SteamerTower tower, int open, boolean here) {
        // The badge reads the place on the open rack that is closest to done.
        int bestRack = -1;
        int bestPlace = -1;
        float bestLeft = Float.MAX_VALUE;
        for (int place = 0; place < PLACES && open >= 0; place++) {
            float steamed = tower.steamed(open, place);
            if (steamed < 0f) {
                continue; // nothing steaming here
            }
            // Ticks of steaming left: steamed 0.25 of a 400-tick time leaves 300.
            float left = (1f - steamed) * tower.steamTime(open, place);
            if (left < bestLeft) {
                bestLeft = left;
                bestRack = open;
                bestPlace = place;
            }
        }
        boolean shown = here && bestRack >= 0;
        view.node("badge").ifPresent(plate -> plate.setVisible(shown));

        KitchenSteamer pot = tower.potBlock();
        boolean heated = pot.handson$isHeated();
        boolean wet = pot.handson$hasWater();
        // Without heat or water there is no countdown; otherwise the heat is
        // kept above a floor.
        float perTick = heated && wet ? Math.max(tower.heat(Math.max(0, open)), MIN_HEAT) : 0f;
        // Ticks left divided by heat per tick and by 20, rounded up, at least 1: 300 / 0.5 / 20 =
        // 30 seconds.
        int seconds = shown && perTick > 0f
                ? Math.max(1, Mth.ceil(bestLeft / perTick / 20f)) : 0;
        float steamed = shown ? tower.steamed(bestRack, bestPlace) : 0f;
        // Filled bar length: 0.25 * 14 = 3.5, rounded to 4.
        int bar = shown ? Math.round(steamed * BAR_LENGTH) : 0;
        // 75 seconds shows as "1:15", 30 as "30", and 0 as no text.
        String text = seconds >= 60
                ? (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds > 0 ? Integer.toString(seconds) : "";
        // Rebuild the dial only when its bar or text changes.
        String dial = bar + "/" + text;
        if (!dial.equals(drawnDial)) {
            drawnDial = dial;
            MeshShape.Builder track = MeshShape.builder();
            PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
            view.node("dial_track").ifPresent(node -> node.setShape(track.build(), BADGE_TEXTURE, true));
            MeshShape.Builder lit = MeshShape.builder();
            if (bar > 0) {
                PotBehavior.pixels(lit, BAR_LEFT, BAR_TOP, bar, 1);
            }
            YoukaiPotBehavior.text(lit, text);
            view.node("dial").ifPresent(node -> node.setShape(
                    bar <= 0 && text.isEmpty() ? null : lit.build(), BADGE_TEXTURE, true));
        }
        // Blinks on for half of each cycle of about 1.05 seconds.
        boolean blink = Mth.sin(clock * 6f) > 0f;
        view.node("dial_track").ifPresent(node -> node.setVisible(shown));
        view.node("dial").ifPresent(node -> node.setVisible(shown));
        // A missing flame or water blinks its dim icon; a present one shows the lit icon steadily.
        view.node("flame").ifPresent(node -> node.setVisible(shown && !heated && blink));
        view.node("flame_lit").ifPresent(node -> node.setVisible(shown && heated));
        view.node("drop").ifPresent(node -> node.setVisible(shown && !wet && blink));
        view.node("drop_lit").ifPresent(node -> node.setVisible(shown && wet));

        ItemStack thing = shown ? tower.item(bestRack, bestPlace) : ItemStack.EMPTY;
        view.node("preview").ifPresent(node -> {
            node.setVisible(shown);
            if (!shown) {
                return;
            }
            // Recomputed only when the item changes: the first steaming recipe whose ingredient
            // matches gives the result shown, else the item itself.
            if (badgeFor != thing.getItem()) {
                badgeFor = thing.getItem();
                badgeIcon = SteamerStation.recipes(view.level()).stream()
                        .filter(recipe -> recipe.ingredient().test(thing))
                        .map(SteamerStation.Steaming::result)
                        .findFirst()
                        .orElse(thing);
                node.setVisual(Visual.ofItem(badgeIcon.getItem()).withAnchor(ICON_MIDDLE));
            }
            // Tooltip shows the result with seconds left while counting, or just its name when
            // there is no countdown.
            node.setTooltip(seconds > 0
                    ? Component.translatable("handson_delight.pot.cooking", badgeIcon.getHoverName(), seconds)
                    : badgeIcon.getHoverName());
        });
    }
}
