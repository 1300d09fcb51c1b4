/*
 * Runs the client side of a keg-like station's scene. It animates the lid, the liquid's level,
 * colour, foam and bubbles, the ingredients floating on it, pours and draughts, and a badge
 * showing progress, servings and warmth. View callbacks (scene ready, open, close, state change,
 * clicks, effects) either call refresh to re-read the synced state or start a local motion, while
 * frame advances every animation from the shared time field. Clicks play their animation at once
 * and then send a "use" or "lid" action, so the synced state arrives later; lidAsked covers that
 * gap. Cache keys such as drawnDial, drawnWarmth, shownTurn and shownDish stop meshes from being
 * rebuilt when nothing changed, and onSceneReady clears them so a new scene is drawn in full.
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
import com.galtaria.handson_delight.station.KegLogic;
import com.galtaria.handson_delight.station.KegStation;
import com.galtaria.handson_delight.station.KitchenKeg;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Every field below holds animation state for one keg and its view, so one instance serves one
 * station.
 */
public final class KegBehavior implements StationBehavior {

    /** How a keg's pieces sit in the block's cube, in pixels. */
    public record Shape(float floor, float full, Vector3f tap,
                        float middleX, float middleZ,
                        float rimX0, float rimX1, float rimZ0, float rimZ1,
                        float seam, boolean rack, float floatRadius) {
        /**
         * Fields in order: the liquid's floor and full heights, the tap position, the point that
         * splashes ripple at, the rim box a dipped vessel must stay inside, seam, whether dry
         * pieces rest on a rack, and the radius of the floating ring. A null tap means drinks are
         * dipped from the opening. surfaceY runs between floor and full, so LYING's liquid rises
         * from 3 to 12 pixels.
         */
        public static final Shape LYING = new Shape(3, 12, new Vector3f(8, 4.2f, 0), 0, 0,
                2, 14, 1, 15, 16.05f, true, 3.2f);
        public static final Shape STANDING = new Shape(1, 11.5f, new Vector3f(8, 1.2f, 1), 8, 8,
                2, 14, 2, 14, 16.05f, true, 3.2f);
        /** The fermentation tank: no tap, no rack, a wider ring of floating pieces. */
        public static final Shape TANK = new Shape(2, 11, null, 8, 8,
                3, 13, 3, 13, 14.05f, false, 3.4f);
    }

    /**
     * One scene node per ingredient slot. The length of this array sizes shown, splashAt,
     * arriveAge and arriveFrom, and caps how many ingredient slots refresh reads; ringIn holds
     * eight values to match.
     */
    private static final String[] ITEM_NODES = {"item_0", "item_1", "item_2", "item_3",
            "item_4", "item_5", "item_6", "item_7"};

    /**
     * These nodes draw on top and are scaled every frame by the book's appearance times
     * badgeSwell, so the whole badge grows and shrinks as one.
     */
    private static final String[] BADGE_PARTS = {"badge", "dial_track", "dial", "thermo", "thermo_now",
            "preview"};

    /** Nodes shown only while the block itself is hidden. */
    private static final String[] SHOWN_IN_USE = {"keg", "lid", "drink", "tap", "mouth", "served"};

    /**
     * A vanilla block texture used for every badge mesh, so the tint set on each node gives that
     * node its colour.
     */
    private static final ResourceLocation BADGE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "block/white_concrete");

    /** Seconds for the lid to swing fully open or shut. */
    private static final float LID_MOVE = 0.42f;
    // Control points of the lid's swing: lifted, swung back, leaning against the keg.
    private static final Vector3f LID_LIFTED = new Vector3f(0, 3, 0);
    private static final Vector3f LID_SWUNG = new Vector3f(-8.5f, 3.5f, 0);
    private static final Vector3f LID_LEANING = new Vector3f(-9.75f, -9.75f, 0);
    /**
     * Degrees the lid tilts about z when fully open. swingLid reaches this tilt only late in the
     * swing.
     */
    private static final float LID_TURN = 68;
    /**
     * The ferment vigour used while nobody is watching, if worksUnwatched finds that the keg would
     * be working.
     */
    private static final float IDLE_VIGOUR = 0.6f;
    /**
     * Seconds between the recipe and warmth checks in worksUnwatched. They run at most this often
     * because they walk the recipes.
     */
    private static final float UNWATCHED_CHECK = 4;
    /**
     * Height in pixels that dry pieces and the served item rest at when the rack is showing.
     */
    private static final float RACK_TOP = 14;
    private static final float OFFER_BASE = 0.35f;
    /**
     * Ripple strength for a piece landing in liquid. BOB_RINGS is the weaker ring a floating piece
     * makes now and then.
     */
    private static final float LANDING_RINGS = 0.6f;
    private static final float BOB_RINGS = 0.12f;
    /**
     * A bobbing piece's next ring comes BOB_RING_EVERY plus a random share of BOB_RING_SPREAD
     * seconds later, that is 1.6 to 3.4 seconds.
     */
    private static final float BOB_RING_EVERY = 1.6f;
    private static final float BOB_RING_SPREAD = 1.8f;
    private static final Vector3f RISE = new Vector3f(0, 3, 0);
    private static final Vector3f DRIFT_UP = new Vector3f(0, 1.6f, 0);
    /**
     * Water is drawn at this alpha over a blend of the biome's water colour and the dark wood
     * colour below it.
     */
    private static final int WATER_ALPHA = 140;
    private static final int WATER_IN_WOOD = 0x1E2B30;
    private static final float WATER_MOTTLE = 0.1f;
    private static final int DRINK_ALPHA = 240;
    /**
     * Extra bubbles per second while fermenting, added to the drink's own fizz. FERMENT_SEETHE is
     * the edge boil shown when no yeast head hides it.
     */
    private static final float FERMENT_BUBBLES = 1.5f;
    private static final float FERMENT_SEETHE = 0.2f;
    /**
     * The yeast head peaks at KRAUSEN when progress is half of KRAUSEN_GONE, and is gone from that
     * progress on.
     */
    private static final float KRAUSEN = 0.9f;
    private static final float KRAUSEN_GONE = 0.85f;
    /**
     * In a batch arrival, each piece sets off ARRIVE_STAGGER seconds after the one before. It
     * takes ARRIVE_TIME seconds to fly in, starting ARRIVE_FROM pixels above the surface and
     * rising up to ARRIVE_ARC extra pixels mid-flight.
     */
    private static final float ARRIVE_STAGGER = 0.16f;
    private static final float ARRIVE_TIME = 0.4f;
    private static final float ARRIVE_FROM = 9;
    private static final float ARRIVE_ARC = 4;
    /**
     * A pour starts POUR_FROM_ABOVE pixels above the full line, and the vessel's lip is kept at
     * least RIM plus POUR_OVER_RIM high.
     */
    private static final float POUR_FROM_ABOVE = 9;
    private static final float POUR_SIZE = 4.2f;
    private static final float RIM = 16;
    private static final float POUR_OVER_RIM = 1.5f;
    private static final int PLATE_COLOR = 0x8C1E140C;
    private static final int DIAL_COLOR = 0xFFFFCB6B;
    private static final int WAITING_COLOR = 0xFFA8A49C;
    private static final int TRACK_COLOR = 0x50FFF2DC;
    /**
     * When a batch finishes, the badge swells by up to DONE_SWELL over DONE_TIME seconds. It then
     * breathes by READY_BREATH for as long as the result is ready.
     */
    private static final float DONE_SWELL = 0.35f;
    private static final float DONE_TIME = 0.6f;
    private static final float READY_BREATH = 0.04f;
    /**
     * Tank units per serving. Servings are amount / SERVING by integer division, so 1000 units
     * show x4 and 240 units show none.
     */
    private static final int SERVING = 250;
    private static final Vector3f ICON_MIDDLE = new Vector3f(8, 8, 8);
    /**
     * The colour of the current-warmth cell, indexed by warmth minus one, for warmth 1 to 5.
     */
    private static final int[] WARMTH_COLORS = {-9455361, -4856833, -2856, -19366, -38340};
    /**
     * The progress bar's place and full length on the badge, in pixels from its centre. A full bar
     * is 14 pixels wide.
     */
    private static final int BAR_LEFT = -7;
    private static final int BAR_TOP = 10;
    private static final int BAR_LENGTH = 14;
    private static final int OFFERED = 0x8CFFFFFF;
    private static final float OFFER_SIZE = 4.5f;

    private final Shape shape;
    private final RecipeBook book;
    private final UsableCache usable = new UsableCache();

    /**
     * Copies of the ingredient stacks as last seen. refresh compares them with the new state to
     * find pieces that just arrived.
     */
    private final ItemStack[] shown = new ItemStack[ITEM_NODES.length];
    /** Pieces whose splash is still to be shown once they land. */
    private final boolean[] splashAt = new boolean[ITEM_NODES.length];
    /** Per floating piece, seconds until its next ring. */
    private final float[] ringIn = {0.7f, 1.6f, 2.4f, 1.1f, 1.9f, 0.4f, 2.8f, 1.3f};
    /**
     * Per slot, the seconds since a staggered arrival set off. The value is negative while the
     * piece waits its turn and NaN when nothing is in flight.
     */
    private final float[] arriveAge = new float[ITEM_NODES.length];
    /**
     * The start point of each arrival, in block pixels. It is read only while the matching
     * arriveAge is a number.
     */
    private final Vector3f[] arriveFrom = new Vector3f[ITEM_NODES.length];
    /**
     * Seconds since this behaviour was made. All waves and timers, and the one-second lidAsked
     * timeout, read it.
     */
    private float time;
    /**
     * How far the lid has opened, from 0 (shut) to 1 (leaning open).
     */
    private float lid;
    /**
     * Whether the lid counted as off on the last frame, so the opening sound and the ferment burst
     * fire once, on the change.
     */
    private boolean wasOpen;
    /**
     * The lid state last clicked for, held until the synced state agrees or a second has passed.
     * Null means the synced state is trusted.
     */
    private Boolean lidAsked;
    private float lidAskedAt;
    /**
     * The shown fill from 0 to 1. It eases towards the tank amount divided by 100, so the surface
     * moves smoothly when the amount jumps.
     */
    private float level;
    /**
     * Fractional particle counts carried from frame to frame, so slow rates still spawn whole
     * particles now and then.
     */
    private float bubbles;
    private float rising;
    /**
     * The last keg turn that was applied. NaN never equals a turn, so the next turnToBlock always
     * rotates.
     */
    private float shownTurn = Float.NaN;
    /**
     * Cache keys for the badge meshes. An empty dial string and -1 warmth never match a real key,
     * so the first badge call draws everything.
     */
    private String drawnDial = "";
    private int drawnWarmth = -1;
    /**
     * The item the badge shows: the recipe's result, else the served item, else the tank's drink.
     */
    private ItemStack dish = ItemStack.EMPTY;
    private Item shownDish;
    /** Servings to count out: the batch served, or what the tank holds. */
    private int servings;
    /**
     * True when something can be taken away. It is set in colour and read by the chime and by
     * badgeSwell.
     */
    private boolean ready;
    /**
     * Set while progress is above zero, so the chime sounds when a brew ends. A drink that was
     * ready before any brew gives no chime.
     */
    private boolean sawFermenting;
    /**
     * The time the last batch finished. Starting at -10 keeps the swell from playing when time
     * starts at 0.
     */
    private float doneAt = -10;
    /** The 0xRRGGBB of the liquid in the keg right now. */
    private int liquidColor;
    /**
     * The drink in the tank and the drink being brewed, each null when KegLiquids does not know
     * the fluid.
     */
    private KegLiquids.Drink drink;
    private KegLiquids.Drink brewing;
    /**
     * The vessel a click at the tap or dip node would use, chosen again every frame. offeredItem
     * caches which item the offer node was last set up with.
     */
    private ItemStack offered = ItemStack.EMPTY;
    private Item offeredItem;
    private final KegDraughts draughts = new KegDraughts();
    private final KegFerment ferment = new KegFerment();
    /**
     * Fetched again at the start of each frame and used by kegPoint and inScene.
     */
    private NodeView kegNode;
    private float unwatchedCheck;
    private boolean unwatchedWorks;
    /**
     * Motions in flight. Each is dropped once its frame returns false, and onSceneReady stops
     * both.
     */
    private KitchenMotions.Pour pour;
    private KitchenMotions.Dip dip;
    /**
     * Where a vessel for dipping hovers, in block pixels, clamped inside the rim.
     */
    private final Vector3f offerAt = new Vector3f();
    /**
     * The easing rate for level. Each frame covers min(1, dt * 1.6) of the gap, so at dt 0.05 it
     * closes 8 percent of it.
     */
    private static final float LEVEL_FOLLOW = 1.6f;

    public KegBehavior(StationView view, Shape shape) {
        // The view is not kept. Every callback is handed the view again.
        this.shape = shape;
        // The tank gives KegBook a different argument than the lying and standing kegs.
        book = new RecipeBook(new KegBook(shape == Shape.TANK ? "youkai_tank" : ""));
        // shown must never hold null, because refresh and floaters call isEmpty on every entry.
        // NaN marks that no arrival is in flight.
        java.util.Arrays.fill(shown, ItemStack.EMPTY);
        java.util.Arrays.fill(arriveAge, Float.NaN);
    }

    /** A behaviour for a lying keg. */
    public static KegBehavior lying(StationView view) {
        return new KegBehavior(view, Shape.LYING);
    }

    public static KegBehavior standing(StationView view) {
        return new KegBehavior(view, Shape.STANDING);
    }

    public static KegBehavior tank(StationView view) {
        return new KegBehavior(view, Shape.TANK);
    }

    /** Whether this shape has a tap; without one, drinks are dipped from the opening. */
    private boolean hasTap() {
        return shape.tap() != null;
    }

    private KitchenKeg keg(StationView view) {
        // Callers treat a null result as no keg and skip their work.
        return KitchenKeg.of(view.level().getBlockEntity(view.pos()));
    }

    @Override
    public void onSceneReady(StationView view) {
        // Clearing the caches makes the dial, thermometer, preview and keg turn get drawn again
        // onto the new scene's nodes.
        drawnDial = "";
        drawnWarmth = -1;
        shownDish = null;
        shownTurn = Float.NaN;
        // Motions from a former scene hold nodes that are no longer live, so they are stopped
        // rather than played on.
        if (pour != null) { pour.stop(); pour = null; }
        if (dip != null) { dip.stop(); dip = null; }
        view.node("dial").ifPresent(dial -> dial.setTint(DIAL_COLOR));
        view.node("dial_track").ifPresent(track -> track.setTint(TRACK_COLOR));
        view.node("thermo").ifPresent(track -> track.setTint(TRACK_COLOR));
        view.node("badge").ifPresent(plate -> {
            plate.setTint(PLATE_COLOR);
            MeshShape.Builder plateShape = MeshShape.builder();
            // The main plate covers x -10 to 9 and y -16 to 18.
            PotBehavior.pixels(plateShape, -10, -16, 20, 35);
            // One-pixel narrower rows above and below round off the plate's corners.
            PotBehavior.pixels(plateShape, -9, -17, 18, 1);
            PotBehavior.pixels(plateShape, -9, 19, 18, 1);
            plate.setShape(plateShape.build(), BADGE_TEXTURE, true);
        });
        // The badge's parts draw over everything else.
        for (String part : BADGE_PARTS) view.node(part).ifPresent(node -> node.setOnTop(true));
        // The book draws itself on this node and receives its clicks and scrolls through onEvent,
        // onItemClick and onScroll.
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        view.node("offer").ifPresent(node -> node.setOnTop(true));
        // Draughts are set up for the scene before refresh, so they do not act on nodes that were
        // never prepared.
        draughts.ready(view);
        refresh(view);
    }

    @Override
    public void onOpen(StationView view) {
        // Answers are cached per stack and cleared on every open, so each opening is tested
        // against the keg's current recipes.
        usable.clear();
        view.setInventoryFilter(stack -> usable.test(stack, it -> usable(view, it)));
        book.opened(view);
        refresh(view);
    }

    @Override
    public void onClose(StationView view) {
        book.shut(view);
        draughts.clear(view);
        refresh(view);
    }

    @Override
    public void onStateChanged(StationView view, StationState.Changes changes) {
        refresh(view);
    }

    /** Keeps the scene showing while the lid is still swinging shut after use. */
    @Override
    public boolean holdsBlock(StationView view) {
        // While the station is in use the scene shows anyway. Once it is not, the scene is held
        // only until the lid has swung fully shut.
        return !view.isInUse() && isLidUp();
    }

    private boolean isLidUp() {
        return lid > 0;
    }

    private boolean usable(StationView view, ItemStack stack) {
        KitchenKeg keg = keg(view);
        // With no keg nothing is usable. A vessel always is, and any other stack is usable if it
        // matches some ingredient of any recipe.
        if (keg == null) return false;
        if (keg.handson$isVessel(stack)) return true;
        return keg.handson$recipes().stream()
                .anyMatch(recipe -> recipe.ingredients().stream().anyMatch(ingredient -> ingredient.test(stack)));
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        // Only a left click toggles the lid. Clicks on the book pass on any button.
        if (event instanceof SceneEvent.Click click && click.node().equals("lid")
                && click.button() == 0) {
            toggleLid(view);
        } else if (event instanceof SceneEvent.Click bookClick && bookClick.node().equals("book_open")) {
            book.click(view, bookClick.button());
        } else if (event instanceof SceneEvent.Click drawClick && drawClick.node().equals(drawnAt())
                && drawClick.button() == 0 && !offered.isEmpty()) {
            // Holding shift at the click takes everything the vessel can hold.
            boolean all = Screen.hasShiftDown();
            // A tap plays a draught into the offered vessel. Without a tap, the offered vessel
            // dips into the liquid instead.
            if (hasTap()) draw(view, offered, false, all);
            else dipOffered(view);
            // The action always names the tap, even for a dip, and from_inventory marks that the
            // vessel comes from the inventory rather than the cursor.
            CompoundTag how = new CompoundTag();
            how.putString("at", "tap");
            how.putBoolean("from_inventory", true);
            how.putBoolean("all", all);
            view.sendAction("use", how);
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
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        // Clicking with an item in hand on the book or the lid acts as a plain click on that node.
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        if ("lid".equals(node)) {
            toggleLid(view);
            return true;
        }
        KitchenKeg keg = keg(view);
        if (keg == null) return false;
        // Without a tap, the opening and the liquid act as the tap.
        boolean atOpening = "mouth".equals(node) || "drink".equals(node);
        // Tapping is tested first, so a stack that could both be filled and poured is filled. The
        // lid does not need to be off here, because the mouth node is enabled only when the lid is
        // fully open.
        boolean tap = (hasTap() ? "tap".equals(node) : atOpening) && keg.handson$canTap(stack);
        boolean pour = !tap && atOpening && keg.handson$canPour(stack);
        if (!tap && !pour) return false;

        // With a tap a draught plays. Without one, the dip shows at the cursor. A pour plays
        // nothing here and waits for the server's EFFECT_POURED.
        if (tap && hasTap()) draw(view, stack, true, shift);
        else if (tap) dippedAtCursor(view);
        CompoundTag how = new CompoundTag();
        how.putString("at", tap ? "tap" : "mouth");
        // Shift draws or pours all at once.
        how.putBoolean("all", shift);
        view.sendAction("use", how);
        return true;
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        KitchenKeg keg = keg(view);
        // From the inventory, pouring also needs the lid off; tapping does not. Only vessels are
        // taken.
        if (keg == null || !keg.handson$isVessel(stack)) return false;
        boolean tap = keg.handson$canTap(stack);
        if (!tap && !(keg.handson$canPour(stack) && isLidOff(view))) return false;
        // A tapless keg only plays a fill sound here, because there is no offered vessel to
        // animate.
        if (tap && hasTap()) draw(view, stack, false, true);
        else if (tap) view.playSound(SoundEvents.BOTTLE_FILL, "drink", 0.6f, 1.0f);
        CompoundTag how = new CompoundTag();
        how.putString("at", tap ? "tap" : "mouth");
        how.putBoolean("all", true);
        // The slot tells the action which inventory stack to use, and all is always set, as
        // shift-click takes everything.
        how.putInt("from", slot);
        view.sendAction("use", how);
        return true;
    }

    private boolean isLidOff(StationView view) {
        // The synced lid control counts as off above 0.5.
        boolean off = view.state().getControl("lid") > 0.5f;
        // Until the synced state catches up, trust the last click for up to a second.
        if (lidAsked != null && (lidAsked == off || time - lidAskedAt > 1)) lidAsked = null;
        // Example: the lid is clicked open at time 5 while the state still reads shut. This
        // returns true until the state reads off or time passes 6, whichever comes first.
        return lidAsked != null ? lidAsked : off;
    }

    private void toggleLid(StationView view) {
        // Toggling from what isLidOff reports means a second quick click undoes the first, even
        // before the server answers.
        boolean open = !isLidOff(view);
        lidAsked = open;
        lidAskedAt = time;
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        view.sendAction("lid", data);
    }

    /** The node a draft is taken at: the tap, or the opening to dip from. */
    private String drawnAt() {
        return hasTap() ? "tap" : "dip";
    }

    /** A jug dips where the cursor meets the liquid rather than at a tap. */
    private void dippedAtCursor(StationView view) {
        // The cursor is hit against a plane at the surface height, so the ripple, splash and sound
        // land where the jug meets the liquid.
        float surface = surfaceY();
        view.cursorOn(surface).ifPresent(point -> {
            ringsAt(view, point, 0.45f);
            // The splash rises at 6 pixels a second, in the liquid's colour made fully opaque.
            view.spawnParticles(DiegesisParticles.SPLASH, new Vector3f(point.x, surface, point.z),
                    new Vector3f(0, 6, 0), 0.6f, 4, 0xFF000000 | liquidColor);
            view.playSound(SoundEvents.BOTTLE_FILL, "drink", 0.6f, 1);
        });
    }

    // Plays the offered vessel dipping into the liquid; the filling itself happens on the server.
    private void dipOffered(StationView view) {
        KitchenKeg keg = keg(view);
        NodeView node = view.node("offer").orElse(null);
        // Nothing plays unless the offer node is visible, so a vessel is held above the liquid,
        // and the keg has fluid.
        if (keg == null || node == null || !node.isVisible() || keg.handson$fluid() == Fluids.EMPTY) return;

        ItemStack filled = keg.handson$drinkOf(keg.handson$fluid());
        // A vessel with no filled form for this fluid is shown as itself.
        float surface = surfaceY();
        // The vessel leaves towards a point FromPlayer gives, 6 pixels above the surface. Failing
        // that, it rises 8 pixels above the surface over where it was offered.
        Vector3f away = FromPlayer.point(view, surface + 6, 0, 1)
                .orElse(new Vector3f(offerAt.x, surface + 8, offerAt.z));
        float scale = 0.80357146f;
        // The dip follows surfaceY as it moves and shows the filled item when the fluid has one.
        // The fill sound comes from the motion itself.
        dip = new KitchenMotions.Dip(node, filled.isEmpty() ? offered.getItem() : filled.getItem(),
                offerAt, OFFER_ORIGIN, away, this::surfaceY,
                view.node("drink").orElse(null), scale, OFFER_SIZE, 0xFF000000 | liquidColor,
                () -> view.playSound(SoundEvents.BOTTLE_FILL, "drink", 0.6f, 1));
        offeredItem = null;   // the node carries the vessel now; the frame sets it up again
    }

    private void draw(StationView view, ItemStack vessel, boolean fromHand, boolean all) {
        KitchenKeg keg = keg(view);
        // Nothing plays for an empty keg. The fluid's id, colour and known drink, if any, go to
        // the draught.
        if (keg == null || keg.handson$fluid() == Fluids.EMPTY) return;
        Fluid fluid = keg.handson$fluid();
        int color = colourOf(view, keg, fluid);
        draughts.draw(view, vessel, BuiltInRegistries.FLUID.getKey(fluid), color,
                KegLiquids.of(fluid).orElse(null), fromHand, all);
    }

    @Override
    public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
        // A missing or invalid fluid id gives Fluids.EMPTY, which colours as 0x8C000000.
        Fluid fluid = fluidOf(data.getString("fluid"));
        // The low 24 bits keep the fluid's colour and the top byte is forced opaque, e.g. water's
        // alpha 140 becomes 255 for particles.
        int color = 0xFF000000 | colourOf(view, keg(view), fluid) & 0xFFFFFF;
        if (KegStation.EFFECT_POURED.equals(effect)) {
            poured(view, data, color);
        } else if (KegStation.EFFECT_TAPPED.equals(effect) && fluid != Fluids.EMPTY && !hasTap()) {
            if (!view.isFocused()) view.playSound(SoundEvents.BOTTLE_FILL, "drink", 0.5f, 1);
        } else if (KegStation.EFFECT_TAPPED.equals(effect) && fluid != Fluids.EMPTY) {
            // A tap effect replays a draught, so a fill made elsewhere is seen too, with the
            // vessel and count the server sent.
            Item vessel = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(data.getString("vessel")));
            draughts.tapped(view, new ItemStack(vessel), BuiltInRegistries.FLUID.getKey(fluid),
                    colourOf(view, keg(view), fluid), KegLiquids.of(fluid).orElse(null),
                    data.getInt("count"));
        }
    }

    private void poured(StationView view, CompoundTag data, int color) {
        // The vessel comes from the effect data, and a missing or unknown id leads to the plain
        // splash below.
        Item vessel = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(data.getString("vessel")));
        NodeView hand = view.node("pour_hand").orElse(null);
        // The fluid is already in the keg on the server; the pour is only played out here.
        if (hand == null || vessel == null || vessel == Items.AIR || !view.isFocused()) {
            // Not watched, or no vessel to show: just a splash.
            view.node("drink").ifPresent(drink -> drink.ripple(shape.middleX(), shape.middleZ(), 0.6f));
            view.spawnOnLiquid(DiegesisParticles.SPLASH, "drink", 6, color, RISE);
            view.playSound(SoundEvents.BUCKET_EMPTY, "drink", 0.7f, 1);
            return;
        }

        // Only one pour plays at a time; a new one cuts the last short.
        if (pour != null) pour.stop();
        float surface = surfaceY();
        // The stream starts at the cursor and lands in the middle of the surface.
        Vector3f onto = new Vector3f(8.5f, surface, 8.5f);
        // If the cursor misses the plane above the rim, the stream starts above the front middle
        // of the keg.
        Vector3f from = view.cursorOn(shape.full() + POUR_FROM_ABOVE)
                .orElse(new Vector3f(8, shape.full() + POUR_FROM_ABOVE, 4));
        pour = new KitchenMotions.Pour(hand, "keg_pour", new ItemStack(vessel),
                from, onto, this::surfaceY, "drink", POUR_SIZE, -1, 0)
                // The vessel's lip stays above the rim.
                .lipAtLeast(RIM + POUR_OVER_RIM);
        // Show the amount the server just added, then let it drain as the pour runs.
        float before = pour.pouredBy() - pour.flowTime();
        // With the level held at before, the surface shows the amount from before the pour and
        // then rises over flowTime as the stream lands.
        float flow = pour.flowTime();
        view.node("drink").ifPresent(drink -> drink.holdLevel(before, flow));
    }

    /** Parses a fluid id; an empty or invalid id gives no fluid. */
    private static Fluid fluidOf(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // An empty id gives no fluid even when it parses.
        return key != null && !id.isEmpty() ? BuiltInRegistries.FLUID.get(key) : Fluids.EMPTY;
    }

    // Where drinks leave the keg: the tap in scene space, or the middle of the surface.
    private Vector3f tapPoint(StationView view) {
        // Without a tap, drinks come from the middle of the surface at its current height.
        if (!hasTap()) return new Vector3f(8, surfaceY(), 8);
        // Subtracting (8, 0, 8) moves the tap into the keg node's frame, centred on the block, and
        // -0.3 in z puts the spout just in front of it. LYING's (8, 4.2, 0) becomes (0, 4.2,
        // -0.3).
        Vector3f hole = new Vector3f(shape.tap()).sub(8, 0, 8).add(0, 0, -0.3f);
        // The keg node's scene matrix carries the keg's turn. Without the node, the raw tap
        // position is used.
        return view.node("keg").map(keg -> keg.sceneMatrix().transformPosition(hole))
                .orElse(new Vector3f(shape.tap()));
    }

    /** Every few seconds, checks whether the keg would be fermenting unwatched: shut, nothing
     *  served, a recipe matched, and the warmth fitting that recipe. */
    private boolean worksUnwatched(StationView view, float dt) {
        // Between checks, the last answer is returned, so the ferment effects do not flicker.
        unwatchedCheck -= dt;
        if (unwatchedCheck > 0) return unwatchedWorks;
        unwatchedCheck = UNWATCHED_CHECK;
        KitchenKeg keg = keg(view);
        unwatchedWorks = false;
        // A missing keg counts as shut, but the next line still needs a keg.
        boolean shut = keg == null || !Boolean.TRUE.equals(keg.handson$lidOff());
        // A served item waiting in the served slot counts as not working.
        if (keg != null && shut && view.state().getItem(KegStation.SERVED_SLOT).isEmpty()) {
            java.util.Optional<KitchenKeg.Fermenting> recipe = making(view, keg);
            if (recipe.isPresent()) {
                // Update the felt temperature before reading it.
                keg.handson$feelTemperature();
                // Index 2 of the keg's data is compared with the recipe's temperature through
                // KegLogic.fitsWarmth.
                unwatchedWorks = KegLogic.fitsWarmth(keg.handson$data().get(2),
                        recipe.get().temperature());
            }
        }
        return unwatchedWorks;
    }

    /** A point in keg pixels turned into scene space. */
    private Vector3f kegPoint(float x, float y, float z) {
        // Example: the block centre (8, y, 8) becomes (0, y, 0), which the keg's turn then moves.
        Vector3f local = new Vector3f(x - 8, y, z - 8);
        return inScene(local);
    }

    /** Any point in the keg's local frame into scene space: the keg's turn moves it. */
    private Vector3f inScene(Vector3f local) {
        // Without a keg node, the offset is undone, so the point stays in block pixels. Note that
        // local itself is changed.
        return kegNode == null ? local.add(8, 0, 8) : kegNode.sceneMatrix().transformPosition(local);
    }

    /** The foam this keg shows: the brewing drink's while it brews, else the drink's. */
    private int foamColor() {
        // A foam colour of 0 counts as none, so the next source is tried, ending with a pale
        // default.
        if (brewing != null && brewing.foamColor() != 0) return brewing.foamColor();
        return drink != null && drink.foamColor() != 0 ? drink.foamColor() : 0xF4FAF0D2;
    }

    /** The horizontal way the keg's front faces. */
    private static Vector3f tapFacing(StationView view) {
        // The keg's local -z is its front. The y part is flattened out before normalising, so a
        // tilted matrix still gives a level direction.
        return view.node("keg")
                .map(keg -> keg.sceneMatrix().transformDirection(new Vector3f(0, 0, -1)))
                .map(way -> way.set(way.x, 0, way.z).normalize())
                .orElse(new Vector3f(0, 0, -1));
    }

    /** The height of the liquid's surface: the floor when empty, full when full. */
    private float surfaceY() {
        // Example: LYING with level 0.5 gives 3 + (12 - 3) * 0.5 = 7.5 pixels.
        return shape.floor() + (shape.full() - shape.floor()) * level;
    }

    private void refresh(StationView view) {
        StationState state = view.state();
        // The synced ingredients are read each time. The arrays below are only what was drawn
        // last.
        ItemStack[] items = state.getItems("ingredients");
        List<Integer> arrivals = new ArrayList<>();
        // Reads no more than eight slots and no more than the state holds.
        for (int i = 0; i < ITEM_NODES.length && i < items.length; i++) {
            // Only a slot that was empty last time and is filled now counts, and only when the
            // view is focused. A stack that merely changed is no arrival.
            if (!items[i].isEmpty() && shown[i].isEmpty() && view.isFocused()) arrivals.add(i);
            // An emptied slot cancels any arrival in flight.
            if (items[i].isEmpty()) arriveAge[i] = Float.NaN;
            // A copy, so later changes to the state's stacks cannot change what was seen.
            shown[i] = items[i].copy();
        }
        // Several pieces arriving at once come in one after another from the player;
        // a single one splashes in straight away.
        if (arrivals.size() > 1) {
            // Example with three arrivals: their ages start at 0, -0.16 and -0.32, so they set off
            // 0.16 seconds apart, and the last lands 0.72 seconds after the first set off.
            float height = surfaceY() + ARRIVE_FROM;
            for (int k = 0; k < arrivals.size(); k++) {
                int index = arrivals.get(k);
                arriveAge[index] = -k * ARRIVE_STAGGER;
                arriveFrom[index] = FromPlayer.point(view, height, k, arrivals.size())
                        .orElse(new Vector3f(8, height, 8));
            }
        } else {
            // A lone arrival, or none, needs no stagger and lands at once.
            arrivals.forEach(arrived -> splashIn(view, arrived));
        }
        // Colour and tooltip both follow the state, so every state change brings them up to date.
        colour(view);
        tooltip(view);
    }

    /** A piece landing: a knock on dry wood, or a plop with a splash shown as it settles. */
    private void splashIn(StationView view, int index) {
        // With no liquid, a piece knocks on wood. The pitch rises by 0.05 per slot, from 1.2 at
        // slot 0 to 1.55 at slot 7.
        if (view.state().getTank("drink").amount() == 0) {
            view.playSound(SoundEvents.WOOD_HIT, ITEM_NODES[index], 0.3f, 1.2f + 0.05f * index);
            return;
        }
        // The splash waits for floaters, which knows where the piece sits and shows it there once
        // the piece is no longer waiting.
        splashAt[index] = true;
        view.playSound(PotSounds.PLOP, ITEM_NODES[index], 0.45f, 0.95f + 0.04f * index);
    }

    private void colour(StationView view) {
        KitchenKeg keg = keg(view);
        if (keg == null) return;
        Fluid fluid = keg.handson$fluid();
        // drink is what fizzes, foams and mottles now. brewing is the known drink of the recipe's
        // result, if there is one.
        drink = KegLiquids.of(fluid).orElse(null);
        int base = colourOf(view, keg, fluid);
        float progress = view.state().getControl("progress");
        java.util.Optional<KitchenKeg.Fermenting> making = making(view, keg);
        brewing = making.flatMap(made -> KegLiquids.of(made.resultFluid())).orElse(null);
        ItemStack served = view.state().getItem(KegStation.SERVED_SLOT);
        // A fluid result is shown as the item it fills into, and an item result as itself. An
        // empty stack counts as nothing being made.
        dish = making.map(made -> made.resultFluid() != Fluids.EMPTY
                        ? keg.handson$drinkOf(made.resultFluid()) : made.resultItem())
                .filter(stack -> !stack.isEmpty()).orElse(ItemStack.EMPTY);
        // With nothing being made, the badge shows what is served, or the drink in the tank.
        boolean wasReady = ready;
        // servings and ready are worked out again on every refresh, and wasReady keeps the old
        // ready value so the chime can find the change.
        servings = 0;
        ready = false;
        if (dish.isEmpty() && !served.isEmpty()) {
            dish = served;
            // A served stack of 3 shows x3 on the badge.
            servings = served.getCount();
            ready = true;
        } else if (dish.isEmpty() && fluid != Fluids.EMPTY && keg.handson$amount() > 0) {
            dish = keg.handson$drinkOf(fluid);
            // Example: 1000 units give 4 servings, and 240 give 0, which hides the x count.
            servings = keg.handson$amount() / SERVING;
            // The tank's drink only counts as ready if some recipe makes it.
            ready = keg.handson$recipes().stream()
                    .anyMatch(made -> made.resultFluid() != Fluids.EMPTY
                            && made.resultFluid().isSame(fluid));
        }
        // The chime sounds once, at the moment there is something to take away.
        if (progress > 0) {
            sawFermenting = true;
        } else if (ready && !wasReady && sawFermenting) {
            sawFermenting = false;
            done(view);
        }
        int colour = base;
        // Blending only while progress is above zero. smooth is given progress * 3, which reaches
        // 1 at progress one third.
        if (making.isPresent() && progress > 0) {
            KitchenKeg.Fermenting recipe = making.get();
            int result = recipe.resultFluid() != Fluids.EMPTY
                    ? colourOf(view, keg, recipe.resultFluid())
                    : 0xFF000000 | FoodColors.main(recipe.resultItem());
            // The base fades out within the first third; the result takes over.
            colour = blend(base, result, KitchenMotions.smooth(progress * 3));
        }
        // liquidColor drops the alpha. Particle calls put a full alpha back on it.
        liquidColor = colour & 0xFFFFFF;
        int shownColour = colour;
        view.node("drink").ifPresent(node -> {
            node.setLiquidColor(shownColour);
            // A known drink brings its own mottle. Plain water mottles slightly, and anything else
            // not at all.
            node.setMottle(drink != null ? drink.mottle()
                    : keg.handson$fluid().isSame(Fluids.WATER) ? WATER_MOTTLE : 0);
        });
    }

    /** The colour a fluid shows in the keg, alpha included. Unknown fluids use their tint,
     *  else the colour of the drink they fill into. */
    private static int colourOf(StationView view, KitchenKeg keg, Fluid fluid) {
        // Empty shows as a translucent black.
        if (fluid == Fluids.EMPTY) return 0x8C000000;
        if (fluid.isSame(Fluids.WATER)) {
            // Water takes the biome's water colour, darkened by the wood around it.
            return WATER_ALPHA << 24 | blend(BiomeColors.getAverageWaterColor(view.level(), view.pos()),
                    WATER_IN_WOOD, 0.5f) & 0xFFFFFF;
        }
        Optional<KegLiquids.Drink> known = KegLiquids.of(fluid);
        // A drink KegLiquids knows uses its own colour, alpha included.
        if (known.isPresent()) return known.get().color();
        int tint = keg == null ? 0 : keg.handson$tint(fluid) & 0xFFFFFF;
        // A tint of 0 or pure white tells nothing, so the code falls through to the filled drink's
        // colour, and then to a brown default.
        if (tint != 0 && tint != 0xFFFFFF) return DRINK_ALPHA << 24 | tint;
        ItemStack drink = keg == null ? ItemStack.EMPTY : keg.handson$drinkOf(fluid);
        return DRINK_ALPHA << 24 | (drink.isEmpty() ? 0xB08850 : KitchenLooks.liquidColor(drink) & 0xFFFFFF);
    }

    /** The first recipe that the present ingredients make from the keg's fluid. */
    private static java.util.Optional<KitchenKeg.Fermenting> making(StationView view, KitchenKeg keg) {
        // Empty stacks are dropped first, so a keg holding no ingredients makes nothing.
        List<ItemStack> items = java.util.Arrays.stream(view.state().getItems("ingredients"))
                .filter(stack -> !stack.isEmpty()).toList();
        if (items.isEmpty()) return java.util.Optional.empty();
        Fluid fluid = keg.handson$fluid();
        // A recipe matches when its base is the keg's fluid, or both are empty, and its
        // ingredients fit. The first match in recipe order wins.
        return keg.handson$recipes().stream()
                .filter(recipe -> recipe.base().isSame(fluid)
                        || recipe.base() == Fluids.EMPTY && fluid == Fluids.EMPTY)
                .filter(recipe -> keg.handson$makes(recipe, items))
                .findFirst();
    }

    private void tooltip(StationView view) {
        KitchenKeg keg = keg(view);
        view.node("drink").ifPresent(node -> {
            // An empty keg clears the tooltip rather than leaving an old one.
            if (keg == null || keg.handson$fluid() == Fluids.EMPTY) {
                node.setTooltip(Component.empty());
                return;
            }
            ItemStack drink = keg.handson$drinkOf(keg.handson$fluid());
            // A fluid with no drink item is named by the path of its registry id.
            Component name = drink.isEmpty()
                    ? Component.literal(BuiltInRegistries.FLUID.getKey(keg.handson$fluid()).getPath())
                    : drink.getHoverName();
            // left is in ticks. The time shows only while progress is above zero; otherwise the
            // tooltip names the contents and the amount.
            int left = view.state().data().getInt("left");
            // ceil(left / 20) turns ticks into seconds, at least 1, e.g. 21 ticks show as 2.
            node.setTooltip(left > 0 && view.state().getControl("progress") > 0
                    ? fermenting(name, Math.max(1, Mth.ceil(left / 20f)))
                    : Component.translatable("handson_delight.keg.holds", name, keg.handson$amount()));
        });
    }

    private static int blend(int from, int to, float amount) {
        // Each of the four bytes, alpha included, is interpolated on its own and rounded. Example:
        // blend(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF808080, since 127.5 rounds to 128.
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= Math.round(Mth.lerp(amount, from >>> shift & 0xFF,
                    to >>> shift & 0xFF)) << shift;
        }
        return result;
    }

    @Override
    public void frame(StationView view, float dt) {
        // kegNode is taken first because kegPoint and inScene, used further down, rely on it.
        time += dt;
        kegNode = view.node("keg").orElse(null);
        boolean inUse = view.isInUse();

        // lidOff counts only while in use, so once the station is left the lid swings shut in the
        // scene.
        boolean lidOff = inUse && isLidOff(view);
        if (lidOff && !wasOpen) {
            // The opening sound plays on the change from shut to open, with a random pitch between
            // 1.05 and 1.15.
            view.playSound(SoundEvents.BARREL_OPEN, "lid", 0.45f, 1.05f + view.level().random.nextFloat() * 0.1f);
            // A brew in progress or a ready result bursts out of the keg when it is opened, with
            // less to show when the tank is empty.
            if (view.state().getControl("progress") > 0 || ready) {
                ferment.opened(view, this::kegPoint, shape,
                        view.state().getTank("drink").amount() == 0, foamColor());
            }
        }
        wasOpen = lidOff;
        swingLid(view, dt, lidOff);
        // The mouth takes clicks only when the lid is fully open, not halfway through its swing.
        view.node("mouth").ifPresent(node -> node.setEnabled(lidOff && lid >= 1));
        // Dipping needs an empty cursor.
        net.minecraft.client.player.LocalPlayer cook = net.minecraft.client.Minecraft.getInstance().player;
        // A missing player counts as not having an empty hand. No dip can start while one is still
        // playing.
        boolean emptyHand = cook != null && cook.inventoryMenu.getCarried().isEmpty();
        view.node("dip").ifPresent(node -> node.setEnabled(lidOff && lid >= 1 && emptyHand && dip == null));

        // The scene's own nodes show only while the block itself is hidden.
        boolean open = view.isBlockHidden();
        // These nodes follow whether the block is hidden, so the scene and the block never show at
        // the same time.
        for (String id : SHOWN_IN_USE) view.node(id).ifPresent(node -> node.setVisible(open));
        turnToBlock(view);

        // Level eases towards the tank amount divided by 100, so 100 units shows as a full keg.
        level = Mth.lerp(Math.min(1, dt * LEVEL_FOLLOW), level,
                view.state().getTank("drink").amount() / 100.0f);
        // With no liquid, pieces rest on the rack if the shape has one, else on the floor.
        boolean dry = view.state().getTank("drink").amount() == 0 && level <= 0.02f;
        // dry also waits for level to drain below 0.02, so pieces stay afloat until the shown
        // surface has fallen. The rack shows only when something would rest on it.
        boolean onRack = shape.rack() && dry && (java.util.Arrays.stream(shown).anyMatch(stack -> !stack.isEmpty())
                || !view.state().getItem(KegStation.SERVED_SLOT).isEmpty());
        view.node("rack").ifPresent(node -> node.setVisible(open && onRack));
        // The surface used for pieces: the rack top, else the floor when dry, else the liquid's
        // surface.
        float surface = onRack ? RACK_TOP : dry ? shape.floor() : surfaceY();

        // Pieces are afloat only while the scene shows and some liquid is visible.
        floaters(view, dt, open, open && level > 0.02f, surface);
        view.node("served").ifPresent(node -> node.moveTo(0, surface + 0.25f, 0, 0));

        book.frame(view, dt);

        // The synced progress drives the liquid's life and the vigour of fermenting.
        float progress = view.state().getControl("progress");
        boolean fermenting = progress > 0;
        liquidLife(view, dt, open, fermenting, progress);
        float vigour;
        if (inUse) {
            int now = Math.round(view.state().getControl("temperature"));
            int wanted = Math.round(view.state().getControl("wanted"));
            KitchenKeg here = keg(view);
            // A keg that feels no warmth, or a recipe with no wanted warmth (0), always counts as
            // warm enough.
            boolean warm = here == null || !here.handson$feelsWarmth() || wanted == 0
                    || KegLogic.fitsWarmth(now, wanted);
            // It only works with the lid on and the warmth right.
            boolean works = fermenting && !lidOff && warm;
            // Example: at progress 0.425 the sine reaches 1, giving vigour 1.0. From progress 0.85
            // on, the sine is 0 and vigour sits at 0.35.
            vigour = works ? 0.35f + 0.65f * Mth.sin((float) Math.PI * Math.min(1, progress / 0.85f)) : 0;
        } else {
            // Unwatched, the keg checks now and then whether it would be fermenting.
            vigour = worksUnwatched(view, dt) ? IDLE_VIGOUR : 0;
        }
        // Ferment effects are placed through kegPoint so they follow the keg's turn. The tap point
        // is also where they spill out.
        ferment.frame(view, dt, this::kegPoint, shape, vigour,
                view.state().getTank("drink").amount() == 0, view.isBlockHidden(),
                tapPoint(view), foamColor());
        // Each motion reports when it has finished, and it is dropped then.
        if (pour != null && !pour.frame(view, dt)) pour = null;
        if (dip != null && !dip.frame(view, dt)) dip = null;
        // Before the first turnToBlock, shownTurn is NaN, so draughts get a turn of 0.
        draughts.frame(view, dt, tapPoint(view), tapFacing(view), Float.isNaN(shownTurn) ? 0 : shownTurn,
                view.node("drink").orElse(null));
        // Offering runs after the draughts' frame, so draughts.busy already reflects this frame.
        offerContainer(view, inUse);

        // Fades with the book, so the two rise and settle as one.
        float appear = RecipeBook.appear(view);
        // The badge needs the book showing and the station worked at here. The 0.08 cut-off hides
        // it while the book has barely begun to show.
        badge(view, inUse && RecipeBook.isWorkedAt(view) && appear > 0.08f, lidOff);
        float swell = badgeSwell();
        for (String part : BADGE_PARTS) {
            view.node(part).ifPresent(node -> node.scaleTo(appear * swell, 0));
        }
    }

    /** Moves the lid between shut and leaning open, with a sound at either end. */
    private void swingLid(StationView view, float dt, boolean off) {
        float before = lid;
        // Example: at dt 0.05 the lid moves 0.05 / 0.42, about 0.12, per frame. The clamp holds it
        // between 0 and 1.
        lid = Mth.clamp(lid + (off ? dt : -dt) / LID_MOVE, 0, 1);
        // Sounds play once, when the lid reaches either end.
        if (before < 1 && lid >= 1) {
            view.playSound(SoundEvents.WOOD_PLACE, "lid", 0.35f, 1.1f + view.level().random.nextFloat() * 0.1f);
        } else if (before > 0 && lid <= 0) {
            view.playSound(SoundEvents.BARREL_CLOSE, "lid", 0.4f, 1 + view.level().random.nextFloat() * 0.1f);
        }
        // The swing is eased, so the lid sets off and settles softly.
        float k = KitchenMotions.smooth(lid);
        // While shut, fermenting bumps the lid.
        float knock = lid <= 0 ? ferment.bump() : 0;
        // The lid lifts, swings back and comes to lean against the keg along a Bezier curve.
        float u = 1 - k;
        // A cubic Bezier whose first point is the origin. At k = 0 the lid sits in its shut spot,
        // and at k = 1 it rests at LID_LEANING.
        Vector3f at = new Vector3f(LID_LIFTED).mul(3 * u * u * k)
                .add(new Vector3f(LID_SWUNG).mul(3 * u * k * k))
                .add(new Vector3f(LID_LEANING).mul(k * k * k));
        // It only starts turning once it has lifted a little.
        float turn = LID_TURN * KitchenMotions.smooth((lid - 0.15f) / 0.7f);
        view.node("lid").ifPresent(node -> {
            node.moveTo(at.x, at.y + knock, at.z, 0);
            node.rotateTo(0, 0, turn, 0);
        });
    }

    private void liquidLife(StationView view, float dt, boolean open, boolean fermenting, float progress) {
        // A brewed drink grows a head of foam while it ferments.
        float foam = drink == null ? 0 : drink.foam();
        int foamColor = drink == null ? 0 : drink.foamColor();
        if (fermenting && brewing != null && brewing.brewed()) {
            // Example: at progress 0.425 the head is 0.9. It sinks to 0 by progress 0.85.
            float head = KRAUSEN * Mth.sin((float) Math.PI * Math.min(1, progress / KRAUSEN_GONE));
            if (head > foam) {
                foam = head;
                // The head starts as pale foam, and from progress 0.4 on it is blended towards a
                // darker one.
                foamColor = blend(0xF4FAF0D2, 0xEEC4A878,
                        KitchenMotions.smooth((progress - 0.4f) / 0.6f));
            }
        }
        // Foam shows only while the scene shows and liquid is visible. The head wins only where it
        // is taller than the drink's own foam.
        float shownFoam = open && level > 0.02f ? foam : 0;
        int shownFoamColor = foamColor;
        boolean yeastHead = fermenting && brewing != null && brewing.brewed();
        view.node("drink").ifPresent(node -> {
            node.setFoam(shownFoam, shownFoamColor);
            // The surface always moves a little, and more while fermenting.
            node.setAgitation(fermenting ? 0.04f : 0.01f);
            // A yeast head hides the seething at the rim.
            node.setEdgeBoil(fermenting && !yeastHead ? FERMENT_SEETHE : 0);
        });
        // Bubbles and rising particles need the scene showing and liquid to spawn in.
        if (!open || level <= 0.02f) return;

        float fizz = (drink == null ? 0 : drink.fizz()) + (fermenting ? FERMENT_BUBBLES : 0);
        // Example: fermenting water with no fizz of its own gains 1.5 bubbles a second. Over 0.7
        // seconds that reaches 1.05, so one bubble spawns and 0.05 is carried over.
        bubbles += dt * fizz;
        if (bubbles >= 1) {
            view.spawnInLiquid(DiegesisParticles.BUBBLE, "drink", (int) bubbles, 0xE0FFFFFF, RISE);
            bubbles -= (int) bubbles;
        }
        if (drink != null && drink.rising() != null) {
            // The drink's rising particles use the same carry, at their own rate and colour.
            rising += dt * drink.risingRate();
            if (rising >= 1) {
                view.spawnOnLiquid(drink.rising(), "drink", (int) rising, drink.risingColor(), DRIFT_UP);
                rising -= (int) rising;
            }
        }
    }

    private void floaters(StationView view, float dt, boolean open, boolean afloat, float surface) {
        int present = 0;
        // Counting first lets the pieces share the ring evenly, however many slots are empty.
        for (ItemStack stack : shown) present += stack.isEmpty() ? 0 : 1;
        int rank = 0;
        for (int i = 0; i < ITEM_NODES.length; i++) {
            int index = i;
            boolean there = !shown[i].isEmpty() && open;
            // The pieces sit evenly round a ring, slowly turning while afloat.
            float place = rank * (float) Math.PI * 2 / Math.max(1, present)
                    + time * (afloat ? 0.15f : 0);
            // The rank goes up only for filled slots, so gaps in the slots take no place on the
            // ring.
            if (!shown[i].isEmpty()) rank++;
            // Each slot bobs with its own phase, so the pieces do not move together.
            float bob = afloat ? Mth.sin(time * 0.9f + index * 1.3f) * 0.07f : 0;
            // Off the liquid and below the rack, pieces rest on the floor. Either way they sit
            // 0.25 pixels up.
            float y = (afloat || surface >= RACK_TOP ? surface : shape.floor()) + 0.25f + bob;
            Vector3f at = new Vector3f(Mth.cos(place) * shape.floatRadius(), y,
                    Mth.sin(place) * shape.floatRadius());

            // An arriving piece changes at in place to its point in flight. A piece waiting its
            // turn stays hidden.
            boolean waiting = arrive(view, i, dt, at);
            if (splashAt[i] && !waiting) {
                splashAt[i] = false;
                int color = 0xFF000000 | liquidColor;
                // Particles and rings work in block pixels, so the ring-centred point gets (8, 0,
                // 8) added back.
                Vector3f where = new Vector3f(at).add(8, 0, 8);
                view.spawnParticles(DiegesisParticles.SPLASH, where, new Vector3f(0, 9, 0),
                        1.4f, 7, color);
                view.spawnParticles(DiegesisParticles.DROPLET, where, new Vector3f(0, 14, 0),
                        2.2f, 4, color);
                ringsAt(view, where, LANDING_RINGS);
            } else if (afloat && there && !waiting) {
                // Only pieces that are afloat and not arriving count down towards their next small
                // ring.
                ringIn[i] -= dt;
                if (ringIn[i] <= 0) {
                    // The next ring comes 1.6 to 3.4 seconds later.
                    ringIn[i] = BOB_RING_EVERY + view.level().random.nextFloat() * BOB_RING_SPREAD;
                    ringsAt(view, new Vector3f(at).add(8, 0, 8), BOB_RINGS);
                }
            }
            view.node(ITEM_NODES[i]).ifPresent(node -> {
                // Nodes of empty slots, or of pieces still waiting, take no clicks and do not
                // show.
                node.setEnabled(there && !waiting);
                node.moveTo(at.x, at.y, at.z, 0);
                // 57.295776 turns radians into degrees, so each piece faces along its place on the
                // ring and sways by up to 3 degrees.
                node.rotateTo(Mth.sin(time * 0.5f + index) * 3, -place * 57.295776f, 0, 0);
            });
        }
    }

    /** A ring at a point in the keg, carried into the liquid's own frame. */
    private static void ringsAt(StationView view, Vector3f where, float strength) {
        view.node("drink").ifPresent(drink -> {
            // The inverse of the drink node's scene matrix carries the point into the liquid's own
            // frame, which ripple takes.
            Vector3f local = new Matrix4f(drink.sceneMatrix()).invert()
                    .transformPosition(new Vector3f(where));
            drink.ripple(local.x, local.z, strength);
        });
    }

    /** Drives one piece of a batch in from the player. Returns true while it is still
     *  waiting for its turn to set off, so it stays hidden until then. */
    private boolean arrive(StationView view, int index, float dt, Vector3f at) {
        // Only pieces in a staggered batch have a number here.
        if (Float.isNaN(arriveAge[index])) return false;
        arriveAge[index] += dt;
        // A negative age means the piece's turn has not come yet.
        if (arriveAge[index] < 0) return true;
        float k = arriveAge[index] / ARRIVE_TIME;
        // On landing, the flight ends, and the splash or knock plays through splashIn.
        if (k >= 1) {
            arriveAge[index] = Float.NaN;
            splashIn(view, index);
            return false;
        }
        // arriveFrom is in block pixels, so it is moved to the ring's centred frame before the
        // blend.
        Vector3f from = new Vector3f(arriveFrom[index]).sub(8, 0, 8);
        float eased = KitchenMotions.smooth(k);
        // An arc on the way in.
        at.set(Mth.lerp(eased, from.x, at.x), Mth.lerp(k, from.y, at.y)
                        + ARRIVE_ARC * Mth.sin(k * (float) Math.PI),
                Mth.lerp(eased, from.z, at.z));
        return false;
    }

    /** Turns the keg node so the model matches the block's facing as seen from the view. */
    private void turnToBlock(StationView view) {
        BlockState state = view.level().getBlockState(view.pos());
        // Blocks without a horizontal facing count as facing north.
        Direction modelled = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        // The turn is the view's facing minus the block's facing, both as y rotations.
        float turn = view.facing().toYRot() - modelled.toYRot();
        // An unchanged turn is not sent again, so the node is rotated only when the facing
        // changes.
        if (turn == shownTurn) return;
        shownTurn = turn;
        view.node("keg").ifPresent(node -> node.rotateTo(0, turn, 0, 0));
    }

    /** The offer node's origin in the keg, in pixels. */
    private static final Vector3f OFFER_ORIGIN = new Vector3f(8, 0, 8);

    /** Shows the vessel from the inventory that a click would use: under the tap, or held
     *  above the liquid where the cursor meets it. */
    private void offerContainer(StationView view, boolean inUse) {
        // Reset every frame, so a click never uses a vessel that is no longer offered.
        offered = ItemStack.EMPTY;
        NodeView node = view.node("offer").orElse(null);
        LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        KitchenKeg keg = keg(view);
        // A dip in flight owns the node.
        if (dip != null) return;
        boolean hovered = view.node(drawnAt()).map(NodeView::isHovered).orElse(false);
        // The offer shows only when the station is in use and focused, the tap or dip node is
        // hovered, the cursor is empty and no draught is playing. A tapless keg also needs liquid
        // to dip into.
        if (node == null || player == null || keg == null || !inUse || !view.isFocused()
                || !hovered || !player.inventoryMenu.getCarried().isEmpty() || draughts.busy()
                || (hasTap() ? false : (keg.handson$fluid() == Fluids.EMPTY || level <= 0.02f))) {
            if (node != null) node.setVisible(false);
            return;
        }
        // A negative slot means no inventory stack fits, and then the node hides.
        int slot = KegLogic.containerSlot(keg, player.getInventory());
        node.setVisible(slot >= 0);
        if (slot < 0) return;
        offered = player.getInventory().getItem(slot);
        // The visual, tint and scale are set only when the item changes, not every frame.
        if (offeredItem != offered.getItem()) {
            offeredItem = offered.getItem();
            node.setVisual(Visual.ofItem(offeredItem).withAnchor(new Vector3f(8, 8, 8)));
            node.setTint(OFFERED);
            node.scaleTo(0.80357146f, 0);
        }
        if (!hasTap()) {
            // A dunk follows where the cursor meets the liquid, just above the surface
            // and clear of the walls.
            float surface = surfaceY();
            // Example for LYING, whose rim runs from 2 to 14 in x: the vessel is kept between 3.5
            // and 12.5, and 2.7 pixels above the surface.
            view.cursorOn(surface).ifPresent(point -> offerAt.set(
                    Mth.clamp(point.x, shape.rimX0() + 1.5f, shape.rimX1() - 1.5f),
                    surface + 2.7f,
                    Mth.clamp(point.z, shape.rimZ0() + 1.5f, shape.rimZ1() - 1.5f)));
            // The node's origin is OFFER_ORIGIN, so it moves by the offset from there.
            node.moveTo(offerAt.x - OFFER_ORIGIN.x, offerAt.y - OFFER_ORIGIN.y,
                    offerAt.z - OFFER_ORIGIN.z, 0);
            return;
        }
        // With a tap, the vessel is held under it.
        Vector3f under = KegDraughts.heldMiddle(tapPoint(view), tapFacing(view));
        node.moveTo(under.x - 8, under.y, under.z - 8, 0);
    }

    private void done(StationView view) {
        // Setting doneAt starts the swell in badgeSwell.
        doneAt = time;
        // Two chimes at different pitches, a burst and a glint mark the batch as done.
        view.playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.35f, 1.26f);
        view.playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.3f, 1.5f);
        view.playSound(PotSounds.BURST, "lid", 0.45f, 1);
        view.spawnParticles(DiegesisParticles.GLINT, "lid", 8, 0xFFFFE6A0);
    }

    /** A swell when a batch finishes, then a slow breathing while it is ready. */
    float badgeSwell() {
        // Example: 0.3 seconds after done, the sine peaks and the badge scales by 1.35. From 0.6
        // seconds on, it only breathes.
        float since = time - doneAt;
        if (since >= 0 && since < DONE_TIME) {
            return 1 + DONE_SWELL * Mth.sin((float) Math.PI * since / DONE_TIME);
        }
        // While ready, the scale moves between 1 and 1.04, once every 2π / 2.4, about 2.6 seconds.
        return ready ? 1 + READY_BREATH * (0.5f - 0.5f * Mth.cos(time * 2.4f)) : 1;
    }

    private void badge(StationView view, boolean cookHere, boolean lidOff) {
        // A badge with nothing to show stays hidden even while cooking here.
        boolean shown = cookHere && !dish.isEmpty();
        view.node("badge").ifPresent(plate -> plate.setVisible(shown));

        float progress = view.state().getControl("progress");
        int left = view.state().data().getInt("left");
        // Seconds left, rounded up from ticks.
        int seconds = progress > 0 && left > 0 ? Math.max(1, Mth.ceil(left / 20f)) : 0;
        // A ready batch shows a full bar. Otherwise progress 0.5 gives round(7) = 7 of 14 pixels.
        int bar = ready ? BAR_LENGTH : Math.round(progress * BAR_LENGTH);
        // Example: 75 seconds read "1:15", 42 read "42", and with no time left 3 servings read
        // "x3". The count stops at 99, so the text stays short.
        String text = seconds >= 60 ? (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds > 0 ? Integer.toString(seconds)
                : servings > 0 ? "x" + Math.min(servings, 99) : "";
        // The key holds the bar and the text, so the meshes are rebuilt only when what they show
        // changes.
        String dial = bar + "/" + text;
        if (!dial.equals(drawnDial)) {
            drawnDial = dial;
            MeshShape.Builder track = MeshShape.builder();
            PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
            view.node("dial_track").ifPresent(node -> node.setShape(track.build(), BADGE_TEXTURE, true));
            MeshShape.Builder lit = MeshShape.builder();
            if (bar > 0) PotBehavior.pixels(lit, BAR_LEFT, BAR_TOP, bar, 1);
            text(lit, text);
            // With no bar and no text, the dial's shape is cleared rather than given an empty
            // mesh.
            view.node("dial").ifPresent(node -> node.setShape(
                    bar <= 0 && text.isEmpty() ? null : lit.build(), BADGE_TEXTURE, true));
        }
        // With the lid off during a brew, the dial dims to show it is waiting.
        boolean waiting = lidOff && progress > 0;
        view.node("dial").ifPresent(node -> node.setTint(waiting ? WAITING_COLOR : DIAL_COLOR));

        // The thermometer: five warmth cells, ticks under the ones the recipe accepts,
        // and the current one, which blinks when it does not fit.
        int now = Mth.clamp(Math.round(view.state().getControl("temperature")), 1, 5);
        int wanted = Math.round(view.state().getControl("wanted"));
        // Example: warmth 3 with wanted 2 gives key 32. Either part changing redraws the cells.
        int key = now * 10 + wanted;
        if (key != drawnWarmth) {
            drawnWarmth = key;
            MeshShape.Builder cells = MeshShape.builder();
            for (int warmth = 1; warmth <= WARMTH_COLORS.length; warmth++) {
                // Each cell is 2 by 3 pixels, with cells 3 pixels apart, so the five cells span x
                // -7 to 6.
                PotBehavior.pixels(cells, CELL_LEFT + (warmth - 1) * CELL_STEP, CELL_TOP, 2, 3);
                // A small tick under every cell that fits, so the range reads at a glance.
                if (wanted > 0 && KegLogic.fitsWarmth(warmth, wanted)) PotBehavior.pixels(cells,
                        CELL_LEFT + (warmth - 1) * CELL_STEP, FITS_TOP, 2, 1);
            }
            view.node("thermo").ifPresent(node -> node.setShape(cells.build(), BADGE_TEXTURE, true));
            MeshShape.Builder cell = MeshShape.builder();
            // The current cell is drawn one pixel taller on each side, over its plain cell.
            PotBehavior.pixels(cell, CELL_LEFT + (now - 1) * CELL_STEP, CELL_TOP - 1, 2, 5);
            view.node("thermo_now").ifPresent(node -> {
                node.setShape(cell.build(), BADGE_TEXTURE, true);
                node.setTint(WARMTH_COLORS[now - 1]);
            });
        }
        view.node("dial_track").ifPresent(node -> node.setVisible(shown));
        view.node("dial").ifPresent(node -> node.setVisible(shown));
        // Only kegs that feel warmth get a thermometer.
        KitchenKeg keg = keg(view);
        // The thermometer needs the badge shown and a keg that feels warmth.
        boolean warmth = shown && keg != null && keg.handson$feelsWarmth();
        view.node("thermo").ifPresent(node -> node.setVisible(warmth));
        boolean fits = wanted == 0 || KegLogic.fitsWarmth(now, wanted);
        // When the warmth does not fit, the current cell shows only while sin(time * 6) is above
        // zero, blinking about once a second.
        view.node("thermo_now").ifPresent(node -> node.setVisible(
                warmth && (fits || Mth.sin(time * 6) > 0)));
        // seconds goes to the preview, so its tooltip matches the dial.
        preview(view, shown, seconds);
    }

    /** Badge layout, in pixels from its centre. */
    private static final int CELL_LEFT = -7, CELL_STEP = 3, CELL_TOP = -14,
            FITS_TOP = -10, TEXT_TOP = 13;

    /** Draws the text centred on the badge, in 3 by 5 glyphs. */
    private static void text(MeshShape.Builder shape, String text) {
        // Each glyph is 3 wide, or 1 for a colon, plus a gap of 1. Starting at -1 leaves out the
        // gap after the last glyph.
        int width = -1;
        for (char c : text.toCharArray()) width += (c == ':' ? 1 : 3) + 1;
        // Example: "1:15" is 13 wide, so x starts at -13 / 2 - 1 = -7 and the text spans -7 to 5.
        int x = -width / 2 - width % 2;
        for (char c : text.toCharArray()) {
            // The text holds only digits, colons and x, so the digit lookup always gets an index
            // from 0 to 9.
            String[] glyph = c == ':' ? COLON : c == 'x' ? TIMES : PotBehavior.DIGITS[c - '0'];
            glyph(shape, glyph, x, TEXT_TOP);
            // The next glyph starts one column past this glyph's width, so a colon takes less room
            // than a digit.
            x += glyph[0].length() + 1;
        }
    }

    private static void glyph(MeshShape.Builder shape, String[] rows, int left, int top) {
        // Each '#' fills one pixel at its row and column from the glyph's top left.
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                if (rows[row].charAt(column) == '#') {
                    PotBehavior.pixels(shape, left + column, top + row, 1, 1);
                }
            }
        }
    }

    /**
     * Five rows of '.' and '#', the same height as the digits. The colon is one column wide.
     */
    private static final String[] COLON = {".", "#", ".", "#", "."};
    private static final String[] TIMES = {"...", "#.#", ".#.", "#.#", "..."};

    private void preview(StationView view, boolean shown, int seconds) {
        view.node("preview").ifPresent(node -> {
            // When the badge is hidden the preview hides with it, and nothing else is updated.
            node.setVisible(shown);
            if (!shown) return;
            // The visual is set again only when the dish's item changes.
            if (shownDish != dish.getItem()) {
                shownDish = dish.getItem();
                node.setVisual(Visual.ofItem(shownDish).withAnchor(ICON_MIDDLE));
            }
            // While brewing, the tooltip adds the time left. Otherwise it names the dish alone.
            node.setTooltip(seconds > 0 ? fermenting(dish.getHoverName(), seconds)
                    : dish.getHoverName());
        });
    }

    /** The tooltip for a brew in progress: in minutes from two minutes on, else in seconds. */
    private static Component fermenting(Component name, int seconds) {
        // Example: 150 seconds show as ceil(2.5) = 3 minutes, while 119 seconds show as seconds.
        return seconds >= 120
                ? Component.translatable("handson_delight.keg.fermenting", name,
                Mth.ceil(seconds / 60f))
                : Component.translatable("handson_delight.pot.cooking", name, seconds);
    }
}
