/*
 * Drives the client-side scene of an oven station by mirroring station state (ingredient cells,
 * the served slot, and the progress and door controls) into scene nodes and animating them.
 * Scene-ready, open, close and state changes all funnel into refresh, which copies the ingredient
 * stacks, lays out the tray, queues fly-in arrivals and recomputes what the badge shows. Each
 * frame then advances the clock, swings door and tray, lands arrivals, browns the food, emits heat
 * particles and redraws the badge. Player input goes to the station as "lay" and "door" actions,
 * and the requested door state is held locally in doorAsked until the door control agrees. Several
 * fields cache what was last drawn so meshes and visuals are rebuilt only on change, and
 * onSceneReady clears those caches.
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
import com.galtaria.handson_delight.station.CulturalOven;
import com.galtaria.handson_delight.station.KitchenOven;
import com.galtaria.handson_delight.station.OvenStation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The oven's client-side scene: door and tray swing, laid food, baking badge. */
public final class OvenBehavior implements StationBehavior {

    // One node per tray cell, in a 3x3 grid.
    private static final String[] ITEM_NODES = {"item_0", "item_1", "item_2", "item_3",
            "item_4", "item_5", "item_6", "item_7", "item_8"};
    /**
     * Badge nodes that frame scales together and onSceneReady draws on top; their order does not
     * matter.
     */
    private static final String[] BADGE_PARTS = {"badge", "dial_track", "dial", "flame", "flame_lit", "preview"};
    // The oven model parts, shown only while the block itself is hidden.
    private static final String[] OVEN_PARTS = {"body", "door_left", "door_right", "tray_model"};
    /**
     * Texture bound to every generated badge mesh: the plate, the flame glyph, the dial and its
     * track.
     */
    private static final ResourceLocation BADGE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");

    /**
     * Played when an opening starts; swing jitters its pitch by up to 0.1.
     */
    private static final SoundEvent OPEN_SOUND = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("culturaldelights", "block.oven.open"));
    /**
     * Played on the frame the door reaches fully shut.
     */
    private static final SoundEvent CLOSE_SOUND = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("culturaldelights", "block.oven.close"));
    /**
     * Time for the door to go fully open or shut; swing moves door by tickDelta / DOOR_TIME each
     * frame.
     */
    private static final float DOOR_TIME = 0.4F;
    // The tray comes out once the door is mostly open; it rides back in first.
    private static final float TRAY_TIME = 0.35F;
    /**
     * Door swing in degrees at door = 1; the left door turns by plus this and the right door by
     * minus this.
     */
    private static final float DOOR_OPEN = 105.0F;
    /**
     * How far the tray slides toward -z when fully out.
     */
    private static final float TRAY_OUT = 7.0F;
    // How far the door must be open before the tray starts sliding out.
    private static final float TRAY_AFTER = 0.7F;

    // Where each cell of the grid rests on the tray.
    private static final float[] COLUMN_X = {2.67F, 0.0F, -2.67F};
    /**
     * Cell i rests at COLUMN_X[i % 3], ROW_Z[i / 3], so cell 5 sits at (-2.67, -1).
     */
    private static final float[] ROW_Z = {1.67F, -1.0F, -3.67F};
    /**
     * Tray surface height that offsetOf removes when turning a scene point into a cell offset.
     */
    private static final float ON_TRAY = 2.0F;
    // Pile spots by number of kinds on the tray, each item stacking one step higher and turned.
    private static final float PILE_STEP = 0.3F;
    private static final float PILE_TURN = 38F;
    /**
     * PILES[n - 1] lists the (x, z) spots for n distinct kinds, indexed by kind; with more than
     * four kinds layOut falls back to the grid spots.
     */
    private static final float[][][] PILES = {
        {{0, -1}},
        {{1.7F, -1}, {-1.7F, -1}},
        {{2.2F, 0.4F}, {-2.2F, 0.4F}, {0, -2.6F}},
        {{1.9F, 0.6F}, {-1.9F, 0.6F}, {1.9F, -2.6F}, {-1.9F, -2.6F}},
    };
    // A crust spreads across the middle of the tray; the fillings stack over it.
    private static final float CRUST_SIZE = 1.9F;
    /**
     * The first filling sits FILLING_LIFT above the crust, and each later one adds PILE_STEP.
     */
    private static final float FILLING_LIFT = 0.35F;
    private static final float FILLING_SIZE = 1.1F;
    /**
     * Duration of the eased moves, scales and turns that layOut issues.
     */
    private static final float LAYOUT_TIME = 0.25F;
    /**
     * Pixel span of an item icon; the flat dish scales by DISH_ITEM / ITEM_PIXELS = 4.4 / 8 =
     * 0.55.
     */
    private static final float ITEM_PIXELS = 8.0F;

    // The finished dish: a flat item, or a block scaled down to fit.
    private static final float DISH_ITEM = 4.4F;
    /**
     * Widest block dish allowed in pixels; wider blocks scale by DISH_BLOCK / width, capped at
     * DISH_BLOCK_SCALE.
     */
    private static final float DISH_BLOCK = 7.0F;
    private static final float DISH_BLOCK_SCALE = 0.7F;
    /**
     * Colour the food blends toward; BROWNING stops the blend 70% of the way there.
     */
    private static final int BROWNED = 0xFFB07A48;
    private static final float BROWNING = 0.7F;
    // How much the food swells by the end of baking.
    private static final float RISING = 0.12F;
    /**
     * The k-th of several arrivals waits k * 0.12 before hopping in over ARRIVE_TIME.
     */
    private static final float ARRIVE_STAGGER = 0.12F;
    private static final float ARRIVE_TIME = 0.4F;
    private static final float ARRIVE_FROM = 9.0F;
    /**
     * Peak height of the hop that lands an arriving item.
     */
    private static final float ARRIVE_ARC = 3.0F;
    /**
     * Glow alpha before flicker; heat subtracts up to GLOW_FLICKER, so alpha runs from 0xC0 down
     * to 0x90.
     */
    private static final int GLOW_ALPHA = 0xC0;
    private static final int GLOW_FLICKER = 0x30;
    /**
     * Particles per unit of time; fractions carry over in the smoke and shimmer fields.
     */
    private static final float SMOKE_RATE = 1.4F;
    private static final float SHIMMER_RATE = 2.5F;
    // The chimney top and the oven mouth, in block pixels.
    private static final Vector3f CHIMNEY = new Vector3f(8, 16.3F, 8);
    /**
     * Where steam and heat shimmer leave the oven, in block pixels.
     */
    private static final Vector3f MOUTH = new Vector3f(8, 10.5F, 0.5F);
    private static final Vector3f SMOKE_RISE = new Vector3f(0, 4.5F, 0);
    /**
     * Steam leaves toward -z, the same way the tray slides out.
     */
    private static final Vector3f STEAM_OUT = new Vector3f(0, 5, -3);

    // The badge: plate, dish preview, flame glyph, countdown and progress bar.
    private static final int PLATE_COLOR = 0x8C1E140C;
    /**
     * Colours with alpha in the top byte, as blend and the glow tint treat them.
     */
    private static final int DIAL_COLOR = 0xFFFFCB6B;
    private static final int WAITING_COLOR = 0xFFA8A49C;
    private static final int TRACK_COLOR = 0x50FFF2DC;
    private static final int FLAME_COLOR = 0xFFFF9A3C;
    /**
     * Top rows on the badge for the flame glyph and for the countdown text, which sits below the
     * bar at BAR_TOP.
     */
    private static final int FLAME_TOP = -15;
    private static final int TEXT_TOP = 13;
    /**
     * Five-row pixel glyphs in which '#' is filled: the colon is one column wide and the 'x' is
     * three.
     */
    private static final String[] COLON = {".", "#", ".", "#", "."};
    private static final String[] TIMES = {"...", "#.#", ".#.", "#.#", "..."};
    /**
     * The done swell peaks at plus 35% halfway through its 0.6, and a ready dish breathes by up to
     * 4%.
     */
    private static final float DONE_SWELL = 0.35F;
    private static final float DONE_TIME = 0.6F;
    private static final float READY_BREATH = 0.04F;
    /**
     * Anchor given to item visuals so icons pivot about the block centre.
     */
    private static final Vector3f ICON_MIDDLE = new Vector3f(8, 8, 8);
    /**
     * The bar is 14 pixels from x = -7, so it spans -7 to 6, and a full bar covers the whole
     * track.
     */
    private static final int BAR_LEFT = -7;
    private static final int BAR_TOP = 10;
    private static final int BAR_LENGTH = 14;

    /**
     * Recipe book painter for the "book_open" node; it is fed opens, shuts, clicks, scrolls and
     * frames.
     */
    private final RecipeBook book = new RecipeBook(new OvenBook());
    // Caches which inventory stacks can go into the oven.
    private final UsableCache usable = new UsableCache();

    /**
     * Oven recipes, reloaded from the level on scene ready and on open; until then usable()
     * rejects every stack.
     */
    private List<KitchenOven.Baking> recipes = List.of();

    // The ingredient stacks as last drawn.
    private final ItemStack[] shown = new ItemStack[ITEM_NODES.length];
    // Each cell's current resting offset, size and turn.
    private final Vector3f[] laidAt = new Vector3f[ITEM_NODES.length];
    /**
     * laidSize is the base scale; brown() multiplies the rise on top of it.
     */
    private final float[] laidSize = new float[ITEM_NODES.length];
    private final float[] laidTurn = new float[ITEM_NODES.length];
    // The item each food node was last built for (null = drawn empty).
    private final Item[] drawnFood = new Item[ITEM_NODES.length];
    // The item the dish node was last built for.
    private Item drawnServed;
    // Seconds until each flying-in cell lands (NaN = none pending).
    private final float[] arriveIn = new float[ITEM_NODES.length];

    /**
     * Clock advanced by frame; animations, the done swell and the door request timeout all read
     * it.
     */
    private float time;
    /**
     * door and tray run from 0 to 1, where 0 is shut or in and 1 is fully open or out.
     */
    private float door;
    private float tray;
    /**
     * Last frame's open flag, so the open sound plays once per opening.
     */
    private boolean wasOpening;
    // The door state asked for, held until the station's control catches up or a second passes.
    private Boolean doorAsked;
    private float doorAskedAt;
    /**
     * Fractional particle counts carried between frames.
     */
    private float smoke;
    private float shimmer;
    /**
     * The "bar/digits" key of the dial mesh last built; an empty string never matches, so the dial
     * is rebuilt.
     */
    private String drawnDial = "";

    // The dish the preview is drawn for, and what the badge shows.
    private Item shownDish;
    /**
     * The badge's dish; servings and ready are set only for a served dish when nothing matches a
     * recipe.
     */
    private ItemStack dish = ItemStack.EMPTY;
    private int servings;
    private boolean ready;
    // Whether baking progress was seen since the last finished dish.
    private boolean sawBaking;
    /**
     * Served count at the last check; growth while sawBaking is set means a batch finished.
     */
    private int servedBefore;
    /**
     * Starts far enough back that badgeSwell skips the done swell until done() sets it.
     */
    private float doneAt = -10F;
    /**
     * True when the ingredients match a recipe, even before any progress.
     */
    private boolean baking;

    // The browning currently painted on the food (-1 = never).
    private float tint = -1F;

    /**
     * Fills shown with empty stacks so refresh can sum counts on its first call, and marks every
     * cell with no pending arrival; each cell starts at its home with scale 1 and no turn.
     */
    public OvenBehavior(StationView view) {
        Arrays.fill(shown, ItemStack.EMPTY);
        Arrays.fill(arriveIn, Float.NaN);
        for (int i = 0; i < laidAt.length; i++) {
            laidAt[i] = new Vector3f();
            laidSize[i] = 1F;
        }
    }

    /**
     * Runs once the scene nodes exist. Clearing the drawn caches makes food, dish, dial and
     * preview rebuild for the new nodes, and tint -1 makes brown() repaint, since any target from
     * 0 to 1 differs from it by more than 0.01. It then sets the fixed tints, builds the plate and
     * flame meshes and refreshes from state.
     */
    @Override
    public void onSceneReady(StationView view) {
        drawnDial = "";
        for (int i = 0; i < laidAt.length; i++) {
            laidAt[i].set(0, 0, 0);
            laidSize[i] = 1F;
            laidTurn[i] = 0F;
        }
        shownDish = null;
        drawnServed = null;
        java.util.Arrays.fill(drawnFood, null);
        tint = -1F;
        recipes = CulturalOven.recipesOf(view.level());
        view.node("dial").ifPresent(node -> node.setTint(DIAL_COLOR));
        view.node("dial_track").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame_lit").ifPresent(node -> node.setTint(FLAME_COLOR));
        view.node("badge").ifPresent(node -> {
            node.setTint(PLATE_COLOR);
            // A 20 by 35 plate with 18-wide strips one row above and below, which rounds off the
            // corners.
            var plate = MeshShape.builder();
            PotBehavior.pixels(plate, -10, -16, 20, 35);
            PotBehavior.pixels(plate, -9, -17, 18, 1);
            PotBehavior.pixels(plate, -9, 19, 18, 1);
            node.setShape(plate.build(), BADGE_TEXTURE, true);
        });
        // The dim and the lit flame share one glyph mesh; only their tint and visibility differ.
        var glyph = MeshShape.builder();
        glyph(glyph, PotBehavior.FLAME, -2, FLAME_TOP);
        var glyphShape = glyph.build();
        view.node("flame").ifPresent(node -> node.setShape(glyphShape, BADGE_TEXTURE, true));
        view.node("flame_lit").ifPresent(node -> node.setShape(glyphShape, BADGE_TEXTURE, true));
        // Drawn on top, so the badge never hides behind the oven.
        for (String part : BADGE_PARTS) {
            view.node(part).ifPresent(node -> node.setOnTop(true));
        }
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        refresh(view);
    }

    /**
     * Reloads the recipes and clears the usable cache, which holds answers from the old list,
     * before installing the inventory filter.
     */
    @Override
    public void onOpen(StationView view) {
        recipes = CulturalOven.recipesOf(view.level());
        usable.clear();
        view.setInventoryFilter(stack -> usable.test(stack, this::usable));
        book.opened(view);

        // Opened by using a bakeable item with nothing carried: that held stack is laid right away.
        servedBefore = view.state().getItem(OvenStation.SERVED_SLOT).getCount();
        LocalPlayer player = Minecraft.getInstance().player;
        // Only when opened by use with an empty cursor and a bakeable main-hand stack; the
        // selected hotbar index is the slot that lay sends.
        if (player != null && view.openedByUse()
                && player.inventoryMenu.getCarried().isEmpty() && usable(player.getMainHandItem())) {
            lay(view, player.getInventory().selected);
        }
        refresh(view);
    }

    /**
     * Shuts the book, then refreshes so the scene matches the state at closing.
     */
    @Override
    public void onClose(StationView view) {
        book.shut(view);
        refresh(view);
    }

    @Override
    public void onStateChanged(StationView view, StationState.Changes changes) {
        // Ignores which parts changed and always rebuilds from the full state; the drawn caches
        // keep this cheap.
        refresh(view);
    }

    @Override
    public boolean holdsBlock(StationView view) {
        // True only while nobody uses the station and the door or tray has not fully returned,
        // that is, while the closing animation still runs.
        return !view.isInUse() && (door > 0F || tray > 0F);
    }

    /** Whether any oven recipe needs this stack. */
    private boolean usable(ItemStack stack) {
        // Empty stacks are rejected up front; otherwise one ingredient of any recipe accepting the
        // stack is enough, whatever its count or the other ingredients.
        return !stack.isEmpty() && recipes.stream().anyMatch(recipe -> recipe.needed().stream()
                .anyMatch(ingredient -> ingredient.test(stack)));
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        // False leaves the click to default handling, and true marks it consumed after laying.
        if (!usable(stack)) {
            return false;
        }
        lay(view, slot);
        return true;
    }

    /**
     * Sends the stack in the given inventory slot to the tray, and asks for the door to open
     * when it is shut and nothing is baking.
     */
    private void lay(StationView view, int slot) {
        // The station takes the stack from slot "from"; nothing moves locally, and the tray
        // updates when the state change arrives.
        CompoundTag how = new CompoundTag();
        how.putInt("from", slot);
        view.sendAction("lay", how);
        // The open request is skipped once progress is above zero, so laying during a bake does
        // not open the door.
        if (!isDoorOpen(view) && view.state().getControl("progress") <= 0F) {
            askDoor(view, true);
        }
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        if (event instanceof SceneEvent.Click click) {
            // Only left clicks on a door node toggle it; the toggle reads isDoorOpen, so a second
            // click before the control catches up reverses the pending request.
            if (click.node().startsWith("door_") && click.button() == 0) {
                askDoor(view, !isDoorOpen(view));
            } else if (click.node().equals("book_open")) {
                book.click(view, click.button());
            }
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
        // Consumed only over the book, and only when the book takes the scroll.
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack cursor, int button, boolean shift) {
        // Clicks on the book or the doors are always consumed whatever the cursor holds, so the
        // cursor stack is not handed on.
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        if (node.startsWith("door_")) {
            askDoor(view, !isDoorOpen(view));
            return true;
        }
        return false;
    }

    /**
     * A control above 0.5 counts as open. A pending request wins until the control matches it or
     * more than 1 has passed since asking, so the door moves at once without snapping back
     * meanwhile. Example: asked open at 3.0 with the control still at 0 at 4.1, the request drops
     * and the door reads shut.
     */
    private boolean isDoorOpen(StationView view) {
        boolean open = view.state().getControl("door") > 0.5F;
        if (doorAsked != null && (doorAsked == open || time - doorAskedAt > 1F)) {
            doorAsked = null;
        }
        return doorAsked != null ? doorAsked : open;
    }

    /**
     * Recording the request before sending lets the next frame animate toward it without waiting
     * for the station.
     */
    private void askDoor(StationView view, boolean open) {
        doorAsked = open;
        doorAskedAt = time;
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        view.sendAction("door", data);
    }

    /**
     * Arrivals need a focused view and a rise in total count, so a stack moved from one cell to
     * another does not animate. Example: cells 0 and 1 empty, then both filled, 2 > 0, gives two
     * arrivals that fly in one after another.
     */
    private void refresh(StationView view) {
        StationState state = view.state();
        ItemStack[] items = state.getItems("ingredients");
        // While watched, stacks newly put into empty cells count as arrivals.
        boolean more = Arrays.stream(items).mapToInt(ItemStack::getCount).sum()
                > Arrays.stream(shown).mapToInt(ItemStack::getCount).sum();
        java.util.List<Integer> arrivals = new java.util.ArrayList<>();
        for (int i = 0; i < ITEM_NODES.length && i < items.length; i++) {
            if (!items[i].isEmpty() && shown[i].isEmpty() && view.isFocused() && more) {
                arrivals.add(i);
            }
            if (items[i].isEmpty()) {
                if (!Float.isNaN(arriveIn[i])) {
                    final int cell = i;
                    view.node(ITEM_NODES[cell]).ifPresent(node -> {
                        node.setVisible(true);
                        node.moveTo(laidAt[cell].x, laidAt[cell].y, laidAt[cell].z, 0F);
                    });
                }
                arriveIn[i] = Float.NaN;  // an emptied cell drops any pending arrival
            }
            // Copies keep later changes to the state's stacks from altering what shown compares
            // against.
            shown[i] = items[i].copy();
        }
        layOut(view);
        // Several arrivals at once fly in from the player one after another; a single one just clinks.
        if (arrivals.size() > 1) {
            for (int k = 0; k < arrivals.size(); k++) {
                int i = arrivals.get(k);
                // FromPlayer.point gets 11, the arrival's index and the total; when it yields
                // nothing the cell is laid without a fly-in.
                Optional<Vector3f> from = FromPlayer.point(view, 11F, k, arrivals.size());
                if (from.isPresent()) {
                    // The first arrival lands at once and each later one 0.12 after the one
                    // before.
                    arriveIn[i] = k * ARRIVE_STAGGER;
                    // The start is an offset from the cell's home, the same frame as the laidAt
                    // targets.
                    Vector3f start = offsetOf(view, i, from.get());
                    final int idx = i;
                    view.node(ITEM_NODES[idx]).ifPresent(node -> {
                        // Hidden at its start until arrive() hops it onto the tray.
                        node.setVisible(false);
                        node.moveTo(start.x, start.y, start.z, 0F);
                    });
                }
            }
        } else {
            // The pitch rises 0.04 per cell index, so clinks from different cells differ.
            arrivals.forEach(i -> view.playSound(SoundEvents.CHAIN_PLACE, ITEM_NODES[i], 0.25F, 1.5F + 0.04F * i));
        }
        badgeState(view);
    }

    /** A scene point as an offset from the given cell's home on the tray. */
    private static Vector3f offsetOf(StationView view, int i, Vector3f scenePoint) {
        Optional<NodeView> tray = view.node("tray");
        // With a tray node, its inverse scene matrix brings the point into tray space, which
        // follows the slide; without one, the point is taken relative to the block centre at x 8,
        // z 8.
        Vector3f local = tray.map(node -> new Matrix4f(node.sceneMatrix()).invert()
                .transformPosition(new Vector3f(scenePoint))).orElse(new Vector3f(scenePoint).sub(8, 0, 8));
        // Example without a tray: scene point (8, 2, 8) becomes (0, 2, 0), and for cell 0
        // subtracting (2.67, 2, 1.67) gives (-2.67, 0, -1.67).
        return local.sub(COLUMN_X[i % 3], ON_TRAY, ROW_Z[i / 3]);
    }

    /**
     * Arranges the tray: with a crust on it, the crust spreads across the middle and the
     * fillings stack over it; otherwise each kind of item gets its own pile.
     */
    private void layOut(StationView view) {
        // The first crust-like stack becomes the crust; every other stack, including further
        // crusts, adds its item once, so fillings holds distinct kinds in cell order.
        int crust = -1;
        List<Item> fillings = new ArrayList<>();
        for (int i = 0; i < shown.length; i++) {
            if (!shown[i].isEmpty()) {
                if (crust < 0 && isCrust(shown[i])) {
                    crust = i;
                } else if (!fillings.contains(shown[i].getItem())) {
                    fillings.add(shown[i].getItem());
                }
            }
        }
        // ranks counts the stacks placed per kind so each sits higher; it has at least one slot
        // even with no fillings.
        int[] ranks = new int[Math.max(1, fillings.size())];
        int fillingRank = 0;
        for (int i = 0; i < shown.length; i++) {
            // Targets are offsets from the cell's home, so an empty cell returns home.
            Vector3f home = new Vector3f(COLUMN_X[i % 3], 0, ROW_Z[i / 3]);
            Vector3f target = new Vector3f();
            float size = 1F;
            float angle = 0F;
            if (shown[i].isEmpty()) {
                target.set(0, 0, 0);
            } else if (crust >= 0 && i == crust) {
                // The crust goes to (0, -1) on the tray. For cell 0 at (2.67, 1.67) the offset is
                // (-2.67, 0, -2.67).
                target.set(-home.x, 0, -1 - home.z);
                size = CRUST_SIZE;
            } else if (crust >= 0) {
                // Fillings share the crust spot. fillingRank counts every non-crust stack, even of
                // one item, so each sits PILE_STEP higher and turns 38 more, starting from 15.
                target.set(-home.x, FILLING_LIFT + PILE_STEP * fillingRank, -1 - home.z);
                size = FILLING_SIZE;
                angle = 15 + PILE_TURN * fillingRank++;
            } else {
                int kind = fillings.indexOf(shown[i].getItem());
                // Example: with two kinds, a second stack of kind 0 in cell 2 (home -2.67, 1.67)
                // takes spot (1.7, -1), giving offset (4.37, 0.3, -2.67) and a turn of 38.
                float[] spot = fillings.size() <= PILES.length
                        ? PILES[fillings.size() - 1][kind]
                        : new float[]{COLUMN_X[kind % 3], ROW_Z[kind / 3]};
                int rank = ranks[kind]++;
                target.set(spot[0] - home.x, PILE_STEP * rank, spot[1] - home.z);
                angle = PILE_TURN * rank;
            }
            // Moves are issued only when position, size or turn changed; the 0.01 position
            // tolerance avoids restarting an ease over rounding.
            if (!target.equals(laidAt[i], 0.01F) || laidSize[i] != size || laidTurn[i] != angle) {
                laidAt[i].set(target);
                laidSize[i] = size;
                laidTurn[i] = angle;
                final Vector3f to = target;
                final float s = size;
                final float turn = angle;
                view.node(ITEM_NODES[i]).ifPresent(node -> {
                    node.moveTo(to.x, to.y, to.z, LAYOUT_TIME);
                    node.scaleTo(s, LAYOUT_TIME);
                    node.rotateTo(0, turn, 0, LAYOUT_TIME);
                });
            }
            // food runs for every cell and served at the end, and both return early when nothing
            // changed.
            food(view, i);
        }
        served(view);
    }

    /** Shows the item laid in a cell, rebuilding only when it changes. */
    private void food(StationView view, int i) {
        // Compares items rather than stacks, so a change in count alone never rebuilds the visual.
        Item now = shown[i].isEmpty() ? null : shown[i].getItem();
        if (now == drawnFood[i]) {
            return;
        }
        drawnFood[i] = now;
        view.node("food_" + i).ifPresent(node -> {
            node.setVisible(now != null);
            if (now != null) {
                node.setVisual(Visual.ofItem(now).withAnchor(ICON_MIDDLE));
            }
        });
    }

    /** Shows the finished dish: as a block when it has a block model, else as a flat item. */
    private void served(StationView view) {
        // As with food, the visual is rebuilt only when the served item changes.
        ItemStack result = view.state().getItem(OvenStation.SERVED_SLOT);
        Item now = result.isEmpty() ? null : result.getItem();
        if (now == drawnServed) {
            return;
        }
        drawnServed = now;
        view.node("dish").ifPresent(node -> {
            node.setVisible(now != null);
            if (now == null) {
                return;
            }
            // blockExtent is above zero only for a BlockItem, so the cast below holds.
            float blockSpan = blockExtent(now);
            if (blockSpan > 0F) {
                BlockState state = ((BlockItem) now).getBlock().defaultBlockState();
                node.setVisual(Visual.ofBlock(state));
                node.rotateTo(0, 0, 0, 0F);
                // Example: a block 16 pixels wide scales by min(0.7, 7/16) = 0.4375, and one 8
                // wide by min(0.7, 0.875) = 0.7.
                node.scaleTo(Math.min(DISH_BLOCK_SCALE, DISH_BLOCK / blockSpan), 0F);
                node.moveTo(0, 0, 0, 0F);
            } else {
                node.setVisual(Visual.ofItem(now).withAnchor(ICON_MIDDLE));
                // The flat item is turned -90 about x to lie face up and is raised 0.15.
                node.rotateTo(-90, 0, 0, 0F);
                node.scaleTo(DISH_ITEM / ITEM_PIXELS, 0F);
                node.moveTo(0, 0.15F, 0, 0F);
            }
        });
    }

    /** The widest horizontal side of the item's block in pixels, or 0 when it isn't drawn as a block model. */
    private static float blockExtent(Item item) {
        if (item instanceof BlockItem blockItem) {
            BlockState state = blockItem.getBlock().defaultBlockState();
            // Blocks with a render shape other than a model fall back to the flat item.
            if (state.getRenderShape() != RenderShape.MODEL) {
                return 0F;
            }
            // Queried on an empty getter at the origin, so it is the default state's own shape;
            // bounds are in blocks, hence the factor of 16.
            VoxelShape voxels = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (voxels.isEmpty()) {
                return 0F;
            }
            AABB bounds = voxels.bounds();
            return (float) Math.max(bounds.getXsize(), bounds.getZsize()) * 16F;
        }
        return 0F;
    }

    private static boolean isCrust(ItemStack stack) {
        // Matches by registry path suffix, so an item from any namespace whose path ends in
        // "pie_crust" counts.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("pie_crust");
    }

    private void badgeState(StationView view) {
        StationState state = view.state();
        float progress = state.getControl("progress");
        ItemStack result = state.getItem(OvenStation.SERVED_SLOT);

        // the dish being baked comes before one already served
        Optional<KitchenOven.Baking> cooking = KitchenOven.matching(recipes, state.getItems("ingredients"));
        baking = cooking.isPresent();
        servings = 0;
        ready = false;
        // While a recipe matches, its result is shown with servings 0 so the countdown wins;
        // otherwise a served stack shows as ready with its count.
        if (cooking.isPresent()) {
            dish = cooking.get().result();
        } else if (!result.isEmpty()) {
            dish = result;
            servings = result.getCount();
            ready = true;
        } else {
            dish = ItemStack.EMPTY;
        }

        // a dish counts as done only once baking progress has been seen
        if (progress > 0F) {
            sawBaking = true;
        }
        // A rise in the served count fires done() only if progress was seen since the last one;
        // sawBaking then stays set only if the next batch is already baking. Example: served goes
        // from 1 to 2 after progress was seen, so done() fires and servedBefore becomes 2.
        if (result.getCount() > servedBefore && sawBaking) {
            sawBaking = progress > 0F;
            done(view);
        }
        servedBefore = result.getCount();
    }

    private void done(StationView view) {
        // Starts the badge swell; steam always rises, but the chimes and glint happen only while
        // the station is in use.
        doneAt = time;
        view.spawnParticles(DiegesisParticles.STEAM, MOUTH, STEAM_OUT, 1.6F, 10, 0xB0FFFFFF);
        if (view.isInUse()) {
            // Two chimes at different pitches and volumes.
            view.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.35F, 1.26F);
            view.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.3F, 1.5F);
            view.spawnParticles(DiegesisParticles.GLINT, "served", 6, 0xFFFFE6A0);
        }
    }

    @Override
    public void frame(StationView view, float tickDelta) {
        time += tickDelta;
        // The door counts open only while in use, so leaving the station makes the door close
        // locally.
        boolean focused = view.isInUse();
        boolean open = focused && isDoorOpen(view);
        swing(view, tickDelta, open);

        // The oven model parts stand in for the block while it is hidden.
        boolean hidden = view.isBlockHidden();
        for (String part : OVEN_PARTS) {
            view.node(part).ifPresent(node -> node.setVisible(hidden));
        }
        // Heat comes from the block state at the oven's position, checked each frame.
        boolean heated = CulturalOven.isHeated(view.level().getBlockState(view.pos()));
        // The tray can only be worked once the door is open and the tray fully out.
        boolean reachable = open && tray >= 1F;
        for (int i = 0; i < ITEM_NODES.length; i++) {
            arrive(view, i, tickDelta);
            final boolean on = reachable;
            // Cells take clicks only while reachable, and so do the served and mouth nodes below.
            view.node(ITEM_NODES[i]).ifPresent(node -> node.setEnabled(on));
        }
        view.node("served").ifPresent(node -> node.setEnabled(reachable));
        view.node("mouth").ifPresent(node -> node.setEnabled(reachable));

        // the food browns with the baking progress while the door is shut
        float progress = view.state().getControl("progress");
        // Passing 0 when nothing is baking or the door is open makes brown() repaint the food
        // unbrowned and unrisen until progress resumes.
        brown(baking && progress > 0F && !open ? progress : 0F, view);

        heat(view, tickDelta, heated, open, baking && progress > 0F && !open);

        book.frame(view, tickDelta);
        float show = RecipeBook.appear(view);
        // The badge shows only while in use, while RecipeBook.isWorkedAt holds and while the
        // book's appear value exceeds 0.08.
        badge(view, focused && RecipeBook.isWorkedAt(view) && show > 0.08F, heated, open);
        // All badge parts share one scale, appear times swell, so they grow in with the book and
        // pulse when a dish is done.
        float size = show * badgeSwell();
        for (String part : BADGE_PARTS) {
            view.node(part).ifPresent(node -> node.scaleTo(size, 0F));
        }
    }

    /**
     * Opening moves door by tickDelta/0.4 and starts the tray at 0.7, so from shut the tray starts
     * at about 0.28 and is fully out at about 0.63. Closing brings the tray in over 0.35 before
     * the door turns back over 0.4.
     */
    private void swing(StationView view, float tickDelta, boolean open) {
        float previousDoor = door;
        if (open) {
            door = Math.min(1F, door + tickDelta / DOOR_TIME);
            // the tray only comes out once the door is mostly open.
            if (door >= TRAY_AFTER) {
                tray = Math.min(1F, tray + tickDelta / TRAY_TIME);
            }
        } else {
            // the tray rides back first, then the door.
            tray = Math.max(0F, tray - tickDelta / TRAY_TIME);
            if (tray <= 0F) {
                door = Math.max(0F, door - tickDelta / DOOR_TIME);
            }
        }
        // Plays once on the first opening frame, unless the door was already fully open.
        if (open && !wasOpening && previousDoor < 1F) {
            view.playSound(OPEN_SOUND, "door_left", 0.5F, 0.95F + view.level().random.nextFloat() * 0.1F);
        }
        // The close sound plays on the frame door reaches 0, and a chain hit on the frame it first
        // reaches 1.
        if (previousDoor > 0F && door <= 0F) {
            view.playSound(CLOSE_SOUND, "door_left", 0.5F, 0.95F + view.level().random.nextFloat() * 0.1F);
        }
        if (previousDoor < 1F && door >= 1F) {
            view.playSound(SoundEvents.CHAIN_HIT, "door_left", 0.3F, 1.3F);
        }
        wasOpening = open;

        // KitchenMotions.smooth maps door to the swing, so 0 and 1 give 0 and 105 degrees.
        float angle = DOOR_OPEN * KitchenMotions.smooth(door);
        view.node("door_left").ifPresent(node -> node.rotateTo(0, angle, 0, 0F));
        view.node("door_right").ifPresent(node -> node.rotateTo(0, -angle, 0, 0F));

        float slide = TRAY_OUT * KitchenMotions.smooth(tray);
        // The tray slides toward -z by up to TRAY_OUT.
        view.node("tray").ifPresent(node -> node.moveTo(0, 0, -slide, 0F));
    }

    /** Once its delay runs out, a flying-in cell shows and hops onto its place. */
    private void arrive(StationView view, int i, float tickDelta) {
        // NaN marks no pending arrival; otherwise the delay counts down by tickDelta each frame.
        if (Float.isNaN(arriveIn[i])) {
            return;
        }
        arriveIn[i] -= tickDelta;
        if (arriveIn[i] > 0F) {
            return;
        }
        // Cleared before the hop so each arrival lands only once.
        arriveIn[i] = Float.NaN;
        view.node(ITEM_NODES[i]).ifPresent(node -> {
            node.setVisible(true);
            // laidAt is read on landing, so a layout change during the wait is honoured.
            Vector3f at = laidAt[i];
            node.hopTo(at.x, at.y, at.z, ARRIVE_ARC, ARRIVE_TIME);
        });
        view.playSound(SoundEvents.CHAIN_PLACE, ITEM_NODES[i], 0.2F, 1.5F + 0.04F * i);
    }

    /** Browns and swells every cell with the baking progress. */
    private void brown(float progress, StationView view) {
        // Skips the repaint when the eased progress is within 0.01 of what is painted.
        float target = KitchenMotions.smooth(progress);
        if (Math.abs(target - tint) < 0.01F) {
            return;
        }
        tint = target;
        // At full progress t is 0.7, so each channel moves 70% from white toward BROWNED, and
        // alpha stays full because both are 0xFF.
        int color = blend(0xFFFFFFFF, BROWNED, BROWNING * target);
        for (int i = 0; i < ITEM_NODES.length; i++) {
            // The rise applies to the base layout size, so a crust reaches 1.9 * 1.12 = 2.128 at
            // full progress.
            float size = laidSize[i] * (1F + RISING * target);
            view.node("food_" + i).ifPresent(node -> node.setTint(color));
            view.node(ITEM_NODES[i]).ifPresent(node -> node.scaleTo(size, 0F));
        }
    }

    /** A flickering glow while heated, heat shimmer from the open mouth, and chimney smoke while baking shut. */
    private void heat(StationView view, float tickDelta, boolean heated, boolean open, boolean cooking) {
        // Shimmer needs the block hidden, the door open and fully swung.
        boolean seeing = view.isBlockHidden();
        view.node("glow").ifPresent(node -> {
            node.setVisible(heated);
            // two waves of different speeds make the flicker irregular.
            float flicker = 0.5F + 0.3F * Mth.sin(time * 7.3F) + 0.2F * Mth.sin(time * 13.1F + 1F);
            // The alpha goes into the top byte while the colour channels stay white.
            node.setTint((GLOW_ALPHA - Math.round(GLOW_FLICKER * flicker)) << 24 | 0xFFFFFF);
        });
        if (!heated) {
            return;
        }
        if (seeing && open && door >= 1F) {
            shimmer += tickDelta * SHIMMER_RATE;
            if (shimmer >= 1F) {
                // Spawns the whole part and keeps the fraction: at rate 2.5, 0.5 of time gives
                // 1.25, so one particle spawns and 0.25 carries over.
                view.spawnParticles(HandsOnDelightClient.HEAT, MOUTH,
                        new Vector3f(0, 3, -0.5F), 2.5F, (int) shimmer, 0x48FFFFFF);
                shimmer -= (int) shimmer;
            }
        }
        if (cooking) {
            // Smoke rises only while baking with the door shut, the same condition frame passes as
            // cooking.
            smoke += tickDelta * SMOKE_RATE;
            if (smoke >= 1F) {
                view.spawnParticles(HandsOnDelightClient.PAN_SMOKE, CHIMNEY,
                        SMOKE_RISE, 1.2F, (int) smoke, 0x58C8C6C2);
                smoke -= (int) smoke;
            }
        }
    }

    /** Swells the badge once when a dish is done, and breathes it while one is ready. */
    float badgeSwell() {
        // For dt from 0 up to 0.6 the scale is 1 + 0.35 sin(π dt / 0.6), so dt 0.3 gives 1.35.
        // Otherwise a ready dish breathes between 1 and 1.04 on a cosine of time.
        float dt = time - doneAt;
        if (dt >= 0F && dt < DONE_TIME) {
            return 1F + DONE_SWELL * Mth.sin(Mth.PI * dt / DONE_TIME);
        }
        return ready ? 1F + READY_BREATH * (0.5F - 0.5F * Mth.cos(time * 2.4F)) : 1F;
    }

    /** The badge over the oven: plate, dish preview, flame glyph, countdown and progress bar. */
    private void badge(StationView view, boolean cookHere, boolean heated, boolean open) {
        // Shown only when the frame's gate passes and there is a dish to show.
        boolean show = cookHere && !dish.isEmpty();
        view.node("badge").ifPresent(node -> node.setVisible(show));
        float progress = view.state().getControl("progress");
        int left = view.state().data().getInt("left");
        // "left" is divided by 20 and rounded up, with at least 1 while any is left: 45 gives
        // ceil(2.25) = 3, and 1 gives 1.
        int seconds = baking && progress > 0F && left > 0 ? Math.max(1, Mth.ceil(left / 20F)) : 0;
        // The bar grows with progress while baking (0.5 gives 7 of 14 pixels) and is full when a
        // dish is ready.
        int bar = baking ? Math.round(progress * BAR_LENGTH) : ready ? BAR_LENGTH : 0;
        // 125 seconds gives "2:05" and 42 gives "42". With no countdown and a served dish, it
        // shows "x" and the count capped at 99, so 150 shows "x99".
        String digits = seconds >= 60
                ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds > 0 ? Integer.toString(seconds)
                : !baking && servings > 0 ? "x" + Math.min(servings, 99)
                : "";
        // The meshes are rebuilt only when the bar length or the text changes.
        String key = bar + "/" + digits;
        if (!key.equals(drawnDial)) {
            drawnDial = key;
            var track = MeshShape.builder();
            PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
            view.node("dial_track").ifPresent(node -> node.setShape(track.build(), BADGE_TEXTURE, true));
            var shape = MeshShape.builder();
            if (bar > 0) {
                PotBehavior.pixels(shape, BAR_LEFT, BAR_TOP, bar, 1);
            }
            text(shape, digits);
            // A null shape clears the dial when there is neither a bar nor text.
            view.node("dial").ifPresent(node -> node.setShape(bar > 0 || !digits.isEmpty() ? shape.build() : null, BADGE_TEXTURE, true));
        }
        boolean waiting = open && progress > 0F; // baking paused while the door is open
        // The dial greys while baking waits on an open door.
        view.node("dial").ifPresent(node -> node.setTint(!waiting ? DIAL_COLOR : WAITING_COLOR));
        view.node("dial_track").ifPresent(node -> node.setVisible(show));
        view.node("dial").ifPresent(node -> node.setVisible(show));
        // The unlit flame blinks while baking without heat, on for about half of each 1.05 period
        // of sin(time * 6).
        view.node("flame").ifPresent(node -> node.setVisible(show && baking && !heated && Mth.sin(time * 6F) > 0F));
        view.node("flame_lit").ifPresent(node -> node.setVisible(show && baking && heated));

        preview(view, show, seconds);
    }

    /** Draws the text centered in pixel glyphs: digits, ':' and 'x'. */
    private static void text(MeshShape.Builder shape, String text) {
        // The width counts 3 per glyph, 1 per colon and a 1-pixel gap each, minus the trailing
        // gap. "12" gives width 7 and starts at x = -3 - 1 = -4; "1:05" gives width 13 and starts
        // at -7.
        int width = -1;
        for (char c : text.toCharArray()) {
            width += (c == ':' ? 1 : 3) + 1;
        }
        int x = -width / 2 - width % 2;
        for (char c : text.toCharArray()) {
            // Any other character indexes PotBehavior.DIGITS by c - '0'.
            String[] glyph = c == ':' ? COLON : c == 'x' ? TIMES : PotBehavior.DIGITS[c - '0'];
            glyph(shape, glyph, x, TEXT_TOP);
            // Advances by the glyph's own width, not the 3 assumed above.
            x += glyph[0].length() + 1;
        }
    }

    /**
     * Each '#' at row dy and column dx becomes one pixel at (left + dx, top + dy); other
     * characters leave a gap.
     */
    private static void glyph(MeshShape.Builder shape, String[] rows, int left, int top) {
        for (int dy = 0; dy < rows.length; dy++) {
            for (int dx = 0; dx < rows[dy].length(); dx++) {
                if (rows[dy].charAt(dx) == '#') {
                    PotBehavior.pixels(shape, left + dx, top + dy, 1, 1);
                }
            }
        }
    }

    private void preview(StationView view, boolean show, int seconds) {
        view.node("preview").ifPresent(node -> {
            node.setVisible(show);
            if (!show) {
                return;
            }
            // Compares Item references, so the visual is rebuilt only when the dish item changes.
            if (shownDish != dish.getItem()) {
                shownDish = dish.getItem();
                node.setVisual(Visual.ofItem(shownDish).withAnchor(ICON_MIDDLE));
            }
            // The tooltip adds the seconds while a countdown runs and shows only the dish name
            // otherwise.
            node.setTooltip(seconds > 0
                    ? Component.translatable("handson_delight.pot.cooking", dish.getHoverName(), seconds)
                    : dish.getHoverName());
        });
    }

    /**
     * Lerps each of the four bytes, alpha included, from a to b. Example: a channel going from
     * 0xFF to 0xB0 at t 0.7 gives 255 + 0.7 * (176 - 255) = 199.7, which rounds to 200.
     */
    private static int blend(int a, int b, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            result |= Math.round(Mth.lerp(t, ca, cb)) << shift;
        }
        return result;
    }
}
