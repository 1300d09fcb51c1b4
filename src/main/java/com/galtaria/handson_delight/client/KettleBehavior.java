/*
 * Drives the client-side look of a kettle station from the station state and the block entity
 * behind it. Station changes go through refresh, which tracks newly arrived ingredients and works
 * out the liquid colour, the badge contents and the done and boiled strikes. Every frame, frame
 * advances the shared clock `time` and poses the lid, the lifted or tipped kettle, the steeping
 * items, steam, bubbles and sounds, the offered cup and the badge, using the cups helper's hold
 * and tip values. Clicks start their local animation at once and send a "use" or "lid" action to
 * the server. A requested lid state is held in lidAsked until the state agrees. onSceneReady must
 * run before frames so the badge meshes exist and the draw caches are cleared.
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
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.station.KettleLogic;
import com.galtaria.handson_delight.station.KettleStation;
import com.galtaria.handson_delight.station.KitchenKettle;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The kettle's {@link StationBehavior}: the lid, the steeping
 * ingredients, pouring into cups from the spout, steam and whistle,
 * and the progress badge.
 */
public final class KettleBehavior implements StationBehavior {

    /** The ingredient nodes. */
    private static final String[] ITEM_NODES =
            { "item_0", "item_1", "item_2", "item_3" };

    /** The badge parts, drawn on top and scaled together. */
    private static final String[] BADGE_PARTS =
            { "badge", "dial_track", "dial",
                    "flame", "flame_lit", "preview" };

    /** Nodes shown only while the block itself is hidden. */
    private static final String[] SHOWN_IN_USE = { "kettle", "pot",
            "lid", "drink", "spout", "mouth" };

    /** The texture the badge meshes are drawn with. */
    private static final ResourceLocation BADGE_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/white_concrete");

    /** FarmersRespite's kettle whistle, looked up by name. */
    private static final SoundEvent WHISTLE = SoundEvent.createVariableRangeEvent(
            ResourceLocation.tryBuild("farmersrespite", "block.kettle.whistle"));
    /** Our own bundled whistle. */
    private static final SoundEvent OWN_WHISTLE = SoundEvent.createVariableRangeEvent(
            HandsOnDelight.id("kettle.whistle"));

    /** Kettle geometry in block units. */
    private static final float FLOOR = 1f, FULL = 5.5f, TOP = 7f,
            PIVOT = -5f;
    /**
     * Centre of the kettle in kettle space; tipped moves to this point, rotates and scales, then
     * moves back, so the lean, turn and size change all happen about it.
     */
    private static final Vector3f MIDDLE = new Vector3f(0, 3.5f, 0);
    /** The spout's lip at rest. */
    private static final Vector3f LIP = new Vector3f(0, 6.2f, -7.9f);
    /** How high the held kettle is lifted. */
    private static final float LIFT = 7f;
    /** How far toward the camera the held kettle comes. */
    private static final float HELD_CLOSER = 12f;
    /**
     * A flat scene-space direction; heldOffset maps it into kettle space through the inverse of
     * the kettle's scene matrix before using it.
     */
    private static final Vector3f TO_CAMERA = new Vector3f(-1, 0, -1).normalize();
    /** The extra hop of the lift, peaking halfway. */
    private static final float HOP = 1.5f;
    /** In-hand scale of the kettle. */
    private static final float IN_HAND = 0.6f;
    /** How far the kettle tips (degrees) when fully tipped. */
    private static final float TILT = 55f;
    /** How far it leans back while being lifted (degrees). */
    private static final float LEAN_BACK = 10f;
    /** The size bounce on landing (fraction) and its length (s). */
    private static final float BOUNCE = 0.08f, BOUNCE_TIME = 0.25f;
    /** Which way the spout pours (unit, y flat). */
    private static final Vector3f POUR_WAY = new Vector3f(-1, 0, 1).normalize();

    /** The lid sweep (s) and its control points in kettle space. */
    private static final float LID_MOVE = 0.4f;
    /**
     * Control points of the lid's cubic Bezier. LID_ON is passed through the current tipped pose
     * each frame, so the curve starts wherever the rim is. The other three stay fixed in kettle
     * space.
     */
    private static final Vector3f LID_ON = new Vector3f(0, 7f, 0);
    private static final Vector3f LID_LIFTED = new Vector3f(0, 8.4f, 0);
    private static final Vector3f LID_OUT = new Vector3f(-8.5f, 8.4f, 0);
    private static final Vector3f LID_LEANING = new Vector3f(-5.55f, 1.94f, 0);
    /** How far the lid turns while set aside (degrees). */
    private static final float LID_TURN = 75f;
    /** Where each ingredient steeps, in kettle space. */
    private static final float[][] STEEP_AT =
            { { -0.9f, 0.5f }, { 0.8f, -0.6f }, { 0.7f, 1f }, { -0.7f, -1f } };
    /** Deepest darkening a steeping ingredient shows. */
    private static final float STEEPED = 0.45f;
    /** Progress by which the liquid fully shows the result's colour. */
    private static final float COLOUR_BY = 0.75f;
    /**
     * WATER_ALPHA becomes the top byte of plain water's colour, WATER_IN_COPPER is mixed half and
     * half with the biome's water colour, and DRINK_ALPHA is the alpha given to tinted or fallback
     * drink colours in colourOf.
     */
    private static final int WATER_ALPHA = 150, WATER_IN_COPPER = 0x2A1A12,
            DRINK_ALPHA = 0xD8;
    /**
     * Mottle given to plain water when the fluid is not a known KegLiquids drink; any other fluid
     * without a drink gets 0.
     */
    private static final float WATER_MOTTLE = 0.1f;
    /** Steam and bubbles per second, by what is on the fire. */
    private static final float STEAM_HOT = 0.25f, STEAM_BREWING = 1.6f,
            STEAM_BOILING = 7f, BUBBLES_HOT = 1f, BUBBLES_BREWING = 5f;
    /**
     * ARGB colour of ordinary steam puffs; the whistle jet and strikes use their own brighter
     * colours.
     */
    private static final int STEAM_COLOR = 0x96FFFFFF;
    /**
     * Starting velocity handed to steam spawned from the liquid or the opening.
     */
    private static final Vector3f STEAM_OUT = new Vector3f(0, 4, 0);
    /** A burst of steam out of the spout: length (s) and puffs/s. */
    private static final float JET_TIME = 2.2f, JET_RATE = 45f;
    /** The whistle's loudness. */
    private static final float WHISTLE_VOLUME = 0.12f;

    /** Seconds between arrivals that came in together. */
    private static final float ARRIVE_STAGGER = 0.16f;
    /** One item's flight to the water, seconds. */
    private static final float ARRIVE_TIME = 0.4f;
    private static final float ARRIVE_FROM = 9f;
    /** How high the throw arcs on the way in. */
    private static final float ARRIVE_ARC = 4f;
    /** How far above the opening a player's pour starts. */
    private static final float POUR_FROM_ABOVE = 9f;
    /**
     * Size passed to the pour arm animation in poured.
     */
    private static final float POUR_SIZE = 3.4f;
    private static final float POUR_OVER_TOP = 2f;

    /**
     * ARGB tints applied to the badge nodes in onSceneReady: the plate, the filled dial, the empty
     * track (also the unlit flame) and the lit flame.
     */
    private static final int PLATE_COLOR = 0x8C1E140C,
            DIAL_COLOR = 0xFFFFCB6B, TRACK_COLOR = 0x50FFF2DC,
            FLAME_COLOR = 0xFFFF9A3C;
    /**
     * Pixel rows on the badge: the flame glyph starts at row -15 and the label at row 13, three
     * rows below the progress bar at BAR_TOP.
     */
    private static final int FLAME_TOP = -15,
            TEXT_TOP = 8 + 5;
    /** The clock's colon. */
    private static final String[] COLON = { ".", "#", ".", "#", "." };
    /** The multiplier sign in front of a serving count. */
    private static final String[] TIMES =
            { "...", "#.#", ".#.", "#.#", "..." };
    /** The done strike: a brief swell of the whole badge. */
    private static final float DONE_SWELL = 0.35f, DONE_TIME = 0.6f;
    /** The finished badge's idle breath. */
    private static final float READY_BREATH = 0.04f;
    /** mB per serving when the dial shows a count. */
    private static final int SERVING = 250;

    /**
     * Anchor given to the preview's item visual.
     */
    private static final Vector3f ICON_MIDDLE = new Vector3f(8, 8, 8);
    /** The progress bar: left pixel, row, length. */
    private static final int BAR_LEFT = -7, BAR_TOP = 8 + 2, BAR_LENGTH = 14;

    /** Tint of the cup offered at the spout. */
    private static final int OFFERED = 0x8CFFFFFF;
    /** How fast the shown level follows the tank. */
    private static final float LEVEL_FOLLOW = 1.6f;

    /**
     * The book paints the book_open node, usable memoises the inventory filter, and cups owns the
     * serving animation whose hold and tip drive the whole kettle pose.
     */
    private final RecipeBook book = new RecipeBook(new KettleBook());
    private final UsableCache usable = new UsableCache();
    private final KettleCups cups = new KettleCups();

    /**
     * Per-slot state, indexed by ingredient slot. shown keeps copies of the stacks last seen, so
     * refresh can tell an empty slot that was just filled.
     */
    private final ItemStack[] shown = new ItemStack[ITEM_NODES.length];
    /**
     * NaN means the slot's item is not flying in. A negative value is the time left to wait before
     * its flight starts. A value from 0 up is the flight's age in seconds.
     */
    private final float[] arriveAge = new float[ITEM_NODES.length];
    /**
     * Scene-space start of each flight, set in refresh alongside arriveAge.
     */
    private final Vector3f[] arriveFrom = new Vector3f[ITEM_NODES.length];
    /**
     * A splash waiting to be shown once the slot's item is no longer waiting.
     */
    private final boolean[] splashAt = new boolean[ITEM_NODES.length];
    /**
     * time is the sum of frame dt and is the clock every stored timestamp is compared against; lid
     * is the sweep from 0 (on the rim) to 1 (set aside).
     */
    private float time, lid;
    /** The lid's state as last seen, for the open/close knock. */
    private boolean wasOpen;
    /** Whether the lid has been read once. */
    private boolean sawLid;
    /** A lid change just asked of the server, until its state agrees. */
    private Boolean lidAsked;
    /**
     * level is the shown fill from 0 to 1 and trails the tank; bubbles and steam carry fractional
     * particle counts between frames; jet is the seconds of whistle and spout jet still to run.
     */
    private float lidAskedAt, level, bubbles, steam, jet;
    /** The kettle's turn, reapplied only when it changes. */
    private float shownTurn = Float.NaN;
    /** The dial face last drawn. */
    private String drawnDial = "";
    private int drawnFlame = -1;
    /** What the badge shows, and whether it is ready to serve. */
    private ItemStack dish = ItemStack.EMPTY;
    /**
     * Item currently shown by the preview node, so its visual is only replaced when the dish
     * changes.
     */
    private Item shownDish;
    /**
     * Servings left of a finished drink, shown as "x" and a count; 0 while brewing or empty.
     */
    private int servings;
    /**
     * True when the kettle holds a finished recipe result and nothing is brewing.
     */
    private boolean ready;
    /**
     * Starts well in the past, so badgeSwell is outside the swell window until the first done
     * strike.
     */
    private float doneAt = -10f;
    /** The boil and the fluid as last seen. */
    private float lastBoil = Float.NaN;
    /**
     * Null until colour has run once since the scene was built, so a kettle that is already
     * finished does not trigger the done strike.
     */
    private Fluid lastFluid;

    /** What the liquid is becoming, and its colour now. */
    private Fluid becoming = Fluids.EMPTY;
    /**
     * Current liquid colour as RGB only; steeping adds full alpha for splash particles.
     */
    private int liquidColor;
    /**
     * The KegLiquids entry for the fluid, if any, which supplies the mottle.
     */
    private KegLiquids.Drink drink;
    /** The cup offered at the spout while hovered. */
    private ItemStack offered = ItemStack.EMPTY;
    /**
     * Item the offer node was last given, so its visual is rebuilt only when the offered item
     * changes.
     */
    private Item offeredItem;
    /** The kettle node, refreshed each frame. */
    private NodeView kettle;
    /** The player's arm while it pours - null between pours. */
    private KitchenMotions.Pour pour;

    /**
     * landedAt starts in the past so there is no bounce at start; lastHold is the previous frame's
     * hold, used to catch lift-off and landing.
     */
    private float landedAt = -10f, lastHold;

    /**
     * Empty stacks in shown let refresh compare without nulls; NaN ages mean nothing is flying in
     * yet.
     */
    public KettleBehavior(StationView view) {
        Arrays.fill(shown, ItemStack.EMPTY);
        Arrays.fill(arriveAge, Float.NaN);
    }

    /**
     * Looks up the block entity at the station on every call, so callers get the current one, and
     * checks the result for null.
     */
    private static KitchenKettle kettle(StationView view) {
        return KitchenKettle.of(view.level().getBlockEntity(view.pos()));
    }

    /**
     * Runs when the scene nodes are (re)built. It clears every draw cache so the dial, flame,
     * preview and kettle turn are redrawn on the new nodes, builds the badge and flame meshes, and
     * reads the lid and fluid afresh.
     */
    @Override
    public void onSceneReady(StationView view) {
        // An empty dial key, a NaN turn and a null dish can never equal a real value, so badge,
        // turnToBlock and preview all redraw on the next frame.
        drawnDial = "";
        drawnFlame = -1;
        shownDish = null;
        shownTurn = Float.NaN;
        // Any arm pour already running is stopped and dropped along with the old scene.
        if (pour != null) {
            pour.stop();
            pour = null;
        }
        view.node("dial").ifPresent(node -> node.setTint(DIAL_COLOR));
        view.node("dial_track").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame_lit").ifPresent(node -> node.setTint(FLAME_COLOR));
        // The plate is a 20x36 pixel block from (-10,-17) with one extra 18-pixel row above (row
        // -18) and below (row 19), each inset by a pixel on both sides, which cuts the corners.
        view.node("badge").ifPresent(node -> {
            node.setTint(PLATE_COLOR);
            MeshShape.Builder plate = MeshShape.builder();
            PotBehavior.pixels(plate, -10, -17, 20, 36);
            PotBehavior.pixels(plate, -9, -18, 18, 1);
            PotBehavior.pixels(plate, -9, 19, 18, 1);
            node.setShape(plate.build(), BADGE_TEXTURE, true);
        });
        // One flame mesh is built and given to both flame nodes; they differ only in tint and in
        // which one is visible.
        MeshShape.Builder flame = MeshShape.builder();
        glyph(flame, PotBehavior.FLAME, -2, FLAME_TOP);
        MeshShape flameShape = flame.build();
        view.node("flame").ifPresent(
                node -> node.setShape(flameShape, BADGE_TEXTURE, true));
        view.node("flame_lit").ifPresent(
                node -> node.setShape(flameShape, BADGE_TEXTURE, true));
        // Every badge part draws over the scene, and frame later scales them together.
        for (String id : BADGE_PARTS)
            view.node(id).ifPresent(node -> node.setOnTop(true));
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        view.node("offer").ifPresent(node -> node.setOnTop(true));
        // Set up before refresh, which can start item flights while the cups helper is in use.
        cups.ready(view);
        // The lid adopts where it rests, so an already-open kettle does
        // not knock on it.
        wasOpen = (lid = isLidOff(view) ? 1 : 0) > 0;
        // Forgetting the last fluid and boil means refresh below cannot read the current state as
        // a fresh change and fire done or boiled.
        lastFluid = null;
        lastBoil = Float.NaN;
        refresh(view);
    }

    @Override
    public void onOpen(StationView view) {
        // Emptied on every open, so answers memoised during an earlier open are not reused; the
        // filter then keeps only stacks for which usable says yes.
        usable.clear();
        view.setInventoryFilter(
                stack -> usable.test(stack, item -> usable(view, item)));
        book.opened(view);
        refresh(view);
    }

    @Override
    public void onClose(StationView view) {
        // Closing shuts the book and clears any cup animation before the state is redrawn.
        book.shut(view);
        cups.clear(view);
        refresh(view);
    }

    @Override
    public void onStateChanged(StationView view, StationState.Changes changes) {
        refresh(view);
    }

    @Override
    public boolean holdsBlock(StationView view) {
        // A moving lid or a lifted kettle would clip into the block.
        return !view.isInUse() && ((lid > 0 && lid < 1) || cups.hold() > 0);
    }

    /** Whether the kettle can use this stack: a vessel or a recipe
     *  ingredient. */
    private boolean usable(StationView view, ItemStack stack) {
        // True for any stack the kettle takes as a vessel, or that matches an ingredient of any of
        // its recipes; false when there is no kettle block entity.
        KitchenKettle kettle = kettle(view);
        return kettle != null
                && (kettle.handson$isVessel(stack)
                || kettle.handson$recipes().stream().anyMatch(recipe -> recipe
                .ingredients().stream().anyMatch(ingredient -> ingredient.test(stack))));
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        // A left click on the lid toggles it, any click on the open book goes to the book, and a
        // left click on the spout fills the cup shown by offerCup, if there is one this frame.
        if (event instanceof SceneEvent.Click click
                && click.node().equals("lid") && click.button() == 0) {
            toggleLid(view);
        } else if (event instanceof SceneEvent.Click click
                && click.node().equals("book_open")) {
            book.click(view, click.button());
        } else if (event instanceof SceneEvent.Click click
                && click.node().equals("spout")
                && click.button() == 0
                && !offered.isEmpty()) {
            // Fill the cup offered from the inventory; shift fills as
            // many as the kettle holds.
            boolean all = Screen.hasShiftDown();
            // The serving animation starts here, before the server replies. fromHand is false
            // because the cup comes from the inventory slot that offerCup found.
            pourOut(view, offered, false, all);
            // The server gets where the click landed, that the vessel comes from the inventory,
            // and whether to fill as many as possible.
            CompoundTag data = new CompoundTag();
            data.putString("at", "spout");
            data.putBoolean("from_inventory", true);
            data.putBoolean("all", all);
            view.sendAction("use", data);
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
        // Scrolling is taken only over the open book, and only when the book uses it.
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack,
                               int button, boolean shift) {
        // The book, then the lid, take the click before the kettle is looked up, so they work even
        // without a block entity.
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        if ("lid".equals(node)) {
            toggleLid(view);
            return true;
        }
        KitchenKettle kettle = kettle(view);
        if (kettle == null) return false;
        // The spout takes stacks the kettle can serve into; the mouth or the liquid takes stacks
        // it can pour in. Each is tied to a different node, so at most one holds.
        boolean spout = "spout".equals(node) && kettle.handson$canServe(stack);
        boolean in = ("mouth".equals(node) || "drink".equals(node))
                && kettle.handson$canPour(stack);
        if (!spout && !in) return false;
        // Only serving animates here. A pour into the mouth is shown when the server sends the
        // poured effect back to onEffect.
        if (spout) pourOut(view, stack, true, shift);
        // `at` names what was clicked: serving from the spout or pouring
        // into the mouth.
        CompoundTag data = new CompoundTag();
        data.putString("at", spout ? "spout" : "mouth");
        data.putBoolean("all", shift);
        view.sendAction("use", data);
        return true;
    }

    /** Shift-click from the inventory: serve into the vessel, or pour it
     *  in while the lid is off. */
    @Override
    public boolean onInventoryShiftClick(
            StationView view, int slot, ItemStack stack) {
        // Shift-click handles vessels only; anything else returns false.
        KitchenKettle kettle = kettle(view);
        if (kettle == null || !kettle.handson$isVessel(stack)) {
            return false;
        }
        // Serving wins when the kettle can serve into the stack. Pouring in needs the lid off as
        // well. In both cases "all" is sent true and the slot is named in "from".
        boolean spout = kettle.handson$canServe(stack);
        if (!spout && (!kettle.handson$canPour(stack)
                || !isLidOff(view))) {
            return false;
        }
        if (spout) pourOut(view, stack, false, true);
        CompoundTag data = new CompoundTag();
        data.putString("at", spout ? "spout" : "mouth");
        data.putBoolean("all", true);
        data.putInt("from", slot);
        view.sendAction("use", data);
        return true;
    }

    /** Whether the lid is off: the station's control for a kettle whose
     *  lid is not part of the block, the block state otherwise; a change
     *  just asked for wins until the state agrees or a second passes. */
    private boolean isLidOff(StationView view) {
        // Kettles whose lid is outside the block read the "lid" control, and only while the
        // station is in use; otherwise the block state is asked via KettleStation.isOpen.
        KitchenKettle kettle = kettle(view);
        boolean off = kettle != null && !kettle.handson$lidInBlock()
                ? view.isInUse() && view.state().getControl("lid") > 0.5f
                : KettleStation.isOpen(view.level().getBlockState(view.pos()));
        // The pending request is dropped once the state matches it, or after one second. Asked at
        // time 3.0 with the state still disagreeing at 4.1, the real state is used again.
        if (lidAsked != null && (lidAsked == off || time - lidAskedAt > 1f)) {
            lidAsked = null;
        }
        return lidAsked != null ? lidAsked : off;
    }

    /** Lift or set the lid. */
    private void toggleLid(StationView view) {
        // While a cup animation runs the lid stays put, since the lid's pose follows the kettle's.
        if (cups.busy()) return;
        // The target is the opposite of what isLidOff reports, including a pending request, so two
        // quick clicks ask for open and then closed again.
        boolean open = !isLidOff(view);
        lidAsked = open;
        lidAskedAt = time;
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        view.sendAction("lid", data);
    }

    /** Starts the cup animation for serving into {@code vessel};
     *  {@code all} serves as many as the kettle holds. */
    private void pourOut(StationView view, ItemStack vessel, boolean fromHand, boolean all) {
        // Nothing is animated for an empty kettle. Otherwise the cups helper gets the vessel, what
        // it will turn into, the fluid's registry id and its display colour.
        KitchenKettle kettle = kettle(view);
        if (kettle == null || kettle.handson$fluid() == Fluids.EMPTY) return;
        Fluid fluid = kettle.handson$fluid();
        cups.pour(view, vessel, filled(kettle, vessel, fluid),
                BuiltInRegistries.FLUID.getKey(fluid),
                colourOf(view, kettle, fluid), fromHand, all);
    }

    /** What a filled {@code vessel} becomes: a bucket of the fluid, the
     *  kettle's drink, or the vessel itself. */
    private static ItemStack filled(KitchenKettle kettle, ItemStack vessel,
                                    Fluid fluid) {
        // A bucket becomes the fluid's own bucket item when the fluid has one. Otherwise the
        // vessel becomes the kettle's drink for the fluid, or stays as it is when the drink is
        // AIR.
        if (vessel.is(Items.BUCKET) && fluid.getBucket() != Items.AIR) {
            return new ItemStack(fluid.getBucket());
        }
        ItemStack drink = kettle.handson$drinkOf(fluid);
        return drink.is(Items.AIR) ? vessel : drink;
    }

    @Override
    public void onEffect(StationView view, ResourceLocation id, String node,
                         CompoundTag data) {
        // The effect's data names the fluid, the vessel item and, for serves, a count. The colour
        // is forced to full alpha for particles and the pour.
        Fluid fluid = fluidOf(data.getString("fluid"));
        KitchenKettle kettle = kettle(view);
        int color = 0xFF000000 | (colourOf(view, kettle, fluid) & 0xFFFFFF);
        Item vessel = BuiltInRegistries.ITEM.get(
                ResourceLocation.tryParse(data.getString("vessel")));
        // A poured effect animates liquid going in. A served effect with a known fluid and kettle
        // hands the finished cup to the cups helper.
        if (KettleStation.EFFECT_POURED.equals(id)) poured(view, vessel, color);
        else if (KettleStation.EFFECT_SERVED.equals(id)
                && fluid != Fluids.EMPTY && kettle != null) {
            ItemStack cup = new ItemStack(vessel);
            cups.served(cup, filled(kettle, cup, fluid),
                    BuiltInRegistries.FLUID.getKey(fluid),
                    colourOf(view, kettle, fluid), data.getInt("count"));
        }
    }

    /**
     * Shows a player's pour into the kettle: an arm tipping the vessel over the opening when the
     * pour_hand node exists and the view is focused, or just a splash and sound otherwise.
     */
    private void poured(StationView view, Item vessel, int color) {
        NodeView hand = view.node("pour_hand").orElse(null);
        // The opening is the full-liquid height at the kettle's centre, in scene space.
        Vector3f opening = kettlePoint(0, FULL, 0);
        if (hand == null || vessel == null || vessel == Items.AIR
                || !view.isFocused()) {
            // No arm to animate: just splash.
            view.spawnOnLiquid(DiegesisParticles.SPLASH, "drink", 4,
                    color, new Vector3f(0, 3, 0));
            view.playSound(SoundEvents.BUCKET_EMPTY, "drink", 0.6f, 1.1f);
            return;
        }
        // A newer pour replaces one still running.
        if (pour != null) pour.stop();
        // Pour from where the player looks, or from above the opening.
        Vector3f from = view.cursorOn(16).orElse(
                new Vector3f(opening.x, 16, opening.z - 4));
        // surfaceY is passed as a method reference, so the pour reads the live, trailing liquid
        // height each frame.
        pour = new KitchenMotions.Pour(hand, "kettle_pour",
                new ItemStack(vessel), from, opening, this::surfaceY,
                "drink", POUR_SIZE, -1, 0)
                .lipAtLeast(POUR_FROM_ABOVE);
        // Hold the surface back until the poured liquid lands.
        float before = pour.pouredBy() - pour.flowTime();
        float deep = pour.flowTime();
        view.node("drink").ifPresent(node ->
                node.holdLevel(before, deep));
    }

    /**
     * Both an empty string and text that cannot be parsed give EMPTY rather than a registry
     * lookup.
     */
    private static Fluid fluidOf(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null || id.isEmpty() ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(key);
    }

    /** The liquid's surface height in kettle space. */
    private float surfaceY() {
        // Maps the shown level onto the liquid's depth: level 0 gives FLOOR (1), level 1 gives
        // FULL (5.5), and half gives 3.25.
        return FLOOR + (FULL - FLOOR) * level;
    }

    /** A point in kettle space, in scene space. */
    private Vector3f kettlePoint(float x, float y, float z) {
        // Without a kettle node the kettle-space point is only shifted by 8 on x and z, into the
        // block's pixel space.
        Vector3f local = new Vector3f(x, y, z);
        if (kettle == null) {
            return local.add(8, 0, 8);
        }
        return kettle.sceneMatrix().transformPosition(local);
    }

    /** Where the kettle sits while held, in kettle space: toward the
     *  camera and lifted. */
    private Vector3f heldOffset(float hold) {
        // The offset grows with hold. At hold 1 it is 12 toward the camera and 7 + 1.5*sin(pi) = 7
        // up. At hold 0.5 it is 6 toward the camera and 3.5 + 1.5 = 5 up, the hop peaking
        // mid-lift.
        Vector3f way = new Vector3f(TO_CAMERA).mul(HELD_CLOSER * hold);
        if (kettle != null) {
            new Matrix4f(kettle.sceneMatrix()).invert().transformDirection(way);
        }
        return way.add(0, LIFT * hold + HOP * Mth.sin(Mth.PI * hold), 0);
    }

    /** The kettle's lean about x: tipping forward, plus a lean back
     *  while being lifted. */
    private static float lean(float hold, float tip) {
        // Degrees about x. Fully tipped (tip 1) gives -55 with no lean back. Half lifted and
        // untipped (hold 0.5, tip 0) gives +10 back.
        return -TILT * tip + LEAN_BACK * Mth.sin(Mth.PI * hold) * (1 - tip);
    }

    /** The in-hand size plus the landing bounce. */
    private float scaleOf(float hold) {
        // For 0.25 s after landing the size rises and falls by up to 8 %, peaking at 0.125 s. The
        // base size runs from 1 on the block to 0.6 fully held.
        float bounce = time - landedAt < BOUNCE_TIME
                ? BOUNCE * Mth.sin(Mth.PI * (time - landedAt) / BOUNCE_TIME) : 0;
        return Mth.lerp(hold, 1, IN_HAND) * (1 + bounce);
    }

    /** The held kettle's turn so its spout faces {@link #POUR_WAY}. */
    private float turnTo(float hold) {
        // The pour direction is taken into kettle space, and atan2(-x, -z) gives the yaw that
        // swings the model's -z (the spout) onto it. Multiplying by hold makes the turn grow as
        // the kettle is lifted and vanish when it is set down.
        if (kettle == null || hold <= 0) return 0;
        Vector3f way = new Matrix4f(kettle.sceneMatrix()).invert()
                .transformDirection(new Vector3f(POUR_WAY));
        return (float) Mth.atan2(-way.x, -way.z) * Mth.RAD_TO_DEG * hold;
    }

    private Matrix4f tipped(float hold, float tip) {
        // Offset and MIDDLE are added so the final translate back by MIDDLE leaves the rotation
        // and scale centred on the kettle's middle, while the kettle ends up at the held offset.
        return new Matrix4f()
                .translate(heldOffset(hold).add(MIDDLE))
                .rotateY(turnTo(hold) * ((float) Math.PI / 180))
                .rotateX(lean(hold, tip) * ((float) Math.PI / 180))
                .scale(scaleOf(hold))
                .translate(-MIDDLE.x, -MIDDLE.y, -MIDDLE.z);
    }

    /** Where the spout's lip sits right now, in scene space. */
    private Vector3f lipAt(float hold, float tip) {
        // LIP is first posed in kettle space by the current lift and tip, then carried into scene
        // space.
        Vector3f local = tipped(hold, tip).transformPosition(new Vector3f(LIP));
        return kettlePoint(local.x, local.y, local.z);
    }

    /** Where the spout points, flat. */
    private Vector3f spoutFacing() {
        // The kettle's -z axis in scene space, flattened and normalised; plain -z when there is no
        // kettle node.
        if (kettle == null) return new Vector3f(0, 0, -1);
        Vector3f way = kettle.sceneMatrix().transformDirection(new Vector3f(0, 0, -1));
        return way.set(way.x, 0, way.z).normalize();
    }

    /**
     * Redraws everything driven by station state: ingredient arrivals, then liquid colour and
     * badge data, then the liquid's tooltip.
     */
    private void refresh(StationView view) {
        StationState state = view.state();

        // Several items arriving at once fly in staggered; a single one
        // plops straight in.
        ItemStack[] now = state.getItems("ingredients");
        List<Integer> fresh = new ArrayList<>();
        // A slot counts as fresh only if it was empty, is now filled and the view is focused, so
        // unfocused kettles never animate arrivals. The loop stops at the shorter of the node list
        // and the state's item array.
        for (int i = 0; i < ITEM_NODES.length && i < now.length; i++) {
            if (!now[i].isEmpty() && shown[i].isEmpty() && view.isFocused()) {
                fresh.add(i);
            }
            // Emptying a slot cancels a flight still in progress.
            if (now[i].isEmpty()) arriveAge[i] = Float.NaN;
            // A copy is kept so the next refresh compares against the stack as it was seen here.
            shown[i] = now[i].copy();
        }
        // Staggered starts: the first fresh item flies at once, the second waits 0.16 s, the third
        // 0.32 s. Each gets a start point from FromPlayer, or the block centre 16 high.
        if (fresh.size() > 1) {
            float height = 16;
            for (int k = 0; k < fresh.size(); k++) {
                int i = fresh.get(k);
                arriveAge[i] = -k * ARRIVE_STAGGER;
                arriveFrom[i] = FromPlayer.point(view, height, k, fresh.size())
                        .orElse(new Vector3f(8, height, 8));
            }
        } else {
            // Zero or one fresh item: no flight, just the splash or clink straight away.
            fresh.forEach(i -> splashIn(view, i));
        }
        colour(view);
        tooltip(view);
    }

    /** An item meeting the water, or the empty kettle. */
    private void splashIn(StationView view, int i) {
        // With no liquid the item clinks against the kettle instead of splashing.
        KitchenKettle kettle = kettle(view);
        if (kettle == null || kettle.handson$amount() == 0) {
            view.playSound(SoundEvents.LANTERN_HIT, ITEM_NODES[i], 0.25f, 1.6f);
            return;
        }
        // The splash particles wait for steeping, which shows them once the item is no longer
        // waiting.
        splashAt[i] = true;
        // Pitch rises a little with the slot, 1.15 for slot 0 up to 1.30 for slot 3, so
        // simultaneous plops differ.
        view.playSound(PotSounds.PLOP, ITEM_NODES[i], 0.35f, 1.15f + 0.05f * i);
    }

    /** What the liquid looks like and what it is becoming, what the
     *  badge shows, and the done and boiled strikes. */
    private void colour(StationView view) {
        // Uses the state's fluid rather than the block entity's, so the colour follows what the
        // station state reports.
        KitchenKettle kettle = kettle(view);
        if (kettle == null) return;
        Fluid fluid = fluidIn(view);
        drink = KegLiquids.of(fluid).orElse(null);
        Optional<KitchenKettle.Brewing> making = making(view, kettle, fluid);
        becoming = making.map(KitchenKettle.Brewing::result).orElse(Fluids.EMPTY);

        int colour = colourOf(view, kettle, fluid);
        float progress = view.state().getControl("progress");
        // While a brewing is under way the colour blends toward the result's colour. The blend
        // input is progress / 0.75, reaching 1 at progress 0.75 and 0.5 at progress 0.375.
        if (making.isPresent() && progress > 0) {
            colour = blend(colour, colourOf(view, kettle, making.get().result()),
                    KitchenMotions.smooth(progress / COLOUR_BY));
        }
        // Alpha is dropped here; the node below still gets the full ARGB colour.
        liquidColor = colour & 0xFFFFFF;
        final int shownColour = colour;
        view.node("drink").ifPresent(node -> {
            node.setLiquidColor(shownColour);
            // A known drink brings its own mottle, plain water gets WATER_MOTTLE, and anything
            // else gets none.
            node.setMottle(drink != null ? drink.mottle()
                    : fluid.isSame(Fluids.WATER) ? WATER_MOTTLE : 0);
        });

        // The badge shows the drink being brewed, or a finished drink
        // with its serving count.
        boolean wasReady = ready;
        // Cleared each time and rebuilt below, so a drained or changed kettle stops showing
        // servings and readiness.
        servings = 0;
        ready = false;
        // While brewing, the badge shows the drink the result will make.
        dish = making.map(recipe -> kettle.handson$drinkOf(recipe.result()))
                .orElse(ItemStack.EMPTY);
        // The tank amount is scaled by the capacity and divided by 100, so 50 with a capacity of
        // 1000 gives 500 mB.
        int amount = view.state().getTank("drink").amount()
                * kettle.handson$capacity() / 100;
        // With nothing brewing, a liquid that is some recipe's result counts as a finished drink.
        if (dish.isEmpty() && fluid != Fluids.EMPTY && amount > 0
                && kettle.handson$recipes().stream()
                .anyMatch(recipe -> recipe.result().isSame(fluid))) {
            dish = kettle.handson$drinkOf(fluid);
            // Servings round to the nearest 250 mB but never drop below 1: 500 mB gives 2, and 100
            // mB (0.4) gives 1.
            servings = Math.max(1, Math.round(amount / (float) SERVING));
            ready = true;
        }
        // Only when the fluid turned into the result, not on first sight.
        if (ready && !wasReady && lastFluid != null && lastFluid != fluid) {
            done(view);
        }
        lastFluid = fluid;

        // The boil is tracked only for kettles that boil water first, and only while the fluid is
        // water; otherwise NaN, which never triggers boiled.
        float boil = kettle.handson$boilsFirst()
                && fluid.isSame(Fluids.WATER)
                ? view.state().getControl("boil") : Float.NaN;
        // Fires once, on the frame the boil crosses from below 1 to 1 or more, and only when no
        // brewing matches. A NaN last value, as after onSceneReady, never fires.
        if (!Float.isNaN(lastBoil) && lastBoil < 1 && boil >= 1
                && making.isEmpty()) {
            boiled(view);
        }
        lastBoil = boil;
    }

    /** The ARGB colour a fluid shows: translucent for empty, biome-tinted
     *  water, a known drink's colour, the kettle's tint, or the colour
     *  of its drink. */
    private static int colourOf(StationView view, KitchenKettle kettle,
                                Fluid fluid) {
        // Checked in order: empty, water, a known drink, the kettle's tint, then its drink item's
        // colour, with a constant when there is no drink.
        if (fluid == Fluids.EMPTY) return 0x96000000;
        if (fluid.isSame(Fluids.WATER)) {
            // blend mixes all four bytes, but only the RGB of the half-and-half mix is kept and
            // WATER_ALPHA is put in the top byte.
            return (WATER_ALPHA << 24) | (blend(
                    BiomeColors.getAverageWaterColor(view.level(), view.pos()),
                    WATER_IN_COPPER, 0.5f) & 0xFFFFFF);
        }
        Optional<KegLiquids.Drink> known = KegLiquids.of(fluid);
        if (known.isPresent()) return known.get().color();
        // A tint of 0, or one whose RGB is pure white, is skipped and the drink item is used
        // instead.
        int tinted = kettle == null ? 0 : kettle.handson$tint(fluid);
        if (tinted != 0 && (tinted & 0xFFFFFF) != 0xFFFFFF) {
            return (DRINK_ALPHA << 24) | (tinted & 0xFFFFFF);
        }
        ItemStack drink = kettle == null ? ItemStack.EMPTY
                : kettle.handson$drinkOf(fluid);
        return (DRINK_ALPHA << 24) | (drink.isEmpty()
                ? 0xB08850
                : KitchenLooks.liquidColor(drink) & 0xFFFFFF);
    }

    /** The fluid in the kettle, from the station state. */
    private static Fluid fluidIn(StationView view) {
        // An empty tank reads as EMPTY even when the state's data still names a fluid.
        return view.state().getTank("drink").amount() == 0
                ? Fluids.EMPTY
                : fluidOf(view.state().data().getString("fluid"));
    }

    /** The brewing the current ingredients and fluid match, if any. */
    private static Optional<KitchenKettle.Brewing> making(
            StationView view, KitchenKettle kettle, Fluid fluid) {
        // Empty slots are dropped. With no items or no liquid nothing can match. Otherwise the
        // first recipe whose base is this fluid and whose ingredients match wins.
        List<ItemStack> items = Arrays.stream(
                        view.state().getItems("ingredients"))
                .filter(stack -> !stack.isEmpty()).toList();
        if (items.isEmpty() || fluid == Fluids.EMPTY) return Optional.empty();
        return kettle.handson$recipes().stream()
                .filter(recipe -> recipe.base().isSame(fluid))
                .filter(recipe -> KettleLogic.matches(recipe, items))
                .findFirst();
    }

    /**
     * An empty tooltip for an empty kettle. Otherwise the drink's name, or the fluid's registry
     * path when it has no drink, with the block entity's amount.
     */
    private void tooltip(StationView view) {
        KitchenKettle kettle = kettle(view);
        view.node("drink").ifPresent(node -> {
            if (kettle == null || kettle.handson$fluid() == Fluids.EMPTY) {
                node.setTooltip(Component.empty());
                return;
            }
            ItemStack drink = kettle.handson$drinkOf(kettle.handson$fluid());
            Component name = drink.isEmpty()
                    ? Component.literal(BuiltInRegistries.FLUID
                    .getKey(kettle.handson$fluid()).getPath())
                    : drink.getHoverName();
            node.setTooltip(Component.translatable("handson_delight.keg.holds",
                    name, kettle.handson$amount()));
        });
    }

    /**
     * Interpolates each byte separately, alpha included, at shifts 0, 8, 16 and 24. For example,
     * channels 0x00 and 0xFF at weight 0.5 give round(127.5) = 128, which is 0x80.
     */
    private static int blend(int colour, int target, float weight) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= Math.round(Mth.lerp(weight, (colour >>> shift) & 0xFF,
                    (target >>> shift) & 0xFF)) << shift;
        }
        return result;
    }

    // ---------------- the frame ----------------

    @Override
    public void frame(StationView view, float dt) {
        // All timed effects read time, so it advances before anything else in the frame.
        time += dt;
        // Fetched every frame because kettlePoint, heldOffset, turnTo and spoutFacing all read
        // this field.
        kettle = view.node("kettle").orElse(null);
        boolean inUse = view.isInUse();
        boolean lidOff = isLidOff(view);
        boolean block = view.isBlockHidden();
        // sawLid skips the first frame, and the knock plays only while the block is hidden;
        // wasOpen is updated either way.
        if (lidOff != wasOpen && sawLid) {
            if (block) {
                view.playSound(SoundEvents.LANTERN_HIT, "lid", 0.35f, lidOff ? 1.5f : 1.3f);
            }
        }
        sawLid = true;
        wasOpen = lidOff;
        // These nodes are shown exactly while the block itself is hidden.
        for (String id : SHOWN_IN_USE)
            view.node(id).ifPresent(node -> node.setVisible(block));
        support(view, block);
        turnToBlock(view);

        // tip and hold come from the cups helper and set the kettle's pose for everything below.
        float tip = cups.tip();
        float hold = cups.hold();
        // Lift-off clinks. Landing sets landedAt, which starts the scale bounce, and plays a place
        // sound.
        if (hold > 0 && lastHold <= 0) {
            view.playSound(SoundEvents.LANTERN_HIT, "spout", 0.3f, 1.45f);
        } else if (hold <= 0 && lastHold > 0) {
            landedAt = time;
            view.playSound(SoundEvents.LANTERN_PLACE, "spout", 0.35f, 1.3f);
        }
        lastHold = hold;

        float scale = scaleOf(hold);
        float lean = lean(hold, tip);
        float turn = turnTo(hold);
        // The point (0, 0, PIVOT) is run through the full pose, and the pot node is moved by how
        // far that point moved, then rotated and scaled by the same values.
        Vector3f pivot = tipped(hold, tip).transformPosition(new Vector3f(0, 0, PIVOT));
        Vector3f off = pivot.sub(0, 0, PIVOT);
        view.node("pot").ifPresent(node -> {
            node.moveTo(off.x, off.y, off.z, 0);
            node.rotateTo(lean, turn, 0, 0);
            node.scaleTo(scale, 0);
        });
        // Runs after the pot pose because the lid's path is built from the same tipped matrix.
        moveLid(view, dt, lidOff, hold, tip);

        // The mouth takes clicks only when the lid is fully aside and the kettle is on the block.
        view.node("mouth").ifPresent(node -> node.setEnabled(lidOff && lid >= 1f && hold <= 0));
        // Closes min(1, dt*1.6) of the gap to the tank amount / 100 each frame; at dt 0.05 that is
        // 8 % of the remaining gap.
        level = Mth.lerp(Math.min(1, dt * LEVEL_FOLLOW), level, view.state().getTank("drink").amount() / 100f);
        float progress = view.state().getControl("progress");

        // The steeping items show only while the block is hidden and the kettle is set down.
        steeping(view, dt, block && hold <= 0, progress);
        book.frame(view, dt);
        heat(view, dt, block, lidOff, inUse, progress);
        // The pour reports false once it is done, and is dropped then.
        if (pour != null && !pour.frame(view, dt)) pour = null;
        // The cups helper gets the lip fully tipped and the lip where it is now, the pour
        // direction and the liquid node.
        cups.frame(view, dt, lipAt(1, 1), lipAt(hold, tip),
                POUR_WAY, view.node("drink").orElse(null));
        offerCup(view, inUse);

        // The badge shows only while in use, worked at and more than 8 % appeared; its parts scale
        // by the book's appear value times the swell.
        float appear = RecipeBook.appear(view);
        badge(view, inUse && RecipeBook.isWorkedAt(view) && appear > 0.08f);
        float swell = badgeSwell();
        for (String id : BADGE_PARTS)
            view.node(id).ifPresent(node -> node.scaleTo(appear * swell, 0));
    }

    /** Shows the tray or hanger the kettle stands on. */
    private static void support(StationView view, boolean block) {
        // Only "tray" and "handle" have nodes; "none" or any other value hides both.
        String on = support(view.level().getBlockState(view.pos()));
        view.node("tray").ifPresent(n -> n.setVisible(block && on.equals("tray")));
        view.node("hanger").ifPresent(n -> n.setVisible(block && on.equals("handle")));
    }

    /** The block's {@code support} property value, or "none". */
    private static String support(BlockState state) {
        // Finds the property by name, whatever its type, and compares its value as lower-case
        // text.
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals("support"))
                return state.getValue(property).toString().toLowerCase(Locale.ROOT);
        }
        return "none";
    }

    /** Turns the kettle model to the block's facing, a quarter further
     *  on a tray for kettles that turn there. */
    private void turnToBlock(StationView view) {
        // Blocks without a horizontal facing leave the model's turn alone.
        BlockState state = view.level().getBlockState(view.pos());
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return;
        Direction seen = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        KitchenKettle kettle = kettle(view);
        if (kettle != null && kettle.handson$turnsOnTray() && "tray".equals(support(state))) {
            // On a tray, kettles that turn there face one quarter turn clockwise of the block.
            seen = seen.getClockWise();
        }
        // The turn is the view's facing minus the seen facing, in degrees. It is pushed only on
        // change; the NaN from onSceneReady never equals a number, so the first frame always
        // applies it.
        float yaw = view.facing().toYRot() - seen.toYRot();
        if (yaw != shownTurn) {
            shownTurn = yaw;
            view.node("kettle").ifPresent(node -> node.rotateTo(0, yaw, 0, 0));
        }
    }

    /** Moves the lid along its curve off the rim and sets it aside. */
    private void moveLid(StationView view, float dt, boolean off, float hold, float tip) {
        // Runs every frame, so the lid sweeps toward the wanted end even when nothing else
        // changes.
        float before = lid;
        // A full sweep takes LID_MOVE (0.4 s); a 0.1 s frame moves lid by 0.25, clamped to 0..1.
        lid = Mth.clamp(lid + (off ? dt : -dt) / LID_MOVE, 0, 1);
        // A knock at either end of the sweep.
        if ((before < 1 && lid >= 1) || (before > 0 && lid <= 0)) {
            view.playSound(SoundEvents.LANTERN_PLACE, "lid", 0.4f,
                    1.25f + view.level().random.nextFloat() * 0.1f);
        }
        NodeView node = view.node("lid").orElse(null);
        if (node == null) return;
        // Fully on: every offset is cleared, so the lid sits in the model's own place.
        if (lid <= 0) {
            node.moveTo(0, 0, 0, 0);
            node.rotateTo(0, 0, 0, 0);
            node.scaleTo(1, 0);
            return;
        }
        // The smoothed sweep sets the point on the curve, and u = 1 - s is its complement in the
        // Bernstein weights.
        float s = KitchenMotions.smooth(lid);
        Matrix4f flipped = tipped(hold, tip);
        Vector3f on = flipped.transformPosition(new Vector3f(LID_ON));
        float u = 1 - s;
        // Cubic Bezier from the rim to where the lid rests aside.
        Vector3f point = new Vector3f(on).mul(u * u * u)
                .add(new Vector3f(LID_LIFTED).mul(3 * u * u * s))
                .add(new Vector3f(LID_OUT).mul(3 * u * s * s))
                .add(new Vector3f(LID_LEANING).mul(s * s * s));
        // The aside turn waits until lid passes 0.35 and is complete by 0.95, where the smoothing
        // input reaches 1.
        float lift = LID_TURN * KitchenMotions.smooth((lid - 0.35f) / 0.6f);

        // Back into the pot's own space, undoing its lean and turn.
        Vector3f g = new Matrix4f(flipped).invert().transformPosition(new Vector3f(point)).sub(LID_ON);
        // The pot's lean and turn are undone in reverse order, then the aside turn about z is
        // added, so the lid keeps its own angle while the kettle moves.
        Quaternionf rotation = new Quaternionf()
                .rotationX(-lean(hold, tip) * ((float) Math.PI / 180))
                .rotateY(-turnTo(hold) * ((float) Math.PI / 180))
                .rotateZ(lift * ((float) Math.PI / 180));
        // Broken down into YXZ Euler angles because the node takes angles in degrees.
        Vector3f eulers = rotation.getEulerAnglesYXZ(new Vector3f());
        node.moveTo(g.x, g.y, g.z, 0);
        node.rotateTo(eulers.x * Mth.RAD_TO_DEG, eulers.y * Mth.RAD_TO_DEG,
                eulers.z * Mth.RAD_TO_DEG, 0);
        // The lid is drawn in the pot's space, so it is scaled by the inverse of the pot's current
        // scale.
        node.scaleTo(1 / scaleOf(hold), 0);
    }

    /** Steeping: ingredients sink and spin, darkening with progress. */
    private void steeping(StationView view, float dt, boolean inUse, float progress) {
        // Ingredients sink with progress in a filled kettle; in an empty one they lie fully sunk.
        boolean water = view.state().getTank("drink").amount() > 0;
        // Fully sunk once 1.6 × progress reaches 1, that is at progress 0.625.
        float sunk = water ? KitchenMotions.smooth(progress * 1.6f) : 1f;
        // A grey tint darkening with progress: at progress 0 each channel is 255, and at progress
        // 1 it is round(255 × 0.55) = 140.
        int tint = 0xFF000000 | (0x010101 * Math.round(255 * (1 - STEEPED * KitchenMotions.smooth(progress))));
        for (int i = 0; i < ITEM_NODES.length; i++) {
            int index = i;
            // shown here is the caller's flag combined with this slot holding an item.
            boolean shown = inUse && !this.shown[i].isEmpty();
            // Items bob at the surface until they have sunk.
            float bob = water && sunk < 1
                    ? Mth.sin(time * 1.1f + i * 1.7f) * 0.08f * (1 - sunk) : 0;
            // From just under the surface down to 1.2 off the floor as the item sinks, plus the
            // bob.
            float y = Mth.lerp(sunk, surfaceY() - 0.6f, 1.2f) + bob;
            // Spin slows to nothing as the item sinks and stops in an empty kettle; each slot is
            // offset by 140 degrees.
            float spin = time * (water ? 8 : 0) * (1 - sunk) + i * 140;
            // Kettle-space spot moved into the block's pixel space and then re-centred by
            // subtracting 8 on x and z.
            Vector3f at = kettlePoint(STEEP_AT[i][0], y, STEEP_AT[i][1]).sub(8, 0, 8);
            // During a flight arrive overwrites at with the point along the arc.
            boolean waiting = arrive(view, i, dt, at);

            // The splash waits until the item's flight has started or ended, and is then spawned
            // once at the liquid's centre with a ripple.
            if (splashAt[i] && !waiting) {
                splashAt[i] = false;
                int color = 0xFF000000 | liquidColor;
                Vector3f where = kettlePoint(0, surfaceY(), 0);
                view.spawnParticles(DiegesisParticles.SPLASH,
                        where, new Vector3f(0, 7, 0), 0.8f, 4, color);
                view.node("drink").ifPresent(node ->
                        node.ripple(0, 5, 0.4f));
            }
            view.node(ITEM_NODES[i]).ifPresent(node -> {
                // Hidden while waiting its turn to fly, and whenever the block is shown or the
                // kettle lifted.
                node.setEnabled(shown && !waiting);
                node.moveTo(at.x, at.y, at.z, 0);
                // Tips over by up to 80 degrees as it sinks.
                node.rotateTo(80 * sunk, spin, 0, 0);
                node.setTint(tint);
            });
        }
    }

    /** Flies an arriving item from the player toward its steeping spot,
     *  updating {@code at} along an arc. Returns whether the item is
     *  still waiting for its turn. */
    private boolean arrive(StationView view, int i, float dt, Vector3f at) {
        // NaN: no flight, so at is left alone.
        if (Float.isNaN(arriveAge[i])) return false;
        arriveAge[i] += dt;
        // Still inside the stagger delay.
        if (arriveAge[i] < 0) return true;
        // Fraction of the 0.4 s flight; on reaching 1 the flight ends and the item splashes in.
        float k = arriveAge[i] / ARRIVE_TIME;
        if (k >= 1) {
            arriveAge[i] = Float.NaN;
            splashIn(view, i);
            return false;
        }
        Vector3f from = new Vector3f(arriveFrom[i]).sub(8, 0, 8);
        float eased = KitchenMotions.smooth(k);
        // x and z ease in and out, y moves linearly plus the arc. At k = 0.5 the arc adds its full
        // 4.
        at.set(Mth.lerp(eased, from.x, at.x),
                Mth.lerp(k, from.y, at.y) + ARRIVE_ARC * Mth.sin(k * Mth.PI),
                Mth.lerp(eased, from.z, at.z));
        return false;
    }

    /** Heat effects: surface agitation, steam, bubbles, the simmer and
     *  the whistle with its steam jet. */
    private void heat(StationView view, float dt, boolean block, boolean off, boolean inUse, float progress) {
        // brewing here means the block entity reports heat; cooking means heat plus a brewing in
        // progress.
        KitchenKettle kettle = kettle(view);
        boolean brewing = kettle != null && kettle.handson$isHeated(),
                water = kettle != null && kettle.handson$amount() > 0,
                cooking = brewing && becoming != Fluids.EMPTY;
        float boil = view.state().getControl("boil");
        boolean ramping = brewing && water && boil < 1;
        // hot drives every effect. Heating water up: 0.1 + 0.5 × boil. Cooking while in use: 0.35
        // + 0.65 × progress. Cooking otherwise: 0.6. Boiling: 1. No heat or no liquid: 0.
        float hot = brewing && water
                ? ramping ? 0.1f + 0.5f * boil
                : cooking ? inUse ? 0.35f + 0.65f * progress : 0.6f : 1f : 0f;
        view.node("drink").ifPresent(node -> {
            node.setAgitation(brewing && water ? 0.02f + 0.06f * hot : 0.005f);
            node.setEdgeBoil(brewing && water ? 0.1f + 0.4f * hot : 0);
        });

        // Lifting the kettle takes it off the heat for steam and the simmer.
        boolean heatIn = brewing && water && cups.hold() <= 0;
        // Boiling only when neither brewing nor still coming up to the boil.
        boolean rising = heatIn && !cooking && !ramping;
        float rate = !heatIn ? 0 : rising ? STEAM_BOILING
                : STEAM_HOT + STEAM_BREWING * hot;
        // Accumulates fractional puffs: at rate 7 and dt 0.05 it grows by 0.35 a frame, so a puff
        // comes about every third frame.
        steam += dt * rate;
        if (steam >= 1) {
            int burst = (int) steam;
            steam -= burst;
            // Open: from the liquid or the opening; closed: out of the spout.
            if (off && block) {
                view.spawnOnLiquid(DiegesisParticles.STEAM, "drink", burst, STEAM_COLOR, STEAM_OUT);
            } else if (off) {
                view.spawnParticles(DiegesisParticles.STEAM,
                        kettlePoint(0, TOP, 0), STEAM_OUT, 0.6f, burst, STEAM_COLOR);
            } else {
                Vector3f lip = lipAt(cups.hold(), cups.tip());
                float push = rising ? 5 : 2;
                view.spawnParticles(DiegesisParticles.STEAM,
                        lip, new Vector3f(spoutFacing()).mul(push).add(0, 3.5f, 0),
                        0.3f, burst, rising ? 0xB0FFFFFF : STEAM_COLOR);
            }
        }
        // Bubbles only show in the hidden-block view, and only while the kettle is heated, filled
        // and set down.
        if (block && water && brewing && cups.hold() <= 0) {
            bubbles += dt * (BUBBLES_HOT + BUBBLES_BREWING * hot);
            if (bubbles >= 1) {
                view.spawnInLiquid(DiegesisParticles.BUBBLE, "drink", (int) bubbles, 0xE0FFFFFF,
                        new Vector3f(0, 3, 0));
                bubbles -= (int) bubbles;
            }
        }
        // A volume of 0 keeps the loop silent while off the heat.
        view.loopSound("simmer", PotSounds.BODY, heatIn ? 0.15f + 0.35f * hot : 0, 1.35f);
        // Lifting the kettle cuts a running jet at once.
        if (cups.hold() > 0) jet = 0;
        // Kettles whose lid is part of the block use the FarmersRespite whistle; others use the
        // bundled one. The volume is full while at least 0.5 s of jet remains, and half at 0.25 s.
        view.loopSound("whistle", kettle != null && kettle.handson$lidInBlock() ? WHISTLE
                : OWN_WHISTLE, jet > 0 ? WHISTLE_VOLUME * Math.min(1, jet / 0.5f) : 0, 1);
        if (jet > 0) {
            jet -= dt;
            Vector3f lip = lipAt(cups.hold(), cups.tip());
            // The jet's rate fades over its second half.
            int count = Math.max(1, Math.round(dt * JET_RATE * Math.min(1, jet / JET_TIME * 2)));
            view.spawnParticles(DiegesisParticles.STEAM, lip,
                    new Vector3f(spoutFacing()).mul(14).add(0, 5, 0), 0.5f, count, 0xD0FFFFFF);
        }
    }

    /** Offers a fillable container from the inventory at the spout while
     *  the spout is hovered with nothing carried; clicking the spout
     *  fills it (see {@link #onEvent}). */
    private void offerCup(StationView view, boolean inUse) {
        // Reset every frame, so onEvent only fills a cup that was offered on this frame.
        offered = ItemStack.EMPTY;
        NodeView node = view.node("offer").orElse(null);
        LocalPlayer player = Minecraft.getInstance().player;
        KitchenKettle kettle = kettle(view);
        boolean hovered = view.node("spout").map(NodeView::isHovered).orElse(false);
        // The offer needs the node, a local player, the kettle, an in-use focused view, a hovered
        // spout, an empty cursor and idle cups; otherwise it is hidden.
        if (node == null || player == null || kettle == null || !inUse
                || !view.isFocused() || !hovered
                || !player.inventoryMenu.getCarried().isEmpty()
                || cups.busy()) {
            if (node != null) node.setVisible(false);
            return;
        }
        // A negative slot means no fitting container in the inventory.
        int from = KettleLogic.containerSlot(kettle,
                player.getInventory());
        node.setVisible(from >= 0);
        if (from < 0) return;
        offered = player.getInventory().getItem(from);
        // The visual, tint and scale are set only when the offered item changes.
        if (offeredItem != offered.getItem()) {
            offeredItem = offered.getItem();
            node.setVisual(Visual.ofItem(offeredItem)
                    .withAnchor(new Vector3f(8, 0, 8)));
            node.setTint(OFFERED);
            node.scaleTo(9f / 14, 0);
        }
        Vector3f lip = lipAt(1, 1);
        Vector3f out = POUR_WAY;
        // Hangs the cup just beyond the fully tipped lip along the pour direction and 5.2 below
        // it, in the block's centred pixel space.
        node.moveTo(lip.x + out.x * 0.6f - 8, lip.y - 1.6f - 3.6f, lip.z + out.z * 0.6f - 8, 0);
    }

    /** A brewing finished on a heated kettle: steam (a whistle when the
     *  lid is on), the badge swell and a chime for the player using it. */
    private void done(StationView view) {
        // Only a heated kettle strikes; refresh has already checked that the result just appeared.
        KitchenKettle kettle = kettle(view);
        if (kettle == null || !kettle.handson$isHeated()) return;
        doneAt = time;
        // Lid off: a burst of steam from the liquid. Lid on: the whistle and spout jet run for
        // JET_TIME.
        if (isLidOff(view)) {
            view.spawnOnLiquid(DiegesisParticles.STEAM, "drink", 8, 0xA0FFFFFF, STEAM_OUT);
        } else {
            jet = JET_TIME;
        }
        if (view.isInUse()) {
            view.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.35f, 1.26f);
            view.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.3f, 1.5f);
        }
    }

    /** Water came to the boil on a heated kettle: steam, or a whistle
     *  with the lid on. */
    private void boiled(StationView view) {
        KitchenKettle kettle = kettle(view);
        if (kettle == null || !kettle.handson$isHeated()) return;
        if (isLidOff(view)) {
            view.spawnOnLiquid(DiegesisParticles.STEAM, "drink", 6, 0xA0FFFFFF, STEAM_OUT);
        } else {
            jet = JET_TIME;
        }
    }

    /** The badge's current scale: the done swell, or the ready breath. */
    float badgeSwell() {
        // Within DONE_TIME of the strike the badge swells and settles: at 0.3 s it is 1 + 0.35 ×
        // sin(pi/2) = 1.35. Otherwise a finished drink breathes between 1 and 1.04, and anything
        // else stays at 1.
        float since = time - doneAt;
        if (since < 0 || since >= DONE_TIME) {
            return ready
                    ? 1 + READY_BREATH * (0.5f - 0.5f * Mth.cos(time * 2.4f))
                    : 1;
        }
        return 1 + DONE_SWELL * Mth.sin(Mth.PI * since / DONE_TIME);
    }

    /** The badge: progress bar, time left or serving count, the flame
     *  and the preview of the drink. */
    private void badge(StationView view, boolean visible) {
        // Nothing shows without a dish, even when visible is true.
        boolean shown = visible && !dish.isEmpty();
        view.node("badge").ifPresent(node -> node.setVisible(shown));

        float progress = view.state().getControl("progress");
        int left = view.state().data().getInt("left");
        boolean heating = view.state().getControl("heated") > 0.5f;
        // True whenever a brewing is under way, because becoming is its result.
        boolean off = becoming != Fluids.EMPTY;
        float boil = view.state().getControl("boil");
        // Time left in ticks divided by 20 and rounded up, so 130 ticks shows 7 s; shown only
        // while brewing and either progress has started or the water is still heating up.
        int seconds = off && (progress > 0 || boil < 1) && left > 0
                ? Math.max(1, Mth.ceil(left / 20f)) : 0;
        // Bar length in pixels: half brewed fills 7 of 14. A finished drink shows a full bar, and
        // an idle kettle an empty one.
        int dialed = off ? Math.round(brewed(view, progress, boil) * BAR_LENGTH)
                : ready ? BAR_LENGTH : 0;
        // 75 s reads "1:15", 42 s reads "42", and a finished drink reads "x" and its servings
        // capped at 99; otherwise the label is empty.
        String label = seconds >= 60
                ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds > 0 ? Integer.toString(seconds)
                : !off && servings > 0
                ? "x" + Math.min(servings, 99) : "";

        // Rebuild the dial meshes only when the face changes.
        String dial = dialed + "/" + label;
        // The dial key joins the bar length and the label, so a change in either rebuilds both
        // meshes.
        if (!dial.equals(drawnDial)) {
            drawnDial = dial;
            MeshShape.Builder track = MeshShape.builder();
            PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
            view.node("dial_track").ifPresent(node ->
                    node.setShape(track.build(), BADGE_TEXTURE, true));

            MeshShape.Builder bar = MeshShape.builder();
            if (dialed > 0) PotBehavior.pixels(bar, BAR_LEFT, BAR_TOP, dialed, 1);
            text(bar, label);
            // With no bar and no label the dial gets no mesh at all.
            view.node("dial").ifPresent(node ->
                    node.setShape(dialed <= 0 && label.isEmpty()
                            ? null : bar.build(), BADGE_TEXTURE, true));
        }
        view.node("dial_track").ifPresent(node -> node.setVisible(shown));
        view.node("dial").ifPresent(node -> node.setVisible(shown));

        // With no heat under a brewing, the unlit flame blinks: visible while sin(time × 6) > 0,
        // about half of every 1.05 s.
        view.node("flame").ifPresent(node ->
                node.setVisible(shown && off && !heating && Mth.sin(time * 6) > 0));
        view.node("flame_lit").ifPresent(node -> node.setVisible(shown && off && heating));

        preview(view, shown, seconds);
    }

    /** How far the brewing has come. A brewing that boils first fills
     *  the bar by the boil's share first, then by its own progress. */
    private float brewed(StationView view, float progress, float boil) {
        // Without a boil-first kettle or a matching brewing, the progress control is used as it
        // is.
        KitchenKettle kettle = kettle(view);
        if (kettle == null || !kettle.handson$boilsFirst()) return progress;
        Optional<KitchenKettle.Brewing> making = making(view, kettle, fluidIn(view));
        if (making.isEmpty()) return progress;
        // The boil's share of the bar is baseAmount / (baseAmount + ticks). With 250 and 750 that
        // is 0.25, so boil 0.5 shows 0.125, and progress 0.5 after the boil shows 0.625.
        float heat = (float) making.get().baseAmount()
                / (making.get().baseAmount() + Math.max(1, making.get().ticks()));
        return boil < 1 ? heat * boil : heat + (1 - heat) * progress;
    }

    // ---------------- glyphs ----------------

    /** The label as lit pixels, centred on the badge. */
    private static void text(MeshShape.Builder builder, String label) {
        // Width counts 3 pixels per character except 1 for the colon, with 1-pixel gaps and no
        // trailing gap. Starting at -width/2 - width%2 moves odd widths one pixel left: width 13
        // starts at -7.
        int width = -1;
        for (char c : label.toCharArray()) width += (c == ':' ? 1 : 3) + 1;
        int x = -width / 2 - width % 2;
        for (char c : label.toCharArray()) {
            // The label only ever holds digits, ':' and 'x', so every other character indexes
            // DIGITS by its digit value.
            String[] glyph = c == ':' ? COLON
                    : c == 'x' ? TIMES : PotBehavior.DIGITS[c - '0'];
            glyph(builder, glyph, x, TEXT_TOP);
            x += glyph[0].length() + 1;
        }
    }

    /**
     * Each '#' in a row becomes one lit pixel at (x + column, y + row); any other character is
     * left dark.
     */
    private static void glyph(MeshShape.Builder builder, String[] rows, int x, int y) {
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                if (rows[row].charAt(column) == '#') {
                    PotBehavior.pixels(builder, x + column, y + row, 1, 1);
                }
            }
        }
    }

    /** The badge's icon of the drink, with a tooltip naming it and the
     *  time left. */
    private void preview(StationView view, boolean shown, int seconds) {
        // Whole minutes rounded up, at least 1: 150 s gives 3.
        int minutes = seconds > 0 ? Math.max(1, Mth.ceil(seconds / 60f)) : 0;
        view.node("preview").ifPresent(node -> {
            node.setVisible(shown);
            if (!shown) return;
            if (shownDish != dish.getItem()) {
                shownDish = dish.getItem();
                node.setVisual(Visual.ofItem(shownDish)
                        .withAnchor(ICON_MIDDLE));
            }
            // Two minutes or more shows minutes, under that seconds, and a finished drink just its
            // name.
            node.setTooltip(seconds >= 120
                    ? Component.translatable("handson_delight.keg.fermenting",
                    dish.getHoverName(), minutes)
                    : seconds > 0
                    ? Component.translatable("handson_delight.pot.cooking",
                    dish.getHoverName(), seconds) : dish.getHoverName());
        });
    }
}
