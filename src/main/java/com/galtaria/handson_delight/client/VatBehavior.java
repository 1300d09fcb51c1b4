/*
 * Drives the client-side scene of a vat station from its synced StationState. refresh runs when
 * the scene is ready, on opening and on every state change: it copies the ingredient slots, lays
 * loose items out in piles, picks the brew colour and reads what is being aged or waiting. frame
 * then advances the lid, the liquid, the floating items, the heat and cold effects and the badge.
 * Player input becomes "put", "take" and "lid" actions sent to the server, and local fields such
 * as lidAsked show the expected result until the synced state agrees. The drawn-* fields remember
 * what was last built, so meshes and visuals are rebuilt only when their inputs change, and
 * onSceneReady clears them.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.KitchenTags;
import com.galtaria.handson_delight.station.KitchenVat;
import com.galtaria.handson_delight.station.VatLogic;
import com.galtaria.handson_delight.station.VatStation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;

import org.joml.Vector3f;

/** Client-side behaviour of the vat station: the swinging lid, the brew pool and its effects, the
 *  ingredients arriving and floating in the brew, the served dish and the badge readout. */
public final class VatBehavior implements StationBehavior {

    /**
     * Number of ingredient slots mirrored here. Every per-slot array below has this length, and
     * refresh copies at most this many ingredients even if the state holds more.
     */
    private static final int SLOTS = 6;
    /**
     * Scene node names of the floating ingredient items, indexed by slot. Arrival, landing sounds,
     * clickability and placement all reach their node through this table.
     */
    private static final String[] ITEM_NODES = { "item_0", "item_1", "item_2", "item_3", "item_4", "item_5" };
    /**
     * Every part of the badge readout. onSceneReady draws them on top, and frame scales them
     * together by the book's appearance and the finishing swell.
     */
    private static final String[] BADGE_PARTS = { "badge", "dial_track", "dial", "thermo", "thermo_now", "preview" };
    /**
     * The scene's own copies of the barrel and lid, made visible only while the real block is
     * hidden.
     */
    private static final String[] VAT_PARTS = { "body", "lid" };
    /**
     * Plain texture used for every flat badge mesh, so the node tints alone give the colours.
     */
    private static final ResourceLocation BADGE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");

    // the lid: its open angle, the time to swing fully, and a small bounce as it reaches the top
    private static final float LID_OPEN = 110F, LID_TIME = 0.45F, LID_BOUNCE = 4F;

    // the brew rises from the floor at 4 pixels up to the rim at 16
    private static final float FLOOR = 4F;
    /**
     * FLOOR plus DEPTH gives the rim height. A level of 1 puts the surface at 16 and a level of
     * 0.5 at 10.
     */
    private static final float DEPTH = 12F;
    private static final float RIM = 16F;
    // loose items lie in piles, one spot per kind, stacked and turned layer by layer
    private static final float PILE_STEP = 0.30F, PILE_TURN = 38F;
    /**
     * Pile spots indexed first by the number of kinds minus one, then by kind. Each holds x and z
     * in pixels about the floor centre, before PILE_BACK is added to z. With two kinds, kind 0
     * sits at x 2.6 and kind 1 at x -2.6.
     */
    private static final float[][][] PILES = {
            {{0, 0}},
            {{2.6F, 0}, {-2.6F, 0}},
            {{2.8F, 1.6F}, {-2.8F, 1.6F}, {0, -2.6F}},
            {{2.6F, 2.4F}, {-2.6F, 2.4F}, {2.6F, -2.4F}, {-2.6F, -2.4F}},
            {{3.2F, 2.8F}, {-3.2F, 2.8F}, {3.2F, -2.6F}, {-3.2F, -2.6F}, {0, 0.1F}},
            {{3.4F, 2.8F}, {0, 3.2F}, {-3.4F, 2.8F}, {3.4F, -2.6F}, {0, -2.9F}, {-3.4F, -2.6F}}
    };
    /** Offset of the piles along z. */
    private static final float PILE_BACK = 1.6F;
    // floating items circle in the brew: faster when hot, still when cold
    private static final float FLOAT_RADIUS = 3F, CALM_CURRENT = 0.22F, HOT_CURRENT = 0.55F,
                               FLOAT_BOB = 0.15F, SETTLE = 6F, WAKE_EVERY = 0.12F;

    // arrival: a thrown item arcs in from the player, several arrivals staggered one after another
    private static final float ARRIVE_FROM = 10F, ARRIVE_ARC = 3F, ARRIVE_TIME = 0.4F, ARRIVE_STAGGER = 0.14F;

    // where vessels pour, and where the dipper fills
    private static final float POUR_X = 6.6F, POUR_Z = 7.4F, POUR_SPREAD = 1.6F,
                               HAND_SIZE = 3.4F, DIP_SIZE = 3.6F;
    /**
     * Horizontal spot over the brew where the dipper dips. Its y is replaced by the surface height
     * plus 3 when a dip starts.
     */
    private static final Vector3f DIP_AT = new Vector3f(6.0F, 0F, 8.6F);

    // sizes of the served dish
    private static final float DISH_ITEM = 5.2F, DISH_BLOCK = 8F, DISH_BLOCK_SCALE = 0.6F;
    private static final float ITEM_PIXELS = 8F;
    // item visuals are anchored at their centre so they turn about it
    private static final Vector3f ICON_MIDDLE = new Vector3f(ITEM_PIXELS, ITEM_PIXELS, ITEM_PIXELS);

    // a hot vat: agitated surface, boiling edge, bubbles, pops, steam and heat shimmer
    private static final float HOT_AGITATION = 0.18F, HOT_EDGE = 0.9F, HOT_BUBBLES = 6F, HOT_EDGE_POPS = 14F,
            HOT_STEAM = 6F, HOT_SHIMMER = 2.2F;
    /**
     * Volume of the boiling loop with the lid open and with it shut, and the seconds between
     * boiling sound cues.
     */
    private static final float BOIL_VOLUME = 0.5F, BOIL_SHUT_VOLUME = 0.18F, BOIL_EVERY = 3.5F;
    // steam seeping out around the shut lid
    private static final float SEEP_RATE = 3F;
    // a cold vat: rime on the barrel, a frost ring at the surface, mist and glints
    private static final int RIME = 0xF2F8FF, RIME_ALPHA = 208, CHILLED = 0xFFDCEAF4;
    /**
     * CHILL is how far the brew colour moves towards CHILLED at full frost. RING_UNDER puts the
     * frost ring that many pixels below the surface. FROST_TIME is the seconds to fully rime or
     * thaw. The two rates are particles per second, and the glint rate is scaled by frost.
     */
    private static final float CHILL = 0.35F, RING_UNDER = 0.6F, FROST_TIME = 3F, MIST_RATE = 4F, GLINT_RATE = 1.4F;
    /**
     * ARGB colours for the mist and the glints; the high byte is the alpha.
     */
    private static final int MIST_COLOR = 0x60EAF6FF, GLINT_COLOR = 0xFFD8F0FF;
    // the head of a brewing drink, the minimum mottle, and bubbles while aging
    private static final float BREWING_HEAD = 0.45F, SMOOTH_GRID = 0.02F, AGING_BUBBLES = 1.4F;
    /**
     * ARGB particle colours shared by bubbles and steam during aging, heating and finishing.
     */
    private static final int BUBBLE_COLOR = 0x90FFFFFF, STEAM_COLOR = 0x6CFFFFFF;
    private static final float EDGE_BUBBLE_SIZE = 0.5F;
    /**
     * Velocity given to bubbles spawned in the liquid, straight up.
     */
    private static final Vector3f RISE = new Vector3f(0, 3.5F, 0);

    /**
     * Upward velocity for steam, slightly slower than RISE.
     */
    private static final Vector3f STEAM_RISE = new Vector3f(0, 3.4F, 0);

    // colour of the brew: a non-drink result is paled towards cream, mixed liquids are shaded
    private static final float MASS_PALE = 0.65F;
    /**
     * Opaque cream that a non-drink result's colour is mixed towards by MASS_PALE.
     */
    private static final int CREAM = 0xFFFFF2D6;
    /**
     * IN_SHADE darkens the weighted mix of liquids by a fifth. TURNING is the furthest an aging
     * drink's colour moves towards its result, reached as progress completes.
     */
    private static final float IN_SHADE = 0.80F, TURNING = 0.85F;

    /**
     * Badge colours as ARGB: a translucent dark plate, the amber dial, the grey dial shown while
     * aging waits on an open lid, and a faint track.
     */
    private static final int PLATE_COLOR = 0x8C1E140C, DIAL_COLOR = 0xFFFFCB6B, WAITING_COLOR = 0xFFA8A49C,
            TRACK_COLOR = 0x50FFF2DC;
    // the thermometer's three cells, cold to hot; a mark below shows the temperature the recipe wants
    private static final int[] WARMTH_COLORS = { 0xFF6FB8FF, 0xFFFFF4D8, 0xFFFF6A3C };
    /**
     * Badge layout in pixels. The thermometer cells start at x -4 and step by 3, so the three
     * 2-wide cells sit at -4, -1 and 2. The cells span y -14 to -12, the wanted mark sits at -10,
     * and the text starts at 13.
     */
    private static final int CELL_LEFT = -4, CELL_STEP = 3, CELL_TOP = -14, FITS_TOP = -10, TEXT_TOP = 13;
    // glyphs for the countdown's colon and the servings' "x"
    private static final String[] COLON = { ".", "#", ".", "#", "." };
    /**
     * Five-row pixel glyphs in which '#' is a lit pixel. TIMES is three columns wide and COLON
     * one, the widths that text counts with.
     */
    private static final String[] TIMES = { "...", "#.#", ".#.", "#.#", "..." };

    /**
     * DONE_SWELL and DONE_TIME shape the pop when aging finishes. READY_BREATH is the gentle pulse
     * while something waits, and NEED_TIME is how many seconds the badge asks for a missing
     * vessel.
     */
    private static final float DONE_SWELL = 0.35F, DONE_TIME = 0.6F, READY_BREATH = 0.04F, NEED_TIME = 1.6F;
    // the progress bar on the dial
    private static final int BAR_LEFT = -7, BAR_TOP = 10, BAR_LENGTH = 14;

    /**
     * The recipe book painted on the book_open node. This behaviour opens, shuts, clicks, scrolls
     * and frames it.
     */
    private final RecipeBook book = new RecipeBook(new VatBook());
    /**
     * Per-stack answers to usable. The cache is cleared on open and whenever the waiting drink
     * changes, since a vessel's usability depends on that drink.
     */
    private final UsableCache usable = new UsableCache();
    /**
     * Vat recipes of the current level, reloaded when the scene is ready and when the station
     * opens; empty before either.
     */
    private List<KitchenVat.Aging> recipes = List.of();

    /**
     * Ingredient stacks as last copied from the state, compared with the new state to spot
     * arrivals.
     */
    private final ItemStack[] shown = new ItemStack[SLOTS];
    /**
     * Rest position and yaw of each slot's item in its pile, both set by layOut.
     */
    private final Vector3f[] laidAt = new Vector3f[SLOTS];
    private final float[] laidTurn = new float[SLOTS];
    /** Each item's place in the pile: which kind, and how many of that kind lie under it. */
    private final int[] kindOf = new int[SLOTS], layerOf = new int[SLOTS];
    /**
     * Number of distinct loose kinds counted by layOut; zero when nothing loose is shown.
     */
    private int kinds;
    /** The angle of kind k around the ring, eased as kinds come and go. */
    private final float[] share = new float[SLOTS];
    /**
     * Current animated position of each slot's item relative to the floor centre. Adding (8, 4, 8)
     * gives block pixels, as the landing mark and wakes do.
     */
    private final Vector3f[] at = new Vector3f[SLOTS];
    /**
     * Item last set on each food_ node, so its visual is replaced only when the slot's item
     * changes.
     */
    private final Item[] drawnFood = new Item[SLOTS];
    /**
     * Seconds until a slot's arrival starts, NaN when none is pending. While it is set, place
     * leaves the item alone and frame keeps the node unclickable.
     */
    private final float[] arriveIn = new float[SLOTS];
    /**
     * Seconds since a thrown item left the player, NaN when it is not flying. It is cleared once
     * it passes ARRIVE_TIME.
     */
    private final float[] flying = new float[SLOTS];
    /**
     * Start point of each arrival, as given by FromPlayer.point; mutated in place.
     */
    private final Vector3f[] arriveFrom = new Vector3f[SLOTS];
    /**
     * Hand motion bringing a slot's ingredient in, or null. It is stepped every frame and dropped
     * once its frame returns false.
     */
    private final KitchenMotions.Motion[] going = new KitchenMotions.Motion[SLOTS];
    /**
     * The running dipper motion, or null. draw starts a new one only when this is null, so only
     * one dip runs at a time.
     */
    private KitchenMotions.Dip dip;

    /**
     * time is the seconds since this behaviour was made. lid is the open fraction, from 0 shut to
     * 1 open.
     */
    private float time, lid;
    /**
     * Whether the lid was opening on the last frame, so the open sound plays once, when opening
     * starts.
     */
    private boolean wasOpening;
    /** The last lid request, shown at once until the synced state agrees or the request goes stale. */
    private Boolean lidAsked;
    /**
     * Time of the last lid request, used to let the request lapse after a second.
     */
    private float lidAskedAt;
    /**
     * Shown brew level from 0 to 1, eased towards the tank amount divided by 100.
     */
    private float level;
    /**
     * baseColor is the brew colour computed in refresh; shownColor is the colour last sent to the
     * brew node, and setting it to 0 forces a resend.
     */
    private int baseColor = 0xFF3F76E4, shownColor;
    /**
     * turned is the current's angle in radians. The other fields carry fractional particle counts
     * or countdowns from frame to frame.
     */
    private float turned, wakeClock, frost, steam, bubbles, edgePops, shimmer, seep, mist, glints, boilClock;
    /**
     * Keys describing the dial and thermometer meshes last built. badge rebuilds a mesh only when
     * its key changes, and onSceneReady resets both.
     */
    private String drawnDial = "", drawnThermo = "";
    /** The item currently drawn on the badge preview. */
    private Item shownDish;
    /**
     * Item last shown on the dish node, null when nothing is served.
     */
    private Item drawnServed;

    /**
     * What the badge shows: the result being made, else the waiting servings or served dish, else
     * empty. It is set in badgeState.
     */
    private ItemStack dish = ItemStack.EMPTY;
    /**
     * The recipe matched by the current ingredients, if any. The aging flag means exactly that
     * this is present.
     */
    private Optional<KitchenVat.Aging> making = Optional.empty();
    /**
     * Count of the waiting result, shown as xN when nothing is aging.
     */
    private int servings;
    /**
     * ready means a finished result is waiting. aging means a recipe matches the ingredients.
     * sawAging means progress above 0 has been seen since the last finish.
     */
    private boolean ready, aging, sawAging;
    /**
     * Finished-item count at the previous check, so that an increase can be noticed.
     */
    private int doneBefore;
    /**
     * Time of the last finish. Starting 10 seconds back keeps badgeSwell from popping when the
     * behaviour starts.
     */
    private float doneAt = -10F;
    /** The vessel being asked for when a drink is drawn without one: the badge preview shows it for a while. */
    private float needUntil = -10F;
    /**
     * The vessel item the preview asks for, or null when the needed ingredient lists no items.
     */
    private Item needed;
    /**
     * Copy of the waiting drink at the last refresh, so usable can answer without reading the live
     * state.
     */
    private ItemStack lastServings = ItemStack.EMPTY;

    /**
     * Fractional counts of fizz bubbles and rising particles, carried from frame to frame.
     */
    private float fizz, rising;

    /**
     * Fills the per-slot state: empty stacks, NaN timers meaning nothing is arriving or flying,
     * and one vector per slot that later code mutates in place rather than replacing.
     */
    public VatBehavior(StationView view) {
        Arrays.fill(shown, ItemStack.EMPTY);
        Arrays.fill(arriveIn, Float.NaN);
        Arrays.fill(flying, Float.NaN);
        for (int i = 0; i < SLOTS; i++) {
            laidAt[i] = new Vector3f();
            at[i] = new Vector3f();
            arriveFrom[i] = new Vector3f();
        }
    }

    /**
     * Runs when the scene is built. It clears every drawn cache so meshes, visuals and colour are
     * sent again to the fresh nodes, then sets the fixed tints and the badge plate's shape.
     */
    @Override
    public void onSceneReady(StationView view) {
        drawnDial = "";
        drawnThermo = "";
        shownDish = null;
        drawnServed = null;
        shownColor = 0;
        Arrays.fill(drawnFood, null);
        recipes = KitchenVat.recipes(view.level());

        view.node("dial").ifPresent(n -> n.setTint(DIAL_COLOR));
        view.node("dial_track").ifPresent(n -> n.setTint(TRACK_COLOR));
        view.node("thermo").ifPresent(n -> n.setTint(TRACK_COLOR));
        view.node("badge").ifPresent(n -> {
            n.setTint(PLATE_COLOR);
            // The plate is a 20 by 35 pixel body from (-10, -16), plus one-pixel strips above and
            // below that are a pixel shorter at each end, which clips the corners.
            var plate = MeshShape.builder();
            PotBehavior.pixels(plate, -10, -16, 20, 35);
            PotBehavior.pixels(plate, -9, -17, 18, 1);
            PotBehavior.pixels(plate, -9, 19, 18, 1);
            n.setShape(plate.build(), BADGE_TEXTURE, true);
        });
        // Drawn on top so the vat does not hide the readout.
        for (String part : BADGE_PARTS) view.node(part).ifPresent(n -> n.setOnTop(true));

        view.node("book_open").ifPresent(n -> n.setPainter(book));

        // the lid faces the side the block faces
        float turn = lidTurn(view.facing());
        view.node("lid").ifPresent(n -> n.rotateTo(0, turn, 0, 0));

        // The brew's wake look is set once; wakes are then left item by item in the wakes method.
        view.node("brew").ifPresent(n -> {
            n.setWakeLook(1.8F, 0.45F);
            n.setFloatingWake(0);
        });
        // Fills items, colour and badge state from the synced state right away.
        refresh(view);
    }

    /** The lid's turn about y for the block's facing. */
    static float lidTurn(Direction facing) {
        // Example: a north-facing block, yaw 180, gives 0; an east-facing one, yaw 270, gives -90.
        return Mth.wrapDegrees(180F - facing.toYRot());
    }

    @Override
    public void onOpen(StationView view) {
        // Recipes are reloaded and the usable cache cleared, so the inventory filter answers for
        // this level and this state.
        recipes = KitchenVat.recipes(view.level());
        usable.clear();
        view.setInventoryFilter(stack -> usable.test(stack, this::usable));
        book.opened(view);
        // Records the finished count at opening, so results finished while the station was closed
        // do not trigger the finishing effects.
        doneBefore = doneCount(view.state());
        // opened by using the vat with a usable item in hand: use that item right away
        var local = Minecraft.getInstance().player;
        // Only with an empty cursor. The source is the selected hotbar slot, and stackWise is
        // false.
        if (local != null && view.openedByUse() && local.inventoryMenu.getCarried().isEmpty()
                && usable(local.getMainHandItem()))
            use(view, local.getInventory().selected, local.getMainHandItem(), false);
        refresh(view);
    }

    @Override
    public void onClose(StationView view) {
        book.shut(view);
        refresh(view);
    }

    @Override
    public void onStateChanged(StationView view, StationState.Changes changes) {
        refresh(view);
    }

    @Override
    public boolean holdsBlock(StationView view) {
        // True only once use has ended while the lid has not yet fully shut.
        return !view.isInUse() && lid > 0;
    }

    /**
     * An ingredient is usable if any recipe's ingredient list accepts it. A vessel is usable only
     * when it fits the drink seen at the last refresh. An empty stack never is.
     */
    private boolean usable(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // a vessel is usable only for the drink that is waiting
        if (isContainer(stack)) return containerFor(drinkWaiting()).map(c -> c.test(stack)).orElse(false);
        return recipes.stream()
                .anyMatch(recipe -> recipe.ingredients().stream().anyMatch(i -> i.test(stack)));
    }

    /** Whether the stack is some recipe's vessel. */
    private boolean isContainer(ItemStack stack) {
        return KitchenVat.isContainer(recipes, stack);
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        // Unusable stacks return false, leaving the shift-click unhandled here.
        if (!usable(stack)) return false;
        use(view, slot, stack, true);
        return true;
    }

    /**
     * Ingredients are sent by inventory slot, and the server moves them; stackWise matters only
     * for vessel draws.
     */
    private void use(StationView view, int slot, ItemStack stack, boolean stackWise) {
        // a vessel draws what is waiting; anything else goes in as an ingredient
        if (isContainer(stack)) {
            draw(view, stackWise, slot);
            return;
        }
        var how = new CompoundTag();
        how.putInt("from", slot);
        // Nothing is shown locally here; the item appears when the state change reaches refresh.
        view.sendAction("put", how);
        // putting something in opens the lid unless it is open or aging is under way
        if (!isLidOpen(view) && view.state().getControl("progress") <= 0F) askLid(view, true);
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        // The book takes any mouse button, while other nodes react only to the left button.
        if (event instanceof SceneEvent.Click click && click.node().equals("book_open")) {
            book.click(view, click.button());
        } else if (event instanceof SceneEvent.Click click && click.button() == 0) {
            clicked(view, click.node());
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
        // Scrolling is consumed only over the book, and only if the book accepts it.
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        // a vessel clicked on the mouth or the served dish draws the waiting drink
        if (("mouth".equals(node) || "served".equals(node)) && isContainer(stack)
                && !drinkWaiting(view).isEmpty()) {
            // A from of -1 means the vessel is the stack on the cursor.
            draw(view, shift, -1);
            return true;
        }
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        return clicked(view, node);
    }

    /** Clicks on the lid toggle it; clicks on the served dish take it, all of it with shift held. */
    private boolean clicked(StationView view, String node) {
        // Returns false for nodes it does not handle, so onItemClick reports the click as not
        // consumed.
        switch (node) {
            case "lid" -> askLid(view, !isLidOpen(view));
            case "served" -> draw(view, Screen.hasShiftDown(), -1);
            default -> { return false; }
        }
        return true;
    }

    /** The waiting drink as last seen in {@link #refresh}. */
    private ItemStack drinkWaiting() {
        // Read by usable and the inventory filter; it changes only when refresh runs.
        return lastServings;
    }

    /** The waiting drink in the current state. */
    private ItemStack drinkWaiting(StationView view) {
        return view.state().getItem(VatStation.SERVINGS_SLOT);
    }

    private Optional<Ingredient> containerFor(ItemStack drink) {
        // Empty when no recipe bottles this drink.
        return KitchenVat.bottling(recipes, drink)
                .map(KitchenVat.Aging::container);
    }

    /**
     * Takes the waiting drink with a fitting vessel or, when no drink waits, the served dish. The
     * drink wins when both are present.
     */
    private void draw(StationView view, boolean stackWise, int from) {
        var drink = drinkWaiting(view);
        var served = view.state().getItem(VatStation.SERVED_SLOT);
        if (drink.isEmpty() && served.isEmpty()) return;
        // a waiting drink needs the right vessel in hand
        var local = Minecraft.getInstance().player;
        if (!drink.isEmpty()) {
            Optional<Ingredient> container = containerFor(drink);
            // the vessel: the cursor for a click on the scene, otherwise the inventory slot
            ItemStack brought = local == null ? ItemStack.EMPTY
                    : from < 0 ? local.inventoryMenu.getCarried() : local.getInventory().getItem(from);
            // A recipe-less drink, an empty hand or cursor, or a non-matching stack all stop the
            // draw with the bass cue, and no action is sent.
            if (container.isEmpty() || brought.isEmpty() || !container.get().test(brought)) {
                // no fitting vessel: the badge shows the one needed
                needUntil = time + NEED_TIME;
                // The first item the vessel ingredient lists, or null if it lists none. A null
                // leaves the preview showing the dish.
                needed = container.map(c -> c.getItems().length > 0 ? c.getItems()[0].getItem() : null)
                        .orElse(null);
                view.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), "badge", 0.3F, 0.7F);
                return;
            }
            // The dipper animation starts only when none is running, but the take action is sent
            // either way.
            if (dip == null) dipFrom(view, brought.getItem(), drink.getItem());
        } else {
            view.playSound(SoundEvents.ITEM_PICKUP, "served", 0.35F, 1.2F);
        }
        var take = new CompoundTag();
        // "all" carries the stack-wise flag, and "from" the inventory slot, or -1 for the cursor.
        take.putBoolean("all", stackWise);
        take.putInt("from", from);
        view.sendAction("take", take);
    }

    /** Starts the dipper: the empty vessel goes over the brew, dips, and leaves filled towards the player. */
    private void dipFrom(StationView view, Item container, Item dish) {
        // Without a dipper node there is no animation, though draw still sends its action.
        var ladle = view.node("dipper");
        if (ladle.isEmpty()) return;
        var over = new Vector3f(DIP_AT.x, surface() + 3F, DIP_AT.z);
        // End point 26 pixels from the player, or a fixed point above the block when none is
        // found.
        var away = FromPlayer.point(view, 26F, 0, 1).orElse(new Vector3f(8, 24, 0));
        KitchenMotions.showItem(ladle.get(), container, DIP_SIZE, -1);
        ladle.get().moveTo(over.x, over.y, over.z, 0);
        ladle.get().rotateTo(0, 0, 0, 0);
        float surface = 0.45F;
        // The dip follows the live surface height through this::surface and fills with the brew's
        // shown colour made opaque. The fill sound plays through the callback.
        dip = new KitchenMotions.Dip(ladle.get(), dish, over, new Vector3f(), away,
                this::surface, view.node("brew").orElse(null), surface, DIP_SIZE,
                0xFF00_0000 | shownColor,
                () -> view.playSound(SoundEvents.BOTTLE_FILL, "brew", 0.45F, 1.0F));
    }

    /** Whether the lid should stand open: a pending request wins until the synced state confirms it
     *  or it is older than a second. */
    private boolean isLidOpen(StationView view) {
        boolean synced = view.state().getControl("lid") > 0.5F;
        // Example: the lid is asked open at time 5 while the synced state says shut. At 5.4 it
        // still shows open; at 6.1, or as soon as the synced state turns open, the request is
        // dropped and the synced value rules.
        if (lidAsked != null && (lidAsked == synced || time - lidAskedAt > 1F)) lidAsked = null;
        return lidAsked != null ? lidAsked : synced;
    }

    /** Asks the server to open or shut the lid, remembering the request. */
    private void askLid(StationView view, boolean open) {
        // Recorded before sending, so isLidOpen shows the change on the very next frame.
        lidAsked = open;
        lidAskedAt = time;
        var data = new CompoundTag();
        data.putBoolean("open", open);
        view.sendAction("lid", data);
    }

    /**
     * Reads the synced state into local fields. The order matters: layOut needs the copied stacks,
     * and the colour, dish and badge are read last from the same state.
     */
    private void refresh(StationView view) {
        var state = view.state();
        // the usable cache depends on the waiting drink
        var carried = state.getItem(VatStation.SERVINGS_SLOT);
        // A different waiting item changes which vessels are usable.
        if (!ItemStack.isSameItem(carried, lastServings)) usable.clear();
        lastServings = carried.copy();

        var items = state.getItems("ingredients");
        // Arrivals are animated only when the total item count grew, so removals and swaps do not
        // look like throws.
        boolean more = Arrays.stream(items).mapToInt(ItemStack::getCount).sum()
                > Arrays.stream(shown).mapToInt(ItemStack::getCount).sum();
        var arrivals = new ArrayList<Integer>();
        int count = Math.min(SLOTS, items.length);
        for (int i = 0; i < count; i++) {
            // A slot arrives when it now holds a different item than shown and the view is
            // focused. A grown stack of the same item does not arrive.
            if (!items[i].isEmpty() && (shown[i].isEmpty() || !ItemStack.isSameItem(items[i], shown[i]))
                    && view.isFocused() && more) arrivals.add(i);
            // An emptied slot cancels its pending arrival, its flight and any hand motion.
            if (items[i].isEmpty()) {
                arriveIn[i] = Float.NaN;
                flying[i] = Float.NaN;
                if (going[i] != null) {
                    going[i].stop();
                    going[i] = null;
                }
            }
            shown[i] = items[i].copy();
        }
        layOut();
        // new items arrive from the player, staggered one after another
        for (int k = 0; k < arrivals.size(); k++) {
            int i = arrivals.get(k);
            // Each arrival gets its own start point, chosen by its index among this refresh's
            // arrivals.
            var from = FromPlayer.point(view, 26F,
                    k, arrivals.size());
            // When no start point is found, the item just appears in place.
            if (from.isPresent()) {
                // Staggered starts: with three arrivals the delays are 0, 0.14 and 0.28 seconds.
                arriveIn[i] = k * ARRIVE_STAGGER;
                arriveFrom[i].set(from.get());
                view.node(ITEM_NODES[i]).ifPresent(n -> n.setVisible(false));
            }
        }
        baseColor = mixedColor(view);
        served(view);
        badgeState(view);
    }

    private static boolean isPoured(ItemStack stack) {
        return KitchenTags.is(stack, KitchenTags.POURED);
    }

    private static boolean dissolves(ItemStack stack) {
        return KitchenTags.is(stack, KitchenTags.DISSOLVES);
    }

    /** Whether the stack shows as a loose item: poured and dissolving ingredients go into the brew. */
    private static boolean isSeen(ItemStack stack) {
        return !stack.isEmpty() && !isPoured(stack) && !dissolves(stack);
    }

    /** Groups the loose ingredients by kind, in slot order, and stacks each kind on its own pile spot;
     *  the others are put aside. */
    private void layOut() {
        // Example: carrot, carrot, onion, a poured water, empty, empty gives kinds 2. The carrots
        // stack at (2.6, 0, 1.6) and (2.6, 0.3, 1.6), turned 0 and 38 degrees, and the onion sits
        // at (-2.6, 0, 1.6), turned 25. The water and both empties are put aside at x -2, 0 and 2.
        var seen = new ArrayList<Item>();
        for (var stack : shown) if (isSeen(stack) && !seen.contains(stack.getItem())) seen.add(stack.getItem());
        kinds = seen.size();
        // At least one entry, so the array exists even when no kind is seen.
        var layers = new int[Math.max(1, kinds)];
        int hidden = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (!isSeen(shown[i])) {
                // Put-aside slots are spread 2 pixels apart along x, behind the piles, in slot
                // order.
                laidAt[i].set(-2F + 2F * hidden++, 0F, -2.5F);
                laidTurn[i] = 0F;
                kindOf[i] = -1;
                continue;
            }
            int kind = seen.indexOf(shown[i].getItem());
            // Row by number of kinds, column by kind; the min clamps keep both indices inside the
            // six-row table.
            var place = PILES[Math.min(kinds, PILES.length) - 1][Math.min(kind, PILES.length - 1)];
            int layer = layers[kind]++;
            kindOf[i] = kind;
            layerOf[i] = layer;
            laidAt[i].set(place[0], PILE_STEP * layer, place[1] + PILE_BACK);
            laidTurn[i] = PILE_TURN * layer + 25F * kind;
        }
    }

    /** The brew's base colour: a waiting result's own colour, or the weighted mix of the waiting drink
     *  and the poured ingredients, shaded. */
    private int mixedColor(StationView view) {
        // Precedence: a non-drink result, then a known drink, then a weighted mix. With nothing to
        // mix, the previous colour stays.
        var drink = view.state().getItem(VatStation.SERVINGS_SLOT);
        float r = 0, g = 0, b = 0, total = 0;
        // a waiting result that is not a drink shows its own colour, paled towards cream
        if (!drink.isEmpty() && !KitchenVat.isDrink(recipes, drink)) {
            return KitchenLooks.mix(0xFF00_0000 | FoodColors.main(drink), CREAM, MASS_PALE);
        }
        // a known drink shows as itself
        if (!drink.isEmpty() && VatDrinks.of(drink).isPresent()) {
            return drinkColor(drink);
        }

        if (!drink.isEmpty()) {
            int color = drinkColor(drink);
            float weight = drink.getCount();
            r += ((color >> 16) & 0xFF) * weight;
            g += ((color >> 8) & 0xFF) * weight;
            b += (color & 0xFF) * weight;
            total += weight;
        }
        // poured ingredients colour the brew too; a bucket counts three times
        for (var stack : shown) {
            if (stack.isEmpty() || !isPoured(stack)) continue;
            int color = KitchenLooks.liquidColor(stack);
            // Weight is the stack count, tripled when the item's crafting remainder is a bucket.
            float weight = stack.getCount() * (stack.getItem().getCraftingRemainingItem() == Items.BUCKET ? 3F : 1F);
            r += ((color >> 16) & 0xFF) * weight;
            g += ((color >> 8) & 0xFF) * weight;
            b += (color & 0xFF) * weight;
            total += weight;
        }
        // Keeps the previous colour instead of going black when nothing contributes.
        if (total <= 0F) return baseColor;
        // Example: two drinks of red 200 and one bucket of white 255 give r = (400 + 765) / 5 =
        // 233, shaded by 0.8 to 186. Green and blue come to 765 / 5 = 153, shaded to 122.
        return 0xFF00_0000 | Math.round(r / total * IN_SHADE) << 16
                | Math.round(g / total * IN_SHADE) << 8 | Math.round(b / total * IN_SHADE);
    }

    /** A drink's colour: its definition's own, or the stack's main colour made vivid. */
    private static int drinkColor(ItemStack drink) {
        return VatDrinks.of(drink).map(KegLiquids.Drink::color)
                .orElseGet(() -> vivid(FoodColors.main(drink)));
    }

    /** The colour with raised saturation and slightly lowered brightness. */
    static int vivid(int rgb) {
        // Example: saturation 0.5 becomes 0.9 and brightness 0.8 becomes 0.76. Any saturation of
        // 0.5625 or more is capped at 1.
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
        return 0xFF00_0000 | Color.HSBtoRGB(hsb[0], Math.min(1F, hsb[1] * 1.6F + 0.1F), Math.min(1F, hsb[2] * 0.95F));
    }

    /** Shows the served dish: as a block if it is one with a model, otherwise as a flat item. */
    private void served(StationView view) {
        var stack = view.state().getItem(VatStation.SERVED_SLOT);
        var item = stack.isEmpty() ? null : stack.getItem();
        // The dish node is rebuilt only when the served item changes.
        if (item != drawnServed) {
            drawnServed = item;
            view.node("dish").ifPresent(n -> {
                n.setVisible(item != null);
                if (item == null) return;
                float size = blockExtent(item);
                if (size > 0) {
                    n.setVisual(Visual.ofBlock(((BlockItem) item).getBlock().defaultBlockState()));
                    n.rotateTo(0, 0, 0, 0);
                    // A full cube, 16 pixels wide, is scaled by 8 / 16 = 0.5. Anything 13 or fewer
                    // pixels wide is capped at 0.6.
                    n.scaleTo(Math.min(DISH_BLOCK_SCALE, DISH_BLOCK / size), 0);
                    n.moveTo(0, 0, PILE_BACK, 0);
                } else {
                    // Flat items are laid face up and raised slightly off the floor.
                    n.setVisual(Visual.ofItem(item).withAnchor(ICON_MIDDLE));
                    n.rotateTo(-90F, 0, 0, 0);
                    n.scaleTo(0.65F, 0);
                    n.moveTo(0, 0.15F, PILE_BACK, 0);
                }
            });
        }
        // the served node shows whenever a dish or a drink waits
        boolean waiting = item != null || !view.state().getItem(VatStation.SERVINGS_SLOT).isEmpty();
        view.node("served").ifPresent(n -> n.setVisible(waiting));
    }

    /** The horizontal extent in pixels of a block item's shape, or 0 for anything not drawn as a block model. */
    private static float blockExtent(Item item) {
        // Example: a full cube's bounds are 1 by 1, giving 16, and a slab gives the same.
        if (!(item instanceof BlockItem blockItem)) return 0F;
        var state = blockItem.getBlock().defaultBlockState();
        // Blocks not rendered as a model fall back to the flat item view.
        if (state.getRenderShape() != RenderShape.MODEL) return 0F;
        var shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) return 0F;
        var box = shape.bounds();
        return (float) Math.max(box.getXsize(), box.getZsize()) * 16F;
    }

    /** The number of finished items waiting: served dishes plus servings. */
    private static int doneCount(StationState state) {
        return state.getItem(VatStation.SERVED_SLOT).getCount()
                + state.getItem(VatStation.SERVINGS_SLOT).getCount();
    }

    /** Reads what the vat is making or holding, and notices when aging has finished. */
    private void badgeState(StationView view) {
        var state = view.state();
        float progress = state.getControl("progress");
        var reserved = state.getItem(VatStation.SERVINGS_SLOT);
        var arrived = state.getItem(VatStation.SERVED_SLOT);
        // The matched recipe comes from the current ingredients, whatever the progress.
        making = KitchenVat.matchingPlaces(recipes,
                state.getItems("ingredients"));
        aging = making.isPresent();
        servings = 0;
        ready = false;
        if (making.isPresent()) {
            dish = making.get().result();
        } else if (!reserved.isEmpty() || !arrived.isEmpty()) {
            // The waiting servings win over the served dish.
            dish = reserved.isEmpty() ? arrived : reserved;
            servings = dish.getCount();
            ready = true;
        } else {
            dish = ItemStack.EMPTY;
        }
        if (progress > 0) sawAging = true;

        // more finished items after aging was seen: the aging is done
        int done = doneCount(state);
        // Example: doneBefore is 0, aging has been seen, and the state now shows one serving, so
        // done fires once. sawAging stays true only if progress is still above 0.
        if (done > doneBefore && sawAging) {
            sawAging = progress > 0;
            done(view);
        }
        // Updated every time, so drops from taking items are simply absorbed.
        doneBefore = done;
    }

    /**
     * Finishing effects: a ripple and steam always, with chimes and glints only while the station
     * is in use.
     */
    private void done(StationView view) {
        doneAt = time;
        view.node("brew").ifPresent(n -> n.ripple(8, 8, 0.6F));
        view.spawnOnLiquid(DiegesisParticles.STEAM, "brew", 8, STEAM_COLOR, STEAM_RISE);
        if (view.isInUse()) {
            view.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.35F, 1.26F);
            view.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.3F, 1.5F);
            view.spawnOnLiquid(DiegesisParticles.GLINT, "brew", 6, -6496, new Vector3f(0, 2, 0));
        }
    }

    @Override
    public void frame(StationView view, float dt) {
        this.time += dt;
        boolean focused = view.isInUse();
        // The lid stands open only while the station is in use; otherwise it falls shut.
        boolean lidOpen = focused && isLidOpen(view);

        // the lid swings open with an ease and a bounce, and falls shut
        float previous = lid;
        // A linear fraction over LID_TIME: from shut, fully open takes 0.45 seconds, and shutting
        // takes the same.
        lid = lidOpen ? Math.min(1F, lid + dt / LID_TIME) : Math.max(0F, lid - dt / LID_TIME);
        // The open sound plays when opening begins, the shut sound when the lid reaches 0, and a
        // knock when it reaches fully open.
        if (lidOpen && !wasOpening && previous < 1F)
            view.playSound(SoundEvents.BARREL_OPEN, "lid", 0.45F, 0.95F + view.level().random.nextFloat() * 0.1F);
        if (previous > 0F && lid <= 0F)
            view.playSound(SoundEvents.BARREL_CLOSE, "lid", 0.45F, 0.95F + view.level().random.nextFloat() * 0.1F);
        if (previous < 1F && lid >= 1F) view.playSound(SoundEvents.WOOD_HIT, "lid", 0.35F, 0.9F);
        wasOpening = lidOpen;
        float eased = lidOpen ? KitchenMotions.out(lid) : lid * lid;
        // Example: at lid 0.875 the bounce is 4 × sin(pi / 2) = 4 degrees over the eased angle. At
        // lid 1 it is back to 0, leaving 110.
        float bounce = lidOpen && lid > 0.75F ? LID_BOUNCE * Mth.sin((lid - 0.75F) / 0.25F * Mth.PI) : 0F;
        float angle = LID_OPEN * eased + bounce;
        view.node("hinge").ifPresent(n -> n.rotateTo(angle, 0, 0, 0));

        // the scene's own body and lid are shown only while the block itself is hidden
        boolean whole = view.isBlockHidden();
        for (String part : VAT_PARTS) view.node(part).ifPresent(n -> n.setVisible(whole));
        // The inside is drawn only while the scene's body shows and the lid is not fully shut.
        boolean inside = whole && lid > 0F;
        var warmth = KitchenVat.temperature(view.level().getBlockState(view.pos()));

        float progress = view.state().getControl("progress");
        float brewed = view.state().getTank("brew").amount();
        // Emptiness follows the tank amount, not the eased level.
        boolean hasBrew = brewed > 0;
        liquid(view, dt, inside, warmth, progress, hasBrew);

        // the brew turns, faster when hot; a cold or empty vat stands still
        float stir = !hasBrew || warmth == KitchenVat.Temperature.COLD ? 0F
                : warmth == KitchenVat.Temperature.HOT ? HOT_CURRENT : CALM_CURRENT;
        // turned is in radians. A hot vat adds 0.55 per second, about one full turn in 11 seconds.
        turned += dt * stir;
        view.node("brew").ifPresent(n -> n.setCurrent(stir));

        // items can be taken only once the lid is fully open
        boolean reachable = lidOpen && lid >= 1F;
        // Per slot, in order: update the food visual, advance the arrival and flight, place the
        // item, then step any hand motion.
        for (int i = 0; i < SLOTS; i++) {
            food(view, i);
            arrive(view, i, dt);
            place(view, i, dt, inside, hasBrew);
            // Items are clickable only with the lid fully open and nothing arriving or flying in
            // that slot.
            boolean show = reachable && Float.isNaN(arriveIn[i]) && Float.isNaN(flying[i]);
            view.node(ITEM_NODES[i]).ifPresent(n -> n.setEnabled(show));
            if (going[i] != null && !going[i].frame(view, dt)) going[i] = null;
        }
        // Wakes are left only while the inside shows brew and the brew is turning.
        wakes(view, dt, inside && hasBrew && stir > 0F);
        if (dip != null && !dip.frame(view, dt)) dip = null;
        view.node("dish").ifPresent(n -> n.setVisible(inside && drawnServed != null));
        view.node("served").ifPresent(n -> n.setEnabled(reachable));
        view.node("mouth").ifPresent(n -> n.setEnabled(reachable));

        heat(view, dt, warmth, inside, hasBrew);
        cold(view, dt, warmth, inside);

        book.frame(view, dt);
        float appear = RecipeBook.appear(view);
        // The badge is shown only once the book is here and has appeared past a small threshold.
        boolean cookHere = focused && RecipeBook.isWorkedAt(view) && appear > 0.08F;
        badge(view, cookHere, warmth, lidOpen);
        // the badge scales in with the book and swells when aging finishes
        float swell = badgeSwell();
        for (String part : BADGE_PARTS) view.node(part).ifPresent(n -> n.scaleTo(appear * swell, 0));
    }

    // === the brew pool ============================================================

    private void liquid(StationView view, float dt, boolean inside, KitchenVat.Temperature warmth,
                        float progress, boolean hasBrew) {
        var brew = view.node("brew");
        if (brew.isEmpty()) return;
        var node = brew.get();

        // the level follows the tank, 100 being full
        float target = view.state().getTank("brew").amount() / 100F;
        // Eased by dt × 3 each frame: at 60 frames a second about 5% of the gap closes per frame.
        // A tank of 50 targets 0.5, a surface at 10.
        level = Mth.lerp(Math.min(1F, dt * 3F), level, target);
        // an aging drink turns towards its result's colour
        int color = baseColor;
        // Only once aging is under way and its result is a drink; making is always present when
        // aging is true.
        if (aging && progress > 0 && KitchenVat.isDrink(recipes, making.get().result()))
            color = KitchenLooks.mix(baseColor, drinkColor(making.get().result()),
                    TURNING * KitchenMotions.smooth(progress));
        // frost chills the colour, except for a brew with cream in it
        boolean dairy = view.state().getTank("brew").amountOf(VatLogic.CREAM_LIQUID) > 0;
        if (!dairy) color = KitchenLooks.mix(color, CHILLED, CHILL * KitchenMotions.smooth(frost));
        // The brew node gets a new colour only when it changes.
        if (color != shownColor) { shownColor = color; node.setLiquidColor(color); }
        node.setVisible(inside);

        // foam: the waiting drink's own head, or a brewing drink's growing head if that is higher
        var answer = view.state().getItem(VatStation.SERVINGS_SLOT);
        var sealed = VatDrinks.of(answer);
        var brewed = aging && progress > 0
                ? VatDrinks.of(making.get().result()).filter(KegLiquids.Drink::brewed)
                : Optional.<KegLiquids.Drink>empty();
        boolean cold = warmth == KitchenVat.Temperature.COLD;
        float head = 0F;
        int headColor = 0xF4FAF0D2;
        // The foam colour defaults to a pale cream when the drink gives none or the brewing head
        // wins.
        if (sealed.isPresent() && sealed.get().foam() > 0) {
            head = sealed.get().foam();
            headColor = sealed.get().foamColor();
        }
        if (brewed.isPresent()) {
            // The brewing head grows with progress up to 0.45, and replaces the drink's own head
            // only when higher.
            float brewing = BREWING_HEAD * KitchenMotions.smooth(progress);
            if (brewing > head) { head = brewing; headColor = 0xF4FAF0D2; }
        }
        // Cold or empty vats show no foam. Mottle never drops below SMOOTH_GRID while there is
        // brew.
        node.setFoam(hasBrew && !cold ? head : 0F, headColor);
        node.setMottle(hasBrew
                ? Math.max(SMOOTH_GRID, sealed.map(KegLiquids.Drink::mottle).orElse(0F)) : 0F);

        // a waiting drink fizzes and sends up its own particles, unless the vat is cold
        if (inside && hasBrew && !cold && sealed.isPresent()) {
            // Fractional counts accumulate: a fizz rate of 3 per second at 60 frames spawns one
            // bubble every 20 frames, and the remainder carries over.
            fizz += dt * sealed.get().fizz();
            if (fizz >= 1F) {
                view.spawnInLiquid(DiegesisParticles.BUBBLE, "brew", (int) fizz, BUBBLE_COLOR, RISE);
                fizz -= (int) fizz;
            }
            if (sealed.get().rising() != null) {
                rising += dt * sealed.get().risingRate();
                if (rising >= 1F) {
                    view.spawnOnLiquid(sealed.get().rising(), "brew", (int) rising, sealed.get().risingColor(),
                            new Vector3f(0, 2, 0));
                    rising -= (int) rising;
                }
            }
        }

        // slow bubbles while aging at normal temperature
        if (inside && hasBrew && aging && warmth == KitchenVat.Temperature.NORMAL) {
            // Shares the bubbles accumulator with heat, which adds only when hot, while this adds
            // only at normal temperature.
            bubbles += dt * AGING_BUBBLES;
            if (bubbles >= 1F) {
                view.spawnInLiquid(DiegesisParticles.BUBBLE, "brew", (int) bubbles, BUBBLE_COLOR, RISE);
                bubbles -= (int) bubbles;
            }
        }
    }

    // === the hearth ==============================================================

    private void heat(StationView view, float dt, KitchenVat.Temperature warmth, boolean inside, boolean hasBrew) {
        boolean lit = warmth == KitchenVat.Temperature.HOT;
        view.node("brew").ifPresent(n -> {
            n.setAgitation(lit && hasBrew ? HOT_AGITATION : 0F);
            n.setEdgeBoil(lit && hasBrew ? HOT_EDGE : 0F);
        });
        // the boiling loop is quieter with the lid shut
        view.loopSound("boil", PotSounds.BODY, lit && hasBrew ? lid <= 0F ? BOIL_SHUT_VOLUME : BOIL_VOLUME : 0F, 1F);
        // The loop is set every frame, at zero volume when the vat is not hot or is empty.
        // Everything after this applies only to a hot vat.
        if (!lit) return;

        var random = view.level().random;
        if (inside && hasBrew) {
            // Spawns 6 bubbles, 14 edge pops and 6 steam puffs per second while the brew shows.
            bubbles += dt * HOT_BUBBLES;
            if (bubbles >= 1F) {
                view.spawnInLiquid(DiegesisParticles.BUBBLE, "brew", (int) bubbles, BUBBLE_COLOR, RISE);
                bubbles -= (int) bubbles;
            }
            edgePops += dt * HOT_EDGE_POPS;
            if (edgePops >= 1F) {
                view.spawnAtLiquidEdge(DiegesisParticles.BUBBLE_POP, "brew", (int) edgePops, BUBBLE_COLOR,
                        EDGE_BUBBLE_SIZE);
                edgePops -= (int) edgePops;
            }
            steam += dt * HOT_STEAM;
            if (steam >= 1F) {
                view.spawnOnLiquid(DiegesisParticles.STEAM, "brew", (int) steam, STEAM_COLOR, STEAM_RISE);
                steam -= (int) steam;
            }
            // A boil cue every 3.5 seconds with a slightly varied pitch. The clock starts at 0, so
            // the first cue plays at once.
            boilClock -= dt;
            if (boilClock <= 0F) {
                boilClock = BOIL_EVERY;
                view.playSound(FarmersDelightContent.BOIL_SOUP, "brew", 0.7F, 0.9F + 0.1F * random.nextFloat());
            }
        }
        // heat shimmers above an open lid, or above visible brew
        if (lid > 0F || inside && hasBrew) {
            // Shimmer rises at 16.5 pixels above the block's centre column.
            shimmer += dt * HOT_SHIMMER;
            if (shimmer >= 1F) {
                view.spawnParticles(HandsOnDelightClient.HEAT, new Vector3f(8, 16.5F, 8),
                        new Vector3f(0, 3, 0), 4F, (int) shimmer, 0x48FFFFFF);
                shimmer -= (int) shimmer;
            }
        }
        // with the lid shut, steam seeps out along its edges
        if (lid <= 0F && hasBrew) {
            // Three puffs per second. Each picks a side and a point 2.5 to 13.5 pixels along it, 2
            // pixels in from the edge, just above the lid.
            seep += dt * SEEP_RATE;
            if (seep >= 1F) {
                seep -= 1F;
                int side = random.nextInt(4);
                float along = 2.5F + random.nextFloat() * 11F;
                float inset = 2F;
                // Side 0 is low x, 1 high x, 2 low z, 3 high z; the other axis takes the random
                // point.
                float x = side == 0 ? inset : side == 1 ? 16 - inset : along;
                float z = side == 2 ? inset : side == 3 ? 16 - inset : along;
                // drifting outwards from its side and up
                var out = new Vector3f(side == 0 ? -1.2F : side == 1 ? 1.2F : 0,
                        3F, side == 2 ? -1.2F : side == 3 ? 1.2F : 0);
                view.spawnParticles(DiegesisParticles.STEAM, new Vector3f(x, 16.1F, z), out, 0.6F, 1, STEAM_COLOR);
            }
        }
    }

    // === the cold ===================================================================

    /** A cold vat grows rime over {@link #FROST_TIME}, with a frost ring just under the brew's surface,
     *  mist rolling off the sides and occasional glints; it all fades as the vat warms. */
    private void cold(StationView view, float dt, KitchenVat.Temperature warmth, boolean inside) {
        boolean rimed = warmth == KitchenVat.Temperature.COLD;
        // Frost ramps to 1 over FROST_TIME while cold and back down at the same rate otherwise, so
        // the effects fade instead of cutting off.
        frost = rimed ? Math.min(1F, frost + dt / FROST_TIME) : Math.max(0F, frost - dt / FROST_TIME);
        // Alpha is RIME_ALPHA scaled by the eased frost, placed in the top byte over the rime
        // colour.
        int tint = Math.round(RIME_ALPHA * KitchenMotions.smooth(frost)) << 24 | RIME;
        // Below 0.01 the frost nodes are hidden.
        boolean shown = frost > 0.01F;
        view.node("frost").ifPresent(n -> { n.setVisible(shown); n.setTint(tint); });
        boolean hasBrew = view.state().getTank("brew").amount() > 0;
        float ringY = surface() - RING_UNDER;
        view.node("frost_ring").ifPresent(n -> { n.setVisible(shown && inside && hasBrew); n.setTint(tint); n.moveTo(0, ringY, 0, 0); });
        // Mist and glints spawn only while the vat is actually cold, though the rime keeps fading
        // afterwards.
        if (!rimed) return;

        var random = view.level().random;
        // mist sinking off the sides
        mist += dt * MIST_RATE;
        // Four mist puffs per second, each just outside a side, sinking and drifting outwards.
        if (mist >= 1F) {
            mist -= 1F;
            int side = random.nextInt(4);
            float along = random.nextFloat() * 16F;
            float inset = 0.2F;
            float x = side == 0 ? -inset : side == 1 ? 16 + inset : along;
            float z = side == 2 ? -inset : side == 3 ? 16 + inset : along;
            var out = new Vector3f(side == 0 ? -0.8F : side == 1 ? 0.8F : 0, -2.6F,
                    side == 2 ? -0.8F : side == 3 ? 0.8F : 0);
            view.spawnParticles(DiegesisParticles.STEAM, new Vector3f(x, 16.3F, z), out, 0.5F, 1, MIST_COLOR);
        }
        // glints at the brew's edge or on the barrel's sides
        glints += dt * GLINT_RATE * frost;
        if (glints >= 1F) {
            glints -= 1F;
            // With the inside showing, half of the glints sit just above the brew along its near
            // or far z edge. The rest sit on the barrel's x sides, in the lower 6 pixels.
            var at = inside && random.nextBoolean()
                    ? new Vector3f(2.2F + random.nextFloat() * 11.6F, surface() + 0.4F,
                                   random.nextBoolean() ? 2.2F : 13.8F)
                    : new Vector3f(random.nextBoolean() ? -0.1F : 16.1F,
                                   random.nextFloat() * 6F, random.nextFloat() * 16F);
            view.spawnParticles(DiegesisParticles.GLINT, at, new Vector3f(), 0.1F, 1, GLINT_COLOR);
        }
    }

    /** The height of the brew's surface, following {@link #level}. */
    private float surface() {
        // Example: level 0.5 gives 4 + 12 × 0.5 = 10 pixels.
        return FLOOR + DEPTH * level;
    }

    // === the stack ===============================================================

    private void food(StationView view, int slot) {
        // Only loose items get a food_ visual; poured, dissolving or empty slots hide it.
        var stack = isSeen(shown[slot]) ? shown[slot].getItem() : null;
        if (stack == drawnFood[slot]) return;
        drawnFood[slot] = stack;
        view.node("food_" + slot).ifPresent(n -> {
            n.setVisible(stack != null);
            if (stack != null) n.setVisual(Visual.ofItem(stack).withAnchor(ICON_MIDDLE));
        });
    }

    /**
     * Two phases per slot. First it counts down the staggered delay and starts the motion; a
     * thrown item then flies for ARRIVE_TIME and lands.
     */
    private void arrive(StationView view, int slot, float dt) {
        if (!Float.isNaN(arriveIn[slot])) {
            arriveIn[slot] -= dt;
            if (arriveIn[slot] > 0) return;
            arriveIn[slot] = Float.NaN;
            var stack = shown[slot];
            // Hand motions need the slot's hand node; without it, even poured items are thrown.
            var hand = view.node("hand_" + slot).orElse(null);
            // poured ingredients are poured in by a hand, dissolving ones shaken in
            var jug = view.node("brew").orElse(null);
            DoubleSupplier surface = this::surface;
            var dropAt = new Vector3f(POUR_X, 0,
                    POUR_Z + POUR_SPREAD * ((slot % 3) - 1));
            if (hand != null && isPoured(stack)) {
                if (jug != null) jug.holdLevel(KitchenMotions.Pour.pouredBy(stack) - 0.5F, 0.6F);
                going[slot] = new KitchenMotions.Pour(hand, "pour_" + slot, stack,
                        arriveFrom[slot], dropAt, surface, "brew", HAND_SIZE,
                        -1F, 0).lipAtLeast(17F);
            } else if (hand != null && dissolves(stack)) {
                going[slot] = new KitchenMotions.Shake(hand, stack, arriveFrom[slot], dropAt, surface, jug,
                        2.72F,
                        -1F, 0);
            } else {
                // anything else flies in from the player
                flying[slot] = 0F;
                // The start point converted to floor-centre coordinates, the frame place works in.
                var from = new Vector3f(arriveFrom[slot]).sub(8, 4, 8);
                at[slot].set(from);
                view.node(ITEM_NODES[slot]).ifPresent(n -> {
                    n.moveTo(from.x, from.y, from.z, 0);
                    n.setVisible(true);
                });
            }
            return;
        }
        if (Float.isNaN(flying[slot])) return;
        float last = flying[slot];
        flying[slot] += dt;
        // Lands once, on the frame the flight passes ARRIVE_TIME.
        if (last < ARRIVE_TIME && flying[slot] >= ARRIVE_TIME) {
            flying[slot] = Float.NaN;
            // landing: a splash into the brew, or a knock on the empty floor
            var mark = new Vector3f(at[slot]).add(8, 4, 8);
            // Splashes only when the eased level is above SMOOTH_GRID; a near-empty vat gives a
            // knock instead.
            if (level > SMOOTH_GRID) {
                view.node("brew").ifPresent(n -> n.ripple(mark.x, mark.z, 0.45F));
                view.spawnParticles(DiegesisParticles.SPLASH, mark, new Vector3f(0, 5, 0), 0.6F, 4,
                        0xFF000000 | shownColor);
                view.playSound(SoundEvents.GENERIC_SPLASH, ITEM_NODES[slot], 0.15F, 1.6F);
            } else {
                view.playSound(SoundEvents.STONE_HIT, ITEM_NODES[slot], 0.25F, 1.5F);
            }
        }
    }

    // where an item rests: circling on the brew by kind, or in its pile when there is no brew

    private Vector3f home(int slot, boolean wobble) {
        if (wobble && kindOf[slot] >= 0) {
            // each kind eases to its share of the circle, and the circle turns with the current
            share[kindOf[slot]] = Mth.lerp(0.08F, share[kindOf[slot]],
                    (float) kindOf[slot] * Mth.TWO_PI / Math.max(1, kinds));
            float angle = turned + share[kindOf[slot]];
            // A single kind circles tighter, 2.1 pixels from the centre instead of 3.
            float radius = kinds == 1 ? 2.1F : FLOAT_RADIUS;
            float bob = FLOAT_BOB * Mth.sin(time * 2.1F + slot * 1.7F);
            // Height is the surface above the floor, plus 0.1, stacking by layer and a bob of up
            // to 0.15. At level 0.5 a bottom item floats at about 6.1.
            return new Vector3f(Mth.cos(angle) * radius, surface() - FLOOR + 0.1F + PILE_STEP * layerOf[slot] + bob,
                    Mth.sin(angle) * radius + PILE_BACK);
        }
        // Without wobble an item rests in its pile. A put-aside slot under a brew is lifted to the
        // surface.
        var d = new Vector3f(laidAt[slot]);
        if (wobble) d.y = surface() - FLOOR + 0.1F;
        return d;
    }

    private void place(StationView view, int slot, float dt, boolean inside, boolean hasBrew) {
        var n = view.node(ITEM_NODES[slot]);
        // Nothing moves while an arrival is pending.
        if (n.isEmpty() || !Float.isNaN(arriveIn[slot])) return;
        // Items float only when there is brew and the eased level is past SMOOTH_GRID.
        var home = home(slot, hasBrew && level > SMOOTH_GRID);
        if (!Float.isNaN(flying[slot])) {
            // The arc peaks at ARRIVE_ARC pixels halfway through the flight.
            float t = Math.min(1F, flying[slot] / ARRIVE_TIME);
            var from = new Vector3f(arriveFrom[slot]).sub(8, 4, 8);
            at[slot].set(from).lerp(home, KitchenMotions.smooth(t))
                    .add(0, ARRIVE_ARC * Mth.sin(Mth.PI * t), 0);
        } else {
            // Otherwise the item settles towards home, closing dt × 6 of the gap each frame.
            at[slot].lerp(home, Math.min(1F, dt * SETTLE));
        }
        n.get().moveTo(at[slot].x, at[slot].y, at[slot].z, 0);
        // floating items turn with the current, at 60% of its angle
        n.get().rotateTo(0, laidTurn[slot] + (hasBrew && kindOf[slot] >= 0 ? turned * 57.295776F * 0.6F : 0), 0, 0);
        // hidden while a hand is bringing it in
        boolean coming = going[slot] != null;
        // A flying item always shows. Otherwise the item shows with the inside, unless a hand
        // motion is bringing it in.
        n.get().setVisible(inside && (!coming) || !Float.isNaN(flying[slot]));
    }

    // === the wakes ===============================================================

    /** Leaves a wake behind one item of each floating kind every {@link #WAKE_EVERY} seconds while the brew turns. */
    private void wakes(StationView view, float dt, boolean swimming) {
        wakeClock -= dt;
        if (!swimming || wakeClock > 0F) return;
        wakeClock = WAKE_EVERY;
        view.node("brew").ifPresent(n -> {
            var wet = new boolean[SLOTS];
            for (int i = 0; i < SLOTS; i++) {
                // One wake per kind: the first floating, arrived, non-flying item of each kind leaves it,
                // offset by 8 into block pixels.
                if (kindOf[i] < 0 || shown[i].isEmpty() || wet[kindOf[i]] || !Float.isNaN(flying[i]) || !Float.isNaN(arriveIn[i])) continue;
                wet[kindOf[i]] = true;
                n.leaveWake(at[i].x + 8, at[i].z + 8, 1.6F, 0.6F);
            }
        });
    }

    /** The badge's scale: a swell when aging finishes, then a soft breath while something is ready; 1 otherwise. */
    float badgeSwell() {
        // Example: 0.3 seconds after finishing, the pop is halfway and the scale peaks at 1.35.
        // While ready, the pulse runs between 1 and 1.04 about every 2.6 seconds.
        float pop = time - doneAt;
        if (pop >= 0F && pop < DONE_TIME) {
            return 1F + DONE_SWELL * Mth.sin(Mth.PI * pop / DONE_TIME);
        }
        return ready ? 1F + READY_BREATH * (0.5F - 0.5F * Mth.cos(time * 2.4F)) : 1F;
    }

    // === the readout =============================================================

    private void badge(StationView view, boolean focused, KitchenVat.Temperature warmth, boolean lidOpen) {
        // The badge shows only while the book is up here and there is something to show.
        boolean showing = focused && !dish.isEmpty();
        view.node("badge").ifPresent(n -> n.setVisible(showing));

        float progress = view.state().getControl("progress");
        int left = view.state().data().getInt("left");
        // left is in ticks: 45 ticks gives ceil(2.25) = 3 seconds, and any positive remainder
        // shows at least 1.
        int seconds = aging && progress > 0 && left > 0 ? Math.max(1, Mth.ceil(left / 20F)) : 0;
        // Example: progress 0.5 fills round(7) = 7 of the 14 bar pixels, and a ready result fills
        // all of them.
        int progressed = aging ? Math.round(progress * BAR_LENGTH) : ready ? BAR_LENGTH : 0;
        // aging shows the time left, as m:ss from a minute on; a finished result shows its count, up to 99
        String text = seconds >= 60 ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds > 0 ? Integer.toString(seconds)
                : !aging && servings > 0 ? "x" + Math.min(servings, 99) : "";
        // The key joins the bar length and the text, for instance 7/2:05 for 125 seconds left; the
        // meshes are rebuilt only when it changes.
        String dialState = progressed + "/" + text;
        if (!dialState.equals(drawnDial)) {
            drawnDial = dialState;
            // the dial holds the progress bar over its track, and the text
            var track = MeshShape.builder();
            PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
            view.node("dial_track").ifPresent(n -> n.setShape(track.build(), BADGE_TEXTURE, true));
            var dial = MeshShape.builder();
            if (progressed > 0) PotBehavior.pixels(dial, BAR_LEFT, BAR_TOP, progressed, 1);
            text(dial, text);
            // The dial gets no shape when there is neither bar nor text.
            view.node("dial").ifPresent(n -> n.setShape(progressed > 0 || !text.isEmpty()
                    ? dial.build() : null, BADGE_TEXTURE, true));
        }
        // aging with the lid open: the dial turns grey
        boolean waiting = lidOpen && progress > 0;
        view.node("dial").ifPresent(n -> n.setTint(waiting ? WAITING_COLOR : DIAL_COLOR));

        int now = warmth.ordinal();
        // -1 when no recipe matches, which draws no wanted mark.
        int wanted = making.map(a -> a.temperature().ordinal()).orElse(-1);
        // The thermometer hides only for a waiting result with no recipe matched.
        boolean asking = !ready || wanted >= 0;
        String thermoState = now + "/" + wanted;
        if (!thermoState.equals(drawnThermo)) {
            drawnThermo = thermoState;
            var cells = MeshShape.builder();
            for (int i = 0; i < WARMTH_COLORS.length; i++) {
                PotBehavior.pixels(cells, CELL_LEFT + i * CELL_STEP, CELL_TOP, 2, 3);
                if (i == wanted) PotBehavior.pixels(cells, CELL_LEFT + i * CELL_STEP, FITS_TOP, 2, 1);
            }
            view.node("thermo").ifPresent(n -> n.setShape(cells.build(), BADGE_TEXTURE, true));
            var cell = MeshShape.builder();
            // The current cell is a 2 by 5 block starting a pixel above the cells, covering one of
            // them, and is tinted by the temperature's ordinal.
            PotBehavior.pixels(cell, CELL_LEFT + now * CELL_STEP, CELL_TOP - 1, 2, 5);
            view.node("thermo_now").ifPresent(n -> {
                n.setShape(cell.build(), BADGE_TEXTURE, true);
                n.setTint(WARMTH_COLORS[now]);
            });
        }
        view.node("dial_track").ifPresent(n -> n.setVisible(showing));
        view.node("dial").ifPresent(n -> n.setVisible(showing));
        view.node("thermo").ifPresent(n -> n.setVisible(showing && asking));
        // the current temperature blinks when it is not the wanted one
        boolean fits = wanted < 0 || wanted == now;
        // Blinks about once a second, shown while sin(6t) is positive.
        view.node("thermo_now").ifPresent(n -> n.setVisible(showing && asking
                && (fits || Mth.sin(time * 6F) > 0F)));

        preview(view, showing, seconds);
    }

    /** Draws the text in the pixel glyphs, centred on x=0 at {@link #TEXT_TOP}. */
    static void text(MeshShape.Builder shape, String text) {
        // Example: "12" gives width -1 + 4 + 4 = 7 and x = -3 - 1 = -4, while "1:05" gives 13 and
        // x = -7. The width counts each non-colon glyph as three columns, while the advance uses
        // each glyph's own width.
        int width = -1;
        for (char c : text.toCharArray()) width += (c == ':' ? 1 : 3) + 1;
        int x = -width / 2 - width % 2;
        for (char c : text.toCharArray()) {
            // Any other character is read as a digit from PotBehavior.DIGITS.
            var glyph = c == ':' ? COLON : c == 'x' ? TIMES : PotBehavior.DIGITS[c - '0'];
            glyph(shape, glyph, x, TEXT_TOP);
            x += glyph[0].length() + 1;
        }
    }

    private static void glyph(MeshShape.Builder shape, String[] rows, int left, int top) {
        // Each '#' becomes a 1 by 1 pixel at its row and column offset.
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++)
                if (rows[y].charAt(x) == '#') PotBehavior.pixels(shape, left + x, top + y, 1, 1);
    }

    /** The badge's preview: the dish being made or waiting, or, blinking for a while, the vessel a
     *  draw asked for; its tooltip names it, with the seconds left while aging. */
    private void preview(StationView view, boolean showing, int seconds) {
        // The vessel request lasts NEED_TIME seconds from the failed draw.
        boolean asking = needed != null && time < needUntil;
        view.node("preview").ifPresent(n -> {
            // While asking, the preview blinks: it is visible while sin(9t) is above -0.3, about
            // three fifths of the time.
            n.setVisible(showing && (!asking || Mth.sin(time * 9F) > -0.3F));
            if (!showing) return;
            var item = asking ? needed : dish.getItem();
            // The visual is replaced only when the item changes.
            if (shownDish != item) {
                shownDish = item;
                n.setVisual(Visual.ofItem(item).withAnchor(ICON_MIDDLE));
            }
            // The tooltip names the vessel while asking, the dish with its seconds while counting
            // down, and otherwise the dish alone.
            n.setTooltip(asking ? new ItemStack(needed).getHoverName()
                    : seconds > 0
                    ? Component.translatable("handson_delight.pot.cooking", dish.getHoverName(), seconds)
                    : dish.getHoverName());
        });
    }
}
