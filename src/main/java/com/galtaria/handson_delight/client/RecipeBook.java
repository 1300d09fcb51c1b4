/*
 * Builds and runs a small book that floats beside a workstation and opens into two pages. The left
 * page lists dishes from a Source as a paged grid, with optional category tabs. The right page
 * shows the hovered or picked dish with its ingredients, stars and a foot row. Each tick, frame
 * passes the book between stations, fades, scales and places the node, eases the open and flip
 * animations, re-reads entries and maps the pointer into page units; paint then draws the cover
 * model and both pages through Sheet from that state. The player's size and offset live in one
 * static array saved through BookTabs, and picked dishes are remembered in a static map, so all
 * books share them. click, scroll and take read cursor and hover fields that frame set, so they
 * rely on a frame having run first.
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.client.DiegesisClient;
import com.galtaria.diegesis.api.client.NodePainter;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.scene.Transform;
import com.galtaria.handson_delight.BookMath;
import com.galtaria.handson_delight.Cookable;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.station.PotLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * A small book that can open to show what a station makes and is missing for it.
 */
final class RecipeBook implements NodePainter {

    /**
     * Page paper texture, also used for tabs and the ribbon; its UVs below are texel positions
     * divided by PAPER_SIZE.
     */
    private static final ResourceLocation PAPER = HandsOnDelight.id("textures/entity/recipe_book_paper.png");
    /**
     * Arrow sprites; Sheet.arrow switches to the highlighted variant while the cursor is inside
     * the arrow's box.
     */
    private static final ResourceLocation PAGE_FORWARD =
        ResourceLocation.parse("textures/gui/sprites/widget/page_forward.png");
    private static final ResourceLocation PAGE_FORWARD_LIT =
        ResourceLocation.parse("textures/gui/sprites/widget/page_forward_highlighted.png");
    private static final ResourceLocation PAGE_BACKWARD =
        ResourceLocation.parse("textures/gui/sprites/widget/page_backward.png");
    private static final ResourceLocation PAGE_BACKWARD_LIT =
        ResourceLocation.parse("textures/gui/sprites/widget/page_backward_highlighted.png");
    /**
     * Sprite on the block atlas that Sheet.rect stretches and tints by vertex colour to draw solid
     * rectangles.
     */
    private static final ResourceLocation WHITE = HandsOnDelight.id("block/white");

    /**
     * Fixed axis-permuting rotation applied to the pose before the cover model is drawn in paint.
     */
    private static final Quaternionf LYING =
        new Matrix3f(0, 1, 0, 0, 0, 1, 1, 0, 0).getNormalizedRotation(new Quaternionf());

    private static final float SIZE = 0.72f;
    /**
     * Page size in node units; each page is laid out as 72 by 96 units, so UNIT is 4.32 / 72 =
     * 0.06 and 5.76 / 96 is also 0.06, making layout units square.
     */
    private static final float PAGE_WIDTH = 4.32f;
    private static final float PAGE_HEIGHT = 5.76f;
    private static final int UNITS_WIDE = 72;
    private static final int UNITS_HIGH = 96;
    private static final float UNIT = PAGE_WIDTH / UNITS_WIDE;
    private static final float OPEN = 1.17f;
    /**
     * PAGE_GAP is added to the fold height in paint and foldHeight; SHEET_LIFT raises a turning
     * sheet above the resting pages.
     */
    private static final float PAGE_GAP = 0.09f;
    private static final float SHEET_LIFT = 0.13f;
    /**
     * open goes from 0 to 1 in OPEN_TIME seconds; opening waits until appear reaches OPEN_FROM,
     * and appear itself starts rising at arrival APPEAR_FROM.
     */
    private static final float OPEN_TIME = 0.31f;
    private static final float OPEN_FROM = 0.98f;
    private static final float APPEAR_FROM = 0.25f;
    /**
     * While appear is at or below this value the node is hidden.
     */
    static final float SPECK = 0.08f;
    private static final float FLIP_TIME = 0.4f;
    /**
     * Lift values are offsets out of the paper in page units; items and text sit at ITEM_LIFT, and
     * the item's depth is scaled by BLOCK_DEPTH for 3D models or ITEM_DEPTH for flat ones.
     */
    private static final float WELL_LIFT = 0.3f;
    private static final float ITEM_LIFT = 1.2f;
    private static final float ITEM_DEPTH = 8f;
    private static final float BLOCK_DEPTH = 0.5f;
    /**
     * The highest lift, so the ribbon and selection frames draw above items at ITEM_LIFT 1.2.
     */
    private static final float COVER_LIFT = 1.90f;
    /**
     * The list grid is 3 columns by 4 rows, 12 dishes per page; wells are 17 units on an 18-unit
     * pitch, leaving a 1-unit gap.
     */
    private static final int COLUMNS = 3;
    private static final int ROWS = 4;
    private static final int PITCH = 18;
    private static final int WELL_SIZE = 17;
    private static final int PER_PAGE = COLUMNS * ROWS;
    private static final int GRID_X = 7;
    private static final int GRID_Y = 5;
    /**
     * ARROW_Y = 5 + 4 * 18 + 4 = 81, so 13-unit arrows end at 94, inside the 96-unit page.
     */
    private static final int ARROW_Y = GRID_Y + ROWS * PITCH + 4;
    private static final int ARROW_WIDTH = 23;
    private static final int ARROW_HEIGHT = 13;

    /**
     * Colours are packed ARGB with alpha in the top byte, unpacked in Sheet.quad.
     */
    private static final int INK = 0xFF4A3418;
    private static final int WELL = 0x1E5A3C18;
    private static final int WELL_READY = 0x70E0A83C;
    private static final int WELL_PICKED = 0xFF8A5A2B;
    private static final int FADED = 0x55FFFFFF;
    private static final int RULE = 0x405A3C18;
    private static final int STAR_OPEN = 0xFFD08A1E;
    private static final int STAR_EARNING = 0x90D08A1E;
    private static final int STAR_SHUT = 0x305A3C18;
    /**
     * The paper texture is 128 texels wide, and a page covers 72 by 96 texels, so one texel maps
     * to one layout unit.
     */
    private static final float PAPER_SIZE = 128f;
    private static final float PAPER_U1 = 72f / 128f;
    private static final float PAPER_V1 = 96f / 128f;

    /**
     * Ribbon texel columns in the paper texture, plain and highlighted.
     */
    private static final float RIBBON_U = 80f;
    private static final float RIBBON_LIT_U = 88f;
    private static final float TAB_PAPER_U = 8f;
    private static final float TAB_PAPER_V = 8f;

    /**
     * Entries are re-read once per REFRESH_TIME second while wanted; when closed the node scales
     * to CLOSED_SIZE and the cover turns a quarter turn and shifts by CLOSED_SHIFT.
     */
    private static final float REFRESH_TIME = 1f;
    private static final float CLOSED_SIZE = 0.62f;
    private static final float CLOSED_TURN = (float) (Math.PI / 2);
    private static final float CLOSED_SHIFT = 0.1875f;

    /**
     * Tabs hang above the left page top, at negative y, starting at GRID_X on an 18-unit pitch,
     * each 16 wide.
     */
    private static final float TABS_X = GRID_X;
    private static final float TAB_WIDE = 16f;
    private static final float TAB_PITCH = PITCH;
    private static final float TAB_HIGH = 14f;
    private static final float TAB_DROP = 3f;
    private static final float TAB_ICON = 11f;
    private static final int TAB_EDGE = 0x905A3C18;

    private static final float TAB_MARGIN = 2f;
    /**
     * The ribbon starts 62 units into the right page and is 6 by 13 units; RIGHT_MIDDLE is the
     * horizontal centre used for right-page layout.
     */
    private static final int RIBBON_X = 134 - 72;
    private static final int RIBBON_WIDTH = 6;
    private static final int RIBBON_HEIGHT = 13;
    private static final int FOLD = 0x285A3C18;
    private static final int FOLD_WIDTH = 5;
    private static final float RIGHT_MIDDLE = 38.5f;

    /**
     * Foot items are 12 units square, spaced 15 apart.
     */
    private static final float FOOT_SIZE = 12f;
    private static final float FOOT_PITCH = FOOT_SIZE + 3f;

    private static final float DISH_SIZE = 20f;
    private static final int LIT = 12;
    /**
     * Keys under which size, x and y are saved through BookTabs, in the order of the kept array.
     */
    private static final String[] PLACE_KEYS = {"book.size", "book.x", "book.y"};
    /**
     * Shared by every book and loaded lazily by kept(); index 0 is size, 1 is x, 2 is y.
     */
    private static float[] kept;

    /**
     * The first call reads the saved numbers with defaults 1, 0 and 0 and clamps size into [0.75,
     * 1.6]; later calls return the same array, so writes through it are seen by every book.
     */
    private static float[] kept() {
        if (kept == null) {
            kept = new float[]{
                Mth.clamp(BookTabs.number(PLACE_KEYS[0], 1f), SIZE_LEAST, SIZE_MOST),
                BookTabs.number(PLACE_KEYS[1], 0f), BookTabs.number(PLACE_KEYS[2], 0f)
            };
        }
        return kept;
    }

    /**
     * Updates the shared array and saves it; when all three values are within 0.005 of 1, 0 and 0
     * (for example 1.003, 0.001, 0) an array of three nulls is passed instead of the numbers.
     */
    private static void keep(float size, float x, float y) {
        float[] it = kept();
        it[0] = size;
        it[1] = x;
        it[2] = y;
        boolean usual = Math.abs(size - 1f) < 0.005f && Math.abs(x) < 0.005f && Math.abs(y) < 0.005f;
        BookTabs.putNumbers(PLACE_KEYS, usual ? new Float[3]
            : new Float[]{size, x, y});
    }

    /**
     * Eased copy of the kept place that is actually drawn; place moves it toward the target each
     * frame.
     */
    private float shownSize, shownX, shownY;

    /**
     * A handoff older than this many seconds is treated as stale.
     */
    private static final float HANDOFF_WAIT = 1f;

    /**
     * Carries the book's world position, open amount, wanted flag and animation time from a book
     * that is leaving to the book of the station that becomes focused; the receiver sets taken so
     * the sender can reset.
     */
    private static final class Handoff {
        private final Vec3 where;
        private final float open;
        private final boolean wanted;
        private final float time;
        private final long since = Util.getMillis();
        private boolean taken;

        private Handoff(Vec3 where, float open, boolean wanted, float time) {
            this.where = where;
            this.open = open;
            this.wanted = wanted;
            this.time = time;
        }

        /**
         * True once more than 1000 ms have passed since the handoff was built.
         */
        private boolean isStale() {
            return Util.getMillis() - since > HANDOFF_WAIT * 1000;
        }
    }
    /**
     * Size limits for the player's scaling; HALF_WIDE and HALF_HIGH are the open book's half
     * extents in place units per unit of size, used by fit, clearance and corner.
     */
    private static final float SIZE_LEAST = 0.75f;
    private static final float SIZE_MOST = 1.6f;
    private static final float HALF_WIDE = 5.04f;
    private static final float HALF_HIGH = 3.6000001f;
    /**
     * Only the corner at negative x and positive z resizes the book.
     */
    private static final int SIZING_CORNER_X = -1;
    private static final int SIZING_CORNER_Y = 1;
    private static final float CORNER_IN = 0.25f;

    private static final float MOVE_WIDE = 0.75f;
    private static final float MOVE_HIGH = 0.5f;
    /**
     * The book must keep at least SCREEN_MARGIN from each screen edge; CORNER_RISE is the tilt in
     * degrees while the sizing corner is hovered, and HELD_GROWTH enlarges the book by 3% while
     * held.
     */
    private static final float SCREEN_MARGIN = 0.3f;
    private static final float CORNER_RISE = 5f;
    private static final float HELD_GROWTH = 0.03f;
    /**
     * Snapshot taken when the press starts: the grabbed corner (0, 0 for a move), the grab point
     * on the node, and size and offset at that moment.
     */
    private record Hold(int cornerX, int cornerY, float grabX, float grabY, float size, float x, float y) {
        boolean bySize() {
            return cornerX != 0;
        }
    }

    /**
     * Baked on the first paint call.
     */
    private RecipeBookModel model;

    /**
     * Pointer on the node's plane at height 0, refreshed by place; null when the pointer is not
     * over the node.
     */
    private Vector3f pointer;
    private Hold hold;
    /**
     * held eases toward 1 while the book is held; riseX and riseY ease toward the hovered corner
     * and drive the tilt in frame.
     */
    private float held;
    private float riseX, riseY;

    /**
     * firstRow is the first ingredient row shown and rowsFor the page key it belongs to; pickedRow
     * and pickedRowFor keep the picked entry's scroll so hovering another dish and coming back
     * restores it.
     */
    private int firstRow;
    private Object rowsFor;
    private int pickedRow;
    private Object pickedRowFor;
    /**
     * Ingredient scroll bar at x 66.5 on the right page, 2 units wide, with a grip at least 6
     * units tall.
     */
    private static final float BAR_X = 66.5f;
    private static final float BAR_WIDE = 2f;
    private static final float BAR_LEAST = 6f;
    private static final int BAR_TRACK = FOLD;
    private static final int BAR_GRIP = 0xA08A5A2B;
    /**
     * Lowest y ingredient rows may reach when the foot row is dropped.
     */
    private static final float PAGE_FOOT = 93f;

    /**
     * Scroll bar geometry from the last drawDish, in right-page units, kept for hit tests in click
     * and place.
     */
    private record Bar(int rows, int shown, int first, float top, float high,
                       float gripTop, float gripHigh) {
        /**
         * Allows 1 unit of slack above and below the grip.
         */
        boolean onGrip(float x, float y) {
            return onTrack(x, y) && y >= gripTop - 1f && y < gripTop + gripHigh + 1f;
        }

        /**
         * Allows 2 units of slack on each side of the track.
         */
        boolean onTrack(float x, float y) {
            return x >= BAR_X - 2f && x < BAR_X + BAR_WIDE + 2f && y >= top && y < top + high;
        }

        /**
         * Maps the grip's top edge to a first row over the grip's travel; with 6 rows, 4 shown and
         * high 71, the grip is 47.33 tall, travel is 23.67, and 12 units down gives round(12 /
         * 23.67 * 2) = 1. Returns 0 when there is no travel.
         */
        int rowAt(float y) {
            float room = high - gripHigh;
            return room <= 0 ? 0 : Math.round((y - top) / room * (rows - shown));
        }
    }
    /**
     * Null whenever every ingredient row fits or no dish is shown; gripHeld is the pressed offset
     * inside the grip, or -1 when the grip is not being dragged.
     */
    private Bar bar;
    private float gripHeld = -1;
    /**
     * Offset last applied to the node; home subtracts it to find the node's base position.
     */
    private final Vector3f moved = new Vector3f();

    /**
     * wanted is whether the book should be open, while open is the 0 to 1 animation toward it;
     * flip is the page-turn progress, where 1 means no turn, and flipWay is its direction.
     */
    private List<Entry> entries = List.of();
    private boolean wanted;
    private float open;
    private float flip = 1f;
    private int flipWay = 1;
    private int page;
    /**
     * picked fills the right page unless another entry is hovered; clicked is the key of the last
     * clicked entry, used to detect a second click on the same dish.
     */
    private Entry picked;
    private Object clicked;
    private Entry hovered;

    /**
     * tabs stays empty unless the source offers more than two; tab is the chosen kind, or null for
     * all pages; tabRemembered makes the saved tab load only once.
     */
    private List<Tab> tabs = List.of();
    private String tab;
    private boolean tabRemembered;
    private Tab hoveredTab;
    /**
     * When true, read keeps entries in their previous order instead of re-sorting by missing
     * count.
     */
    private boolean keepOrder;
    /**
     * Typed search: only pages whose dish name or key hold every word are listed.
     */
    private String query = "";
    /**
     * The page key held down, how long it has been held and how many turns it has made; heldKey
     * is -1 when none is.
     */
    private int heldKey = -1;
    private float heldFor;
    private int heldTurns;

    /**
     * Items laid out by the last drawDish, in right-page units, searched by name for the tooltip.
     */
    private final List<Drawn> drawn = new ArrayList<>();
    private Component tip;

    /**
     * Shared by all books; holds keys remembered per source class and per source class at a block
     * position.
     */
    private static final Map<String, Object> PICKED = new HashMap<>();

    /**
     * refresh counts down to the next re-read; reach eases the closed book's hover growth; time
     * drives bob and wobble and travels with a handoff.
     */
    private float refresh;
    private float reach;
    private float time;
    /**
     * Packed light used for every quad, item and text on the pages; paint sets it each frame.
     */
    private int shade = LightTexture.FULL_BRIGHT;
    /**
     * statsAsked throttles stats requests; nameFor and nameLines cache the wrapped dish name for
     * the entry last drawn.
     */
    private long statsAsked;
    private Entry nameFor;
    private List<FormattedCharSequence> nameLines = List.of();

    /**
     * Pointer in page units: 0 to 72 on the left page and 72 to 144 on the right, with y from 0 at
     * the top, or negative over tabs; both are -1 when the pointer is off the pages.
     */
    private float cursorX = -1, cursorY = -1;
    private StationView station;
    /**
     * putAway is shared and set when the player closes a book by click, so opened() stops
     * auto-opening; handoff is the shared slot between books, and leaving is the one this book
     * sent.
     */
    private static boolean putAway;
    private static Handoff handoff;
    private Handoff leaving;

    /**
     * arrivingFrom is the offset from this node's home to where the previous book was, in node
     * axes; arrivingLeft is the share of it still applied, and arrivingHeld freezes that share.
     */
    private Vector3f arrivingFrom;
    private float arrivingLeft = 1f;
    private boolean arrivingHeld;

    private final Source source;

    /**
     * Supplies the pages for a station, the stacks it holds for counting ingredients, and
     * optionally a current key, tabs and a memory key for the chosen tab.
     */
    interface Source {
        List<Page> pages(StationView station);

        List<ItemStack> inStation(StationView station);

        /**
         * Called when an already clicked dish is clicked again.
         */
        default void picked(StationView station, Page page) {
        }

        default Object current(StationView station) {
            return null;
        }

        default List<Tab> tabs(StationView station) {
            return List.of();
        }

        default String memory() {
            return "";
        }

        /**
         * By default a remembered key fits when the station reports no current key or the same
         * one.
         */
        default boolean fits(StationView station, Object key) {
            Object current = current(station);
            return current == null || current.equals(key);
        }

        /**
         * What a stack at hand counts as when the page's ingredients are looked for; the stack
         * itself by default.
         */
        default ItemStack asIngredient(StationView station, ItemStack stack) {
            return stack;
        }
    }

    private record Drawn(float x, float y, float size, ItemStack stack) {
    }

    /**
     * kind is matched against Page.kind when this tab is chosen; name, when given, is shown while
     * the tab is hovered.
     */
    record Tab(String kind, ItemStack icon, Component name) {
        Tab(String kind, ItemStack icon) {
            this(kind, icon, null);
        }
    }

    /**
     * key identifies the page for memory and scroll state; a page with a null kind is listed only
     * when no tab is chosen, since tab.equals(null) is false.
     */
    record Page(Object key, ItemStack dish, List<Ingredient> ingredients, List<ItemStack> foot,
                Component note, boolean stars, String kind) {
        Page(Object key, ItemStack dish, List<Ingredient> ingredients, List<ItemStack> foot,
             Component note, boolean stars) {
            this(key, dish, ingredients, foot, note, stars, null);
        }
    }

    /**
     * found holds one flag per ingredient, missing counts the false flags, and made is the
     * player's crafted stat for the dish.
     */
    private record Entry(Page page, boolean[] found, int missing, int made) {
        ItemStack dish() {
            return page.dish();
        }

        List<Ingredient> ingredients() {
            return page.ingredients();
        }

        boolean isReady() {
            return missing == 0;
        }
    }

    /**
     * Starts the drawn place at the kept place so a new book does not ease in from zero.
     */
    RecipeBook(Source source) {
        this.source = source;
        float[] place = kept();
        shownSize = place[0];
        shownX = place[1];
        shownY = place[2];
    }

    /**
     * Reports the wanted state, which can be true while the open animation is still running.
     */
    boolean isOpen() {
        return wanted;
    }

    /**
     * Auto-open entry point; does nothing when already wanted, after the player put a book away,
     * or when the book is disabled in config.
     */
    void opened(StationView station) {
        if (wanted || putAway || !HandsOnConfig.recipeBook()) return;
        toggle(station);
    }

    /**
     * Opening requests fresh stats, re-reads with a fresh sort, picks the remembered dish and
     * jumps to its page, so an entry at index 14 lands on page 1. Closing only plays a sound;
     * frame animates open back to 0.
     */
    void toggle(StationView station) {
        this.station = station;
        wanted = !wanted;
        if (wanted) {
            net.minecraft.client.multiplayer.ClientPacketListener connection =
                Minecraft.getInstance().getConnection();
            if (connection != null) connection.send(new net.minecraft.network.protocol.game
                .ServerboundClientCommandPacket(
                net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.REQUEST_STATS));
            keepOrder = false;
            read(station);
            picked = shown(station);
            clicked = null;
            page = picked == null ? 0 : entries.indexOf(picked) / PER_PAGE;
        } else {
            Minecraft.getInstance().getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.BOOK_PUT, 1f, 0.5f));
        }
    }

    /**
     * While a camera move is under way and the book is visible, the book is handed to the next
     * station instead of closing; otherwise arrival state is cleared and it closes.
     */
    void shut(StationView station) {
        if (hold != null) letGo();
        Optional<NodeView> node = station.node("book_open");
        if (DiegesisClient.goingOver() < 1f && node.isPresent() && node.get().isVisible()) {
            passOn(node.get());
            return;
        }
        arrivingFrom = null;
        arrivingHeld = false;
        wanted = false;
    }

    /**
     * 1 unless this station is focused during a move; arrival 0.625 gives t = (0.625 - 0.25) /
     * 0.75 = 0.5, and smoothstep keeps 0.5.
     */
    static float appear(StationView station) {
        if (!isWorkedAt(station) || DiegesisClient.goingOver() < 1f) return 1f;
        float t = Mth.clamp((DiegesisClient.arrival() - APPEAR_FROM) / (1f - APPEAR_FROM), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Freezes the arrival offset at its remaining share so the book holds its current spot, then
     * publishes this book's state as the shared handoff.
     */
    private void passOn(NodeView node) {
        if (arrivingFrom != null && !arrivingHeld) {
            arrivingFrom.mul(arrivingLeft);
            arrivingHeld = true;
        }
        leaving = new Handoff(node.worldPosition(), open, wanted, time);
        handoff = leaving;
    }

    /**
     * Takes over the sender's state and marks the handoff taken so the sender resets next frame;
     * an open book re-reads here just as toggle does when opening.
     */
    private void arrive(StationView station, NodeView node, Handoff passing) {
        handoff = null;
        passing.taken = true;
        this.station = station;
        arrivingHeld = false;
        wanted = passing.wanted;
        open = passing.open;
        time = passing.time;
        if (wanted) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) connection.send(new ServerboundClientCommandPacket(
                ServerboundClientCommandPacket.Action.REQUEST_STATS));
            keepOrder = false;
            read(station);
            picked = shown(station);
            clicked = null;
            page = picked == null ? 0 : entries.indexOf(picked) / PER_PAGE;
            turnSound();
        }
        // where the book came from, in this node's own axes
        Vector3f home = new Vector3f(node.definition().transform().pos());
        // Stepping one unit along each axis through toWorld gives world vectors for the station's
        // axes at the node's home.
        Vec3 origin = station.toWorld(home.x, home.y, home.z);
        Vec3 alongX = station.toWorld(home.x + 1f, home.y, home.z).subtract(origin);
        Vec3 alongY = station.toWorld(home.x, home.y + 1f, home.z).subtract(origin);
        Vec3 alongZ = station.toWorld(home.x, home.y, home.z + 1f).subtract(origin);
        Vec3 away = passing.where.subtract(origin);
        // Each coordinate is the projection of the offset on one axis divided by that axis's
        // squared length, giving the sender's place in node units.
        arrivingFrom = new Vector3f((float) (away.dot(alongX) / alongX.lengthSqr()),
            (float) (away.dot(alongY) / alongY.lengthSqr()), (float) (away.dot(alongZ) / alongZ.lengthSqr()));
    }

    /**
     * Compares block positions with the focused station; false when nothing is focused.
     */
    static boolean isWorkedAt(StationView station) {
        return DiegesisClient.focusedStation().map(it -> it.pos().equals(station.pos())).orElse(false);
    }

    private static void turnSound() {
        Minecraft.getInstance().getSoundManager()
            .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1f, 0.6f));
    }

    /**
     * Candidates are tried in order: the dish remembered at this place, then for this source class
     * (each only if source.fits), then the source's current key. If a candidate is not listed
     * under the chosen tab, the tab is cleared and entries are re-read once. Falls back to the
     * first entry, or null when empty.
     */
    private Entry shown(StationView station) {
        List<Object> wanted = new ArrayList<>();
        for (String memory : List.of(placeMemory(station), kindMemory())) {
            Object kept = PICKED.get(memory);
            if (kept != null && source.fits(station, kept)) wanted.add(kept);
        }
        Object current = source.current(station);
        if (current != null) wanted.add(current);
        for (Object key : wanted) {
            Optional<Entry> found = find(key);
            if (found.isEmpty() && tab != null) {
                tab = null;
                keepOrder = false;
                read(station);
                found = find(key);
            }
            if (found.isPresent()) return found.get();
        }
        return entries.isEmpty() ? null : entries.get(0);
    }

    private Optional<Entry> find(Object key) {
        return entries.stream().filter(it -> it.page().key().equals(key)).findFirst();
    }

    /**
     * The source's class name, so different kinds of station keep separate memories.
     */
    private String kindMemory() {
        return source.getClass().getName();
    }

    private String placeMemory(StationView station) {
        return kindMemory() + "@" + station.pos().asLong();
    }

    Object pickedKey() {
        return picked == null ? null : picked.page().key();
    }

    /**
     * While open, re-requests stats at most once every 1000 ms.
     */
    void statsChanged() {
        long now = Util.getMillis();
        net.minecraft.client.multiplayer.ClientPacketListener connection =
            Minecraft.getInstance().getConnection();
        if (wanted && connection != null && now - statsAsked > 1000) {
            statsAsked = now;
            connection.send(new net.minecraft.network.protocol.game
                .ServerboundClientCommandPacket(
                net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.REQUEST_STATS));
        }
    }

    /**
     * keepOrder is set true at the end, so later refreshes keep positions until a caller clears
     * it.
     */
    private void read(StationView station) {
        List<Tab> offered = source.tabs(station);
        // Two or fewer tabs are not shown at all.
        tabs = offered.size() > 2 ? offered : List.of();
        if (!tabRemembered) {
            tabRemembered = true;
            tab = BookTabs.get(source.memory());
        }
        // A remembered tab the source no longer offers falls back to showing all pages.
        if (tabs.stream().noneMatch(it -> Objects.equals(it.kind(), tab))) tab = null;
        List<ItemStack> pool = pool(station);
        List<Entry> found = new ArrayList<>();
        for (Page page : source.pages(station)) {
            if ((tab == null || tab.equals(page.kind())) && Cookable.all(page.ingredients())
                && BookMath.matches(query, page.dish().getHoverName().getString(), String.valueOf(page.key())))
                found.add(entry(page, pool));
        }
        // Fresh sort by fewest missing, then dish name, when keepOrder is false and the cursor is
        // off the pages, or when there was no previous list; otherwise entries keep their previous
        // index.
        if (!keepOrder && !(cursorX >= 0) || entries.isEmpty())
            found.sort(java.util.Comparator.comparingInt(Entry::missing)
                .thenComparing(it -> it.dish().getHoverName().getString()));
        else {
            Map<Object, Integer> before = new HashMap<>();
            for (int i = 0; i < entries.size(); i++) before.putIfAbsent(entries.get(i).page().key(), i);
            // Pages new to the list get MAX_VALUE and go last in source order, as the sort is
            // stable: previous A, B and found B, C, A become A, B, C.
            found.sort(java.util.Comparator.comparingInt(it -> before.getOrDefault(it.page().key(), Integer.MAX_VALUE)));
        }
        // The picked entry is re-found by key so it points at the new record; if gone it becomes
        // the first entry, or null.
        if (picked != null) {
            Object kept = picked.page().key();
            picked = found.stream().filter(it -> it.page().key().equals(kept)).findFirst()
                .orElse(found.isEmpty() ? null : found.get(0));
        }
        entries = found;
        keepOrder = true;
        // pages() is at least 1, so page never drops below 0.
        page = Math.min(page, pages() - 1);
    }

    /**
     * The 36 main inventory slots, the stack on the cursor and the station's contents, with empty
     * stacks removed.
     */
    private List<ItemStack> pool(StationView station) {
        List<ItemStack> pool = new ArrayList<>();
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            for (int i = 0; i < 36; i++) pool.add(player.getInventory().getItem(i));
            pool.add(player.inventoryMenu.getCarried());
        }
        pool.addAll(source.inStation(station));
        pool.replaceAll(stack -> source.asIngredient(station, stack));
        pool.removeIf(ItemStack::isEmpty);
        return pool;
    }

    /**
     * First fit in ingredient order: each ingredient takes one count from the first stack with
     * count left that it accepts, so two ingredients both accepting a single flour get one found
     * and one missing.
     */
    private static Entry entry(Page page, List<ItemStack> pool) {
        int[] left = pool.stream().mapToInt(ItemStack::getCount).toArray();
        List<Ingredient> ingredients = page.ingredients();
        boolean[] found = new boolean[ingredients.size()];
        int missing = 0;
        for (int i = 0; i < found.length; i++) {
            for (int stack = 0; stack < left.length && !found[i]; stack++) {
                if (left[stack] > 0 && ingredients.get(i).test(pool.get(stack))) {
                    left[stack]--;
                    found[i] = true;
                }
            }
            missing += found[i] ? 0 : 1;
        }
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        // 0 without a player; otherwise the crafted statistic for the dish item.
        int made = player == null ? 0 : player.getStats()
            .getValue(net.minecraft.stats.Stats.ITEM_CRAFTED.get(page.dish().getItem()));
        return new Entry(page, found, missing, made);
    }

    /**
     * Ceiling division with at least one page: 0 entries give 1, 12 give 1, 13 give 2.
     */
    private int pages() {
        return Math.max(1, (entries.size() + PER_PAGE - 1) / PER_PAGE);
    }

    /**
     * Runs once per frame before paint: handoff, visibility, open and flip easing, placement, node
     * transform, periodic re-read, then pointer mapping and tooltip.
     */
    void frame(StationView station, float dt) {
        this.station = station;
        NodeView node = station.node("book_open").orElse(null);
        if (node == null) return;
        if (!HandsOnConfig.recipeBook()) {
            node.setVisible(false);
            return;
        }

        // A sender resets once its handoff is taken or stale; a receiver arrives only while its
        // station is the one being worked at.
        Handoff passing = handoff;
        if (leaving != null) {
            if (leaving.taken || leaving.isStale()) {
                if (handoff == leaving) handoff = null;
                leaving = null;
                arrivingFrom = null;
                arrivingHeld = false;
                wanted = false;
                open = 0;
            }
        } else if (passing != null && !passing.taken && !passing.isStale()
            && isWorkedAt(station)) arrive(station, node, passing);

        float flight = DiegesisClient.goingOver();
        // An arriving book whose station loses focus mid-move sends itself on from where it is;
        // arrival ends once the move finishes or focus leaves.
        if (arrivingFrom != null && !arrivingHeld && leaving == null && flight < 1f && !isWorkedAt(station))
            passOn(node);
        if (arrivingFrom != null && !arrivingHeld && (flight >= 1f || !isWorkedAt(station)))
            arrivingFrom = null;

        float appear = appear(station);
        // Shown for the focused station, while sending or arriving, or when worked at, and only
        // once appear exceeds SPECK.
        node.setVisible((station.isFocused() || leaving != null || arrivingFrom != null
            || isWorkedAt(station)) && appear > SPECK);
        // A hidden book restarts its open animation from closed, unless it is being handed off.
        if (!node.isVisible() && leaving == null) open = 0;
        time += dt;

        boolean opening = wanted && appear >= OPEN_FROM;
        if (opening && open <= 0) turnSound();
        // With dt 0.05, open rises by 0.05 / 0.31 = 0.16 per frame.
        open = Mth.clamp(open + (opening ? dt : -dt) / OPEN_TIME, 0f, 1f);
        flip = Math.min(1f, flip + dt / FLIP_TIME);

        float eased = eased();
        // Frame-rate scaled ease toward 1 while the closed book is hovered.
        reach = Mth.lerp(Math.min(1f, dt * 12f), reach, node.isHovered() && !wanted ? 1f : 0f);

        // Screen fitting only runs once the book has fully appeared and is not arriving, so it
        // does not pull against the flight.
        place(station, node, dt, appear >= 1f && arrivingFrom == null);

        // Grows from 0.62 closed (up to 0.67 with hover reach) to 1 open, then times appear and
        // the player's size.
        node.scaleTo(Mth.lerp(eased, CLOSED_SIZE * (1f + 0.08f * reach), 1f) * appear * drawnSize(), 0f);
        float bob = Mth.sin(time * 1.3f) * 0.14f;
        Vector3f shift = onScene(node, shownX, shownY);
        Quaternionf turn = facing(station, node, shift);
        if (arrivingFrom != null) {
            // With flight 0.25 the node sits at 75% of arrivingFrom plus 25% of its own offset; a
            // held arrival keeps the whole arrivingFrom.
            float left = arrivingHeld ? 1f : 1f - flight;
            arrivingLeft = left;
            moved.set(arrivingFrom).mul(left).add(
                shift.x * (1f - left), shift.y * (1f - left) + bob, shift.z * (1f - left));
        } else moved.set(shift.x, shift.y + bob, shift.z);
        node.moveTo(moved.x, moved.y, moved.z, 0f);
        // Slow sine wobble in degrees, plus a tilt toward the hovered or held corner, applied on
        // top of the facing turn.
        turn.mul(Transform.toQuaternion(new Vector3f(
            Mth.sin(time * 0.9f) * 1.2f - riseY * CORNER_RISE,
            Mth.cos(time * 0.7f) * 1.5f,
            riseX * CORNER_RISE), new Quaternionf()));
        // The node takes Euler angles in degrees, so the quaternion is split in YXZ order and
        // converted.
        Vector3f angles = turn.getEulerAnglesYXZ(new Vector3f());
        node.rotateTo(angles.x * Mth.RAD_TO_DEG, angles.y * Mth.RAD_TO_DEG,
            angles.z * Mth.RAD_TO_DEG, 0f);

        repeat(dt);
        refresh -= dt;
        if (refresh <= 0 && wanted) {
            refresh = REFRESH_TIME;
            read(station);
        }

        // follow must run before name, which reads the hovered entry and cursor it sets.
        follow(station, node);
        name(node);
    }

    /**
     * Handles grip drags and book holds, then eases the drawn place toward the kept place, fitted
     * to the screen when settled, and eases the corner tilt.
     */
    private void place(StationView station, NodeView node, float dt, boolean settled) {
        pointer = station.pointerOn("book_open", 0f).orElse(null);
        Bar ingredients = bar;
        if (gripHeld >= 0) {
            if (leftHeld() && ingredients != null && open >= 1f) {
                if (pointer != null) {
                    // Page y in units from the top edge, where pointer.z equals half the page
                    // height; the grip's top is the pointer minus the offset grabbed.
                    float y = (PAGE_HEIGHT / 2 - pointer.z) / UNIT;
                    int row = Mth.clamp(ingredients.rowAt(y - gripHeld), 0, ingredients.rows() - ingredients.shown());
                    if (row != firstRow) {
                        firstRow = row;
                        rowSound();
                    }
                }
            } else gripHeld = -1;
        }
        boolean taking = hold != null;
        // The hold ends when the button is released, the node hides or the book is no longer fully
        // open.
        if (taking && (!leftHeld() || !node.isVisible() || open < 1f)) letGo();
        else if (taking && pointer != null)
            follow(hold, settled ? onScreen(station, node, home(node)) : null);

        float[] place = kept();
        float size = place[0], x = place[1], y = place[2];
        // While held, follow does its own fitting, so the target is fitted here only when free.
        float[] screen = settled && hold == null ? onScreen(station, node, home(node)) : null;
        if (screen != null) {
            float[] fitted = fit(screen, size, x, y, 0, 0);
            size = fitted[0];
            x = fitted[1];
            y = fitted[2];
        }
        // While held the drawn place jumps straight to the target; otherwise it eases at dt * 12,
        // capped at 1.
        float ease = hold != null ? 1f : Math.min(1f, dt * 12f);
        shownSize = Mth.lerp(ease, shownSize, size);
        shownX = Mth.lerp(ease, shownX, x);
        shownY = Mth.lerp(ease, shownY, y);

        float step = Math.min(1f, dt * 14f);
        held = Mth.lerp(step, held, hold != null ? 1f : 0f);
        // A resize hold tilts toward its corner and a move hold toward none; when free, the corner
        // counts only with the book open and hovered with no entry, tab or ribbon under the
        // pointer, and a 0.15 wider zone once already tilted keeps it from flickering.
        int[] corner = hold != null ? hold.bySize()
            ? new int[]{hold.cornerX(), hold.cornerY()} : null
            : wanted && open >= 1f && node.isHovered() && hovered == null && hoveredTab == null
            && !onRibbon() ? corner(riseX == 0 && riseY == 0 ? 0f : 0.15f) : null;
        riseX = Mth.lerp(step, riseX, corner == null ? 0 : corner[0]);
        riseY = Mth.lerp(step, riseY, corner == null ? 0 : corner[1]);
        // Snaps tiny values to zero so the riseX == 0 test above switches back to the narrow zone.
        if (Math.abs(riseX) < 0.002f && Math.abs(riseY) < 0.002f) riseX = riseY = 0;
    }

    /**
     * Resizing keeps the opposite corner fixed and projects the pointer onto the line from that
     * corner to the grab point, so along 1.2 at size 1 gives size 1.2 before clamping. Moving
     * shifts by the pointer's travel from the grab point, scaled by the drawn size.
     */
    private void follow(Hold taken, float[] screen) {
        float size, x, y;
        if (taken.bySize()) {
            float handX = shownX + pointer.x * drawnSize();
            float handY = shownY + pointer.z * drawnSize();
            float stayX = taken.x() - taken.cornerX() * HALF_WIDE * taken.size();
            float stayY = taken.y() - taken.cornerY() * HALF_HIGH * taken.size();
            float fromX = taken.x() + taken.grabX() * taken.size() - stayX;
            float fromY = taken.y() + taken.grabY() * taken.size() - stayY;
            float along = ((handX - stayX) * fromX + (handY - stayY) * fromY)
                / Math.max(1e-4f, fromX * fromX + fromY * fromY);
            size = Mth.clamp(taken.size() * along, SIZE_LEAST, SIZE_MOST);
            x = stayX + taken.cornerX() * HALF_WIDE * size;
            y = stayY + taken.cornerY() * HALF_HIGH * size;
        } else {
            size = taken.size();
            x = shownX + (pointer.x - taken.grabX()) * drawnSize();
            y = shownY + (pointer.z - taken.grabY()) * drawnSize();
        }
        // Without a screen outline only the coarse limits apply; the result goes into kept and is
        // saved when the hold ends.
        float[] fitted = screen == null ? limited(size, x, y)
            : fit(screen, size, x, y, taken.bySize() ? taken.cornerX() : 0,
            taken.bySize() ? taken.cornerY() : 0);
        kept()[0] = fitted[0];
        kept()[1] = fitted[1];
        kept()[2] = fitted[2];
    }

    /**
     * Polls the mouse button through GLFW each frame instead of waiting for a release event.
     */
    private static boolean leftHeld() {
        return org.lwjgl.glfw.GLFW.glfwGetMouseButton(
            Minecraft.getInstance().getWindow().getWindow(),
            org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
    }

    /**
     * A held book draws 3% larger: size 1 becomes 1.03.
     */
    private float drawnSize() {
        return shownSize * (1f + HELD_GROWTH * held);
    }

    /**
     * Clamps x to 7.56 either way and y to HALF_HIGH either way; size is left alone.
     */
    private static float[] limited(float size, float x, float y) {
        return new float[]{size, Mth.clamp(x, -7.56f, 7.56f),
            Mth.clamp(y, -HALF_HIGH, HALF_HIGH)};
    }

    /**
     * Clamps and pushes the book inside the screen; while it still does not fit, shrinks by 0.02
     * with the grabbed corner's opposite held still, stopping at the minimum size or after 40
     * tries, when the last clamped place is returned.
     */
    private static float[] fit(float[] screen, float size, float x, float y, int cornerX, int cornerY) {
        float stayX = x - cornerX * HALF_WIDE * size;
        float stayY = y - cornerY * HALF_HIGH * size;
        float[] place = limited(size, x, y);
        for (int tries = 0; tries < 40; tries++) {
            place = limited(size, x, y);
            if (pushIn(screen, place) || size <= SIZE_LEAST) return place;
            size = Math.max(SIZE_LEAST, size - 0.02f);
            x = cornerX != 0 ? stayX + cornerX * HALF_WIDE * size : x;
            y = cornerY != 0 ? stayY + cornerY * HALF_HIGH * size : y;
        }
        return place;
    }

    /**
     * Mutates place: three passes move it inward along each edge's normal by its shortfall from
     * the margin, and it counts as fitting only if every edge then clears half the margin.
     */
    private static boolean pushIn(float[] screen, float[] place) {
        for (int pass = 0; pass < 3; pass++) {
            for (int edge = 0; edge < 4; edge++) {
                float[] in = inward(screen, edge);
                float clear = in == null ? SCREEN_MARGIN : clearance(in, place);
                if (clear < SCREEN_MARGIN) {
                    place[1] += in[0] * (SCREEN_MARGIN - clear);
                    place[2] += in[1] * (SCREEN_MARGIN - clear);
                }
            }
        }
        for (int edge = 0; edge < 4; edge++) {
            float[] in = inward(screen, edge);
            if (in != null && clearance(in, place) < SCREEN_MARGIN / 2) return false;
        }
        return true;
    }

    /**
     * Edge i runs from corner i to corner i + 1; its unit normal is flipped to face the average of
     * the four corners. Returns the normal and the edge start, or null for a zero-length edge.
     */
    private static float[] inward(float[] screen, int edge) {
        float fromX = screen[edge * 2], fromY = screen[edge * 2 + 1];
        float alongX = screen[((edge + 1) % 4) * 2] - fromX;
        float alongY = screen[((edge + 1) % 4) * 2 + 1] - fromY;
        float length = Mth.sqrt(alongX * alongX + alongY * alongY);
        if (length < 1e-4f) return null;
        float inX = -alongY / length;
        float inY = alongX / length;
        float middleX = (screen[0] + screen[2] + screen[4] + screen[6]) / 4;
        float middleY = (screen[1] + screen[3] + screen[5] + screen[7]) / 4;
        float sign = inX * (middleX - fromX) + inY * (middleY - fromY) < 0 ? -1 : 1;
        return new float[]{inX * sign, inY * sign, fromX, fromY};
    }

    /**
     * Signed distance of the book's centre from the edge line, minus the book's half extents at
     * its size projected onto the normal.
     */
    private static float clearance(float[] in, float[] place) {
        return in[0] * (place[1] - in[2]) + in[1] * (place[2] - in[3])
            - Math.abs(in[0]) * HALF_WIDE * place[0] - Math.abs(in[1]) * HALF_HIGH * place[0];
    }

    /**
     * Casts rays through the screen corners (0, 0), (1, 0), (1, 1) and (0, 1), in that order
     * around the screen, onto the node's plane through origin, and returns 8 floats in place
     * units. Null when a ray is missing or runs parallel to the plane.
     */
    private static float[] onScreen(StationView station, NodeView node, Vector3f origin) {
        Transform own = node.definition().transform();
        Quaternionf turn = Transform.toQuaternion(own.rotation(), new Quaternionf());
        float base = own.scale().x();
        Vector3f across = turn.transform(new Vector3f(base, 0, 0));
        // Place y maps to the node's z axis, so the screen's vertical edge is measured along it.
        Vector3f up = turn.transform(new Vector3f(0, 0, base));
        Vector3f normal = turn.transform(new Vector3f(0, 1, 0));
        float[] corners = new float[8];
        for (int i = 0; i < 4; i++) {
            float screenX = i == 1 || i == 2 ? 1f : 0f;
            float screenY = i >= 2 ? 1f : 0f;
            Vector3f[] line = line(station, screenX, screenY, origin.y);
            if (line == null) return null;
            float towards = line[1].dot(normal);
            if (Math.abs(towards) < 1e-4f) return null;
            Vector3f hit = new Vector3f(line[1]).mul(new Vector3f(origin).sub(line[0]).dot(normal) / towards)
                .add(line[0]).sub(origin);
            corners[i * 2] = hit.dot(across) / across.lengthSquared();
            corners[i * 2 + 1] = hit.dot(up) / up.lengthSquared();
        }
        return corners;
    }

    /**
     * Subtracting the offset applied last frame gives the node's base position.
     */
    private Vector3f home(NodeView node) {
        return node.scenePosition().sub(moved);
    }

    /**
     * Turns the book by the change in eye direction between its home and its moved place, so an
     * offset book still faces the eye; conjugating by the node's own rotation expresses that turn
     * in the node's local frame.
     */
    private Quaternionf facing(StationView station, NodeView node, Vector3f move) {
        Vector3f origin = home(node);
        Vector3f eye = eye(station, origin.y);
        if (eye == null) return new Quaternionf();
        Vector3f fromHome = new Vector3f(eye).sub(origin).normalize();
        Vector3f fromHere = new Vector3f(eye).sub(origin).sub(move).normalize();
        Quaternionf own = Transform.toQuaternion(node.definition().transform().rotation(), new Quaternionf());
        Quaternionf turn = new Quaternionf().rotationTo(fromHome, fromHere);
        return new Quaternionf(own).conjugate().mul(turn).mul(own);
    }

    /**
     * The eye is taken as the closest point on the centre ray to a second ray near a corner, using
     * the closest-approach parameter of two lines; near-parallel rays give null.
     */
    private static Vector3f eye(StationView station, float height) {
        Vector3f[] middle = line(station, 0.5f, 0.5f, height);
        Vector3f[] corner = line(station, 0.1f, 0.1f, height);
        if (middle != null && corner != null) {
            Vector3f across = new Vector3f(middle[0]).sub(corner[0]);
            float aa = middle[1].dot(middle[1]), ab = middle[1].dot(corner[1]), bb = corner[1].dot(corner[1]);
            float ad = middle[1].dot(across), bd = corner[1].dot(across);
            float under = aa * bb - ab * ab;
            if (Math.abs(under) < 1e-6f) return null;
            float along = (ab * bd - bb * ad) / under;
            return new Vector3f(middle[1]).mul(along).add(middle[0]);
        }
        return null;
    }

    /**
     * Returns a ray as its point 8 units lower and the direction up to the point at the given
     * height, or null when either point is missing.
     */
    private static Vector3f[] line(StationView station, float x, float y, float height) {
        Optional<Vector3f> near = station.screenOn(x, y, height);
        Optional<Vector3f> far = station.screenOn(x, y, height - 8f);
        if (near.isEmpty() || far.isEmpty()) return null;
        return new Vector3f[]{far.get(), new Vector3f(near.get()).sub(far.get())};
    }

    /**
     * Scales a place offset by the node's base scale and rotates it by the node's rotation, with
     * place y along z.
     */
    private static Vector3f onScene(NodeView node, float x, float y) {
        Transform home = node.definition().transform();
        float base = home.scale().x();
        return Transform.toQuaternion(home.rotation(), new Quaternionf())
            .transform(new Vector3f(x * base, 0, y * base));
    }

    /**
     * The pointer counts as on a corner when it is past the page edge by less than the margin and
     * inside the book's half extents plus the margin; only the sizing corner is returned.
     */
    private int[] corner(float more) {
        if (pointer == null) return null;
        float x = Math.abs(pointer.x), y = Math.abs(pointer.z);
        float in = CORNER_IN + more;
        boolean onCorner = x > PAGE_WIDTH - in && y > PAGE_HEIGHT / 2 - in
            && x < HALF_WIDE + in && y < HALF_HIGH + in;
        return onCorner && pointer.x < 0 && pointer.z > 0
            ? new int[]{SIZING_CORNER_X, SIZING_CORNER_Y} : null;
    }

    /**
     * Scroll up (amount > 0) goes back. Over the right page it scrolls ingredient rows, over the
     * left it turns pages. When not acting, it returns wanted, so the scroll counts as used only
     * while the book is wanted.
     */
    boolean scroll(double amount) {
        if (!wanted || open < 1f || amount == 0) return wanted;
        int way = amount > 0 ? -1 : 1;
        if (cursorX >= UNITS_WIDE && bar != null) scrollRows(way);
        else if (cursorX >= 0 && cursorX < UNITS_WIDE) turn(way);
        return true;
    }

    private void scrollRows(int by) {
        Bar ingredients = bar;
        if (ingredients == null) return;
        int row = Mth.clamp(firstRow + by, 0, ingredients.rows() - ingredients.shown());
        if (row != firstRow) {
            firstRow = row;
            rowSound();
        }
    }

    private static void rowSound() {
        Minecraft.getInstance().getSoundManager()
            .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.6f, 0.15f));
    }

    /**
     * The right button resets the place to default if it differs, and the left button starts a
     * hold. The kept place is first set to the drawn one, so a hold starts from where the book
     * appears, not from its eased target.
     */
    private void take(int button) {
        if (open < 1f || flip < 1f || pointer == null) return;
        float[] place = kept();
        if (button == 1) {
            if (place[0] != 1f || place[1] != 0 || place[2] != 0) {
                keep(1f, 0, 0);
                Minecraft.getInstance().getSoundManager()
                    .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.BOOK_PUT, 1.1f, 0.4f));
            }
            return;
        }
        if (button != 0) return;
        int[] corner = corner(0.15f);
        hold = new Hold(corner == null ? 0 : corner[0], corner == null ? 0 : corner[1],
            pointer.x, pointer.z, shownSize, shownX, shownY);
        place[0] = shownSize;
        place[1] = shownX;
        place[2] = shownY;
        Minecraft.getInstance().getSoundManager()
            .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.3f, 0.35f));
    }

    /**
     * Saves the place reached during the hold.
     */
    private void letGo() {
        hold = null;
        float[] place = kept();
        keep(place[0], place[1], place[2]);
        Minecraft.getInstance().getSoundManager()
            .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                net.minecraft.sounds.SoundEvents.BOOK_PUT, 1.25f, 0.3f));
    }

    /**
     * Shows the hovered dish's name, or else the right-page item under the cursor from drawn,
     * where the last match wins; the node's tooltip is only updated when the text changes.
     */
    private void name(NodeView node) {
        ItemStack under = hovered != null ? hovered.dish() : ItemStack.EMPTY;
        if (hovered == null && hoveredTab == null && cursorX >= UNITS_WIDE && !onRibbon()) {
            float x = cursorX - UNITS_WIDE;
            for (Drawn thing : drawn) {
                if (x >= thing.x() && x < thing.x() + thing.size()
                    && cursorY >= thing.y() && cursorY < thing.y() + thing.size())
                    under = thing.stack();
            }
        }
        Component text = hoveredTab != null && hoveredTab.name() != null ? hoveredTab.name()
            : !under.isEmpty() ? under.getHoverName()
            : query.isEmpty() ? Component.empty() : Component.literal(query);
        if (!Objects.equals(text, tip)) {
            tip = text;
            node.setTooltip(text);
        }
    }

    /**
     * Cursor and hover are cleared every frame and only set again while the book is fully open and
     * no page is turning.
     */
    private void follow(StationView station, NodeView node) {
        cursorX = -1;
        cursorY = -1;
        hovered = null;
        hoveredTab = null;
        if (flip < 1f || open < 1f) return;
        float tilt = pageTilt();
        float fold = foldHeight();
        float height = fold;
        Vector3f point = null;
        // the pages slope up from the fold, so the pointer is looked up again at the height it meets them
        for (int step = 0; step < 4; step++) {
            Optional<Vector3f> cursor = station.pointerOn("book_open", height);
            if (cursor.isEmpty()) return;
            point = cursor.get();
            // Four rounds of this fixed-point step settle the height at the fold height plus
            // distance from the fold times the tangent of the tilt.
            height = fold + Math.abs(point.x) * Mth.sin(tilt) / Mth.cos(tilt);
        }
        // along is the distance up the sloped page from the fold; the left page (positive x) runs
        // from 0 at its outer edge to 72 at the fold, so point.x 1.2 with no tilt gives (4.32 -
        // 1.2) / 0.06 = 52.
        float y = (PAGE_HEIGHT / 2 - point.z) / UNIT;
        float along = Math.abs(point.x) / Mth.cos(tilt);
        float x = point.x > 0 ? (PAGE_WIDTH - along) / UNIT : UNITS_WIDE + along / UNIT;
        // The 14-unit strip above the left page counts only when tabs are shown.
        boolean overTabs = !tabs.isEmpty() && x >= 0 && x < UNITS_WIDE && y >= -TAB_HIGH && y < 0;
        if (x >= 0 && x < UNITS_WIDE * 2 && (y >= 0 || overTabs) && y < UNITS_HIGH) {
            cursorX = x;
            cursorY = y;
            hovered = entryAt(x, y);
            hoveredTab = overTabs ? tabAt(x) : null;
        }
    }

    /**
     * Floors so positions left of or above the grid give negative cells, which are rejected; the
     * index is within the current list page.
     */
    private Entry entryAt(float x, float y) {
        int column = Mth.floor((x - GRID_X) / PITCH);
        int row = Mth.floor((y - GRID_Y) / PITCH);
        int index = page * PER_PAGE + row * COLUMNS + column;
        return column >= 0 && column < COLUMNS && row >= 0 && row < ROWS && index < entries.size()
            ? entries.get(index) : null;
    }

    /**
     * The index is capped at the last tab so its full width counts even when the pitch is
     * squeezed; into < 16 rejects gaps between tabs.
     */
    private Tab tabAt(float x) {
        float start = tabsX();
        float pitch = tabPitch();
        int index = Math.min(Mth.floor((x - start) / pitch), tabs.size() - 1);
        float into = x - start - index * pitch;
        return index >= 0 && into < TAB_WIDE ? tabs.get(index) : null;
    }

    /**
     * Starts at GRID_X if every tab fits at full pitch within the margin, otherwise at 2; with 4
     * tabs, 7 + 3 * 18 + 16 = 77 exceeds 70, so they start at 2.
     */
    private float tabsX() {
        return TABS_X + (tabs.size() - 1) * TAB_PITCH + TAB_WIDE <= UNITS_WIDE - TAB_MARGIN ? TABS_X : TAB_MARGIN;
    }

    /**
     * Squeezes the pitch to fit the page: 4 tabs from 2 give (72 - 2 - 2 - 16) / 3 = 17.33.
     */
    private float tabPitch() {
        if (tabs.size() < 2) return TAB_PITCH;
        return Math.min(TAB_PITCH, (UNITS_WIDE - TAB_MARGIN - tabsX() - TAB_WIDE) / (tabs.size() - 1));
    }

    /**
     * Right-page x 62 to 68 and y 0 to 13, in the cursor's 0 to 144 range.
     */
    private boolean onRibbon() {
        return cursorX >= UNITS_WIDE + RIBBON_X && cursorX < UNITS_WIDE + RIBBON_X + RIBBON_WIDTH
            && cursorY >= 0 && cursorY < RIBBON_HEIGHT;
    }

    /**
     * Checked in order: scroll bar, empty page area (move, resize or reset), tab, dish, arrows.
     * Anything else, such as the ribbon, toggles the book and records whether the player put it
     * away.
     */
    void click(StationView station, int button) {
        boolean onArrow = cursorY >= ARROW_Y && cursorY < ARROW_Y + ARROW_HEIGHT
            && cursorX >= 0 && cursorX < UNITS_WIDE;
        Bar ingredients = bar;
        if (wanted && ingredients != null && cursorX >= UNITS_WIDE
            && ingredients.onTrack(cursorX - UNITS_WIDE, cursorY)) {
            // Pressing the grip records where in it the press landed; pressing the track above or
            // below it jumps by one visible screen of rows.
            if (button == 0 && ingredients.onGrip(cursorX - UNITS_WIDE, cursorY))
                gripHeld = Mth.clamp(cursorY - ingredients.gripTop(), 0f, ingredients.gripHigh());
            else if (button == 0)
                scrollRows(cursorY < ingredients.gripTop() ? -ingredients.shown() : ingredients.shown());
        } else if (wanted && !onRibbon() && hoveredTab == null && hovered == null && !onArrow) {
            take(button);
        } else if (wanted && !onRibbon()) {
            if (hoveredTab != null) {
                if (!Objects.equals(tab, hoveredTab.kind())) {
                    tab = hoveredTab.kind();
                    BookTabs.put(source.memory(), tab);
                    page = 0;
                    flip = 1f;
                    keepOrder = false;
                    read(station);
                    if (picked == null && !entries.isEmpty()) picked = entries.get(0);
                    turnSound();
                }
            } else if (hovered != null) {
                // The first click on a dish previews it and remembers it for this place and this
                // source class; a second click on the same key hands the page to the source.
                boolean again = hovered.page().key().equals(clicked);
                picked = hovered;
                clicked = picked.page().key();
                PICKED.put(placeMemory(station), picked.page().key());
                PICKED.put(kindMemory(), picked.page().key());
                if (again) source.picked(station, picked.page());
                else Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.4f, 0.3f));
            } else if (cursorY >= ARROW_Y && cursorY < ARROW_Y + ARROW_HEIGHT) {
                // Back arrow spans x 7 to 30 and forward arrow x 37 to 60.
                if (cursorX >= GRID_X && cursorX < GRID_X + ARROW_WIDTH) turn(-1);
                else if (cursorX >= GRID_X + ARROW_WIDTH + 7 && cursorX < GRID_X + ARROW_WIDTH * 2 + 7) turn(1);
            }
        } else {
            toggle(station);
            putAway = !wanted;
        }
    }

    /**
     * Ignored while a turn is in progress; clamping to the page range also ignores turns past
     * either end.
     */
    private void turn(int by) {
        int next = Mth.clamp(page + by, 0, pages() - 1);
        if (next != page && flip >= 1f) {
            page = next;
            flip = 0;
            flipWay = by;
            turnSound();
        }
    }

    /**
     * Arrow and page keys turn the open book's list; backspace takes the last letter off the
     * search. A held page key keeps turning, on the timing of BookMath.turnsDue.
     */
    boolean key(StationView station, int keyCode, int modifiers) {
        if (!wanted) return false;
        int step = step(keyCode);
        if (step != 0) {
            turn(step);
            heldKey = keyCode;
            heldFor = 0;
            heldTurns = 1;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !query.isEmpty()) {
            search(station, query.substring(0, query.length() - 1));
            return true;
        }
        return false;
    }

    /** A typed letter joins the search while the book is open. */
    boolean typed(StationView station, char typed) {
        if (!wanted || Character.isISOControl(typed)) return false;
        search(station, query + typed);
        return true;
    }

    private static int step(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> -1;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> 1;
            default -> 0;
        };
    }

    private void search(StationView station, String now) {
        query = now;
        page = 0;
        keepOrder = false;
        read(station);
    }

    /** Keeps turning while the page key stays down. */
    private void repeat(float dt) {
        if (heldKey < 0) return;
        if (!wanted || !InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), heldKey)) {
            heldKey = -1;
            return;
        }
        heldFor += dt;
        while (BookMath.repeatDue(heldFor, heldTurns)) {
            heldTurns++;
            page = BookMath.turned(page, step(heldKey), pages(), false);
        }
    }

    public boolean smooth() {
        return true;
    }

    /**
     * Raises both block and sky light to at least 12 for everything on the pages, then draws the
     * cover and, once opening, the pages.
     */
    public void paint(com.mojang.blaze3d.vertex.PoseStack poseStack,
                      net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        shade = LightTexture.pack(Math.max(LightTexture.block(light), LIT),
            Math.max(LightTexture.sky(light), LIT));
        if (model == null) model = RecipeBookModel.bake();

        float eased = eased();
        float closed = 1f - eased;
        // The cover opens to 1.4625 radians; the same angle feeds pageTilt and foldHeight, which
        // must stay in step with the values passed to spread below.
        float angle = 1.4625f * eased;
        poseStack.pushPose();
        poseStack.mulPose(LYING);
        poseStack.scale(11.52f, 11.52f, 11.52f);
        // While closed, the cover is turned a quarter turn and shifted; both fade out as eased
        // rises.
        poseStack.mulPose(new Quaternionf().rotationY(CLOSED_TURN * closed));
        poseStack.translate(-CLOSED_SHIFT * closed, 0, 0);
        model.setupAnim(angle);
        model.render(poseStack, buffers.getBuffer(RenderType.entityCutout(RecipeBookModel.TEXTURE)),
            shade, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // The pages get the same closed turn about Z and sink by half a page width as the book
        // closes.
        if (open > 0) {
            poseStack.pushPose();
            poseStack.mulPose(new Quaternionf().rotationZ(CLOSED_TURN * closed));
            poseStack.translate(0, -PAGE_WIDTH / 2 * closed, 0);
            spread(poseStack, buffers, (float) (Math.PI / 2) - angle, (Mth.sin(angle) + PAGE_GAP) * 0.72f);
            poseStack.popPose();
        }
    }

    private void spread(com.mojang.blaze3d.vertex.PoseStack poseStack,
                        net.minecraft.client.renderer.MultiBufferSource buffers, float tilt, float height) {
        // Without a turn both pages show the current list page. During a turn, smoothstep eases
        // the sheet. Going forward (page already advanced), the left shows the previous list and
        // the sheet swings right to left as a right side; going back, the left shows the new page
        // and the sheet starts as a left side of the next page. The sheet switches side once it
        // passes vertical.
        if (flip >= 1f) {
            side(poseStack, buffers, true, tilt, height, page, true);
            side(poseStack, buffers, false, -tilt, height, page, false);
            return;
        }
        float over = flip * flip * (3f - 2f * flip);
        boolean forward = flipWay > 0;
        side(poseStack, buffers, true, tilt, height, forward ? page - 1 : page, true);
        side(poseStack, buffers, false, -tilt, height, page, false);
        float right = -tilt;
        float left = tilt - (float) Math.PI;
        float turn = forward ? Mth.lerp(over, right, left) : Mth.lerp(over, left, right);
        float lifted = height + SHEET_LIFT;
        if (turn > -(float) (Math.PI / 2))
            side(poseStack, buffers, false, turn, lifted, page, false);
        else side(poseStack, buffers, true, turn + (float) Math.PI, lifted,
            forward ? page : page + 1, false);
    }

    /**
     * The sheet matrix maps page units to the node: x runs -UNIT along node x, y runs -UNIT along
     * z from the top edge at z 2.88, and lift runs +UNIT along y. A left page starts at x 4.32 and
     * meets the fold at 0; a right page starts at the fold.
     */
    private void side(com.mojang.blaze3d.vertex.PoseStack poseStack,
                      net.minecraft.client.renderer.MultiBufferSource buffers,
                      boolean left, float turn, float height, int listPage, boolean resting) {
        poseStack.pushPose();
        poseStack.translate(0, height, 0);
        poseStack.mulPose(new Quaternionf().rotationZ(turn));
        Matrix4f sheet = new Matrix4f(-UNIT, 0, 0, 0,
            0, 0, -UNIT, 0, 0, UNIT, 0, 0,
            left ? PAGE_WIDTH : 0f, 0, PAGE_HEIGHT / 2, 1);
        poseStack.last().pose().mul(sheet);

        Sheet canvas = new Sheet(poseStack, buffers);
        canvas.paper(left);
        // Two shading strips on the fold side of each page.
        canvas.rect(left ? UNITS_WIDE - FOLD_WIDTH : 0, 0, FOLD_WIDTH, UNITS_HIGH, 0.1f, FOLD);
        canvas.rect(left ? UNITS_WIDE - 2 : 0, 0, 2, UNITS_HIGH, 0.15f, FOLD);
        if (left) {
            // Tabs are drawn only on the resting left page, so a turning sheet does not carry
            // them.
            if (resting) drawTabs(canvas);
            drawList(canvas, listPage);
        } else {
            canvas.ribbon(onRibbon());
            // With no dish to show, drawn and bar are cleared so tooltips and scroll hit tests
            // cannot use an old layout.
            Entry shown = hovered != null ? hovered : picked;
            if (shown != null) drawDish(canvas, shown);
            else {
                drawn.clear();
                bar = null;
            }
        }
        poseStack.popPose();
    }

    private void drawTabs(Sheet canvas) {
        for (int i = 0; i < tabs.size(); i++) {
            Tab shown = tabs.get(i);
            canvas.tab(tabsX() + i * tabPitch(), Objects.equals(shown.kind(), tab), shown == hoveredTab, shown.icon());
        }
    }

    /**
     * Ready dishes get a lit well; the others are faded. Picked and hovered dishes get a frame,
     * and with more than one page a centred page number sits between arrows that appear only where
     * a turn is possible.
     */
    private void drawList(Sheet canvas, int listPage) {
        int first = listPage * PER_PAGE;
        for (int i = first; i < Math.min(entries.size(), first + PER_PAGE); i++) {
            Entry entry = entries.get(i);
            int x = GRID_X + (i - first) % COLUMNS * PITCH;
            int y = GRID_Y + (i - first) / COLUMNS * PITCH;
            canvas.rect(x, y, WELL_SIZE, WELL_SIZE, 0.3f, entry.isReady() ? WELL_READY : WELL);
            canvas.item(entry.dish(), x + 0.5f, y + 0.5f, WELL_SIZE - 1, !entry.isReady());
            if (entry == picked || entry == hovered) canvas.frame(x, y, WELL_SIZE);
        }
        if (pages() > 1) {
            Font font = Minecraft.getInstance().font;
            String number = String.valueOf(listPage + 1);
            canvas.text(number, GRID_X + (ARROW_WIDTH * 2 + 7 - font.width(number)) / 2f,
                ARROW_Y + (ARROW_HEIGHT - font.lineHeight) / 2f + 1);
            if (listPage > 0) canvas.arrow(GRID_X, ARROW_Y, false);
            if (listPage < pages() - 1) canvas.arrow(GRID_X + ARROW_WIDTH + 7, ARROW_Y, true);
        }
    }

    /**
     * Lays out from the top: a 20-unit dish at y 3, up to two name lines, optional stars, a rule,
     * scrollable ingredient rows and the foot row. Each item is also recorded in drawn for
     * tooltips.
     */
    private void drawDish(Sheet canvas, Entry entry) {
        Font font = Minecraft.getInstance().font;
        float middle = RIGHT_MIDDLE;
        drawn.clear();
        canvas.item(entry.dish(), middle - DISH_SIZE / 2, 3, DISH_SIZE);
        drawn.add(new Drawn(middle - DISH_SIZE / 2, 3, DISH_SIZE, entry.dish()));
        float line = 3 + DISH_SIZE + 2;
        // Wrapped once per entry to 2 * (72 - 38.5) - 6 = 61 units.
        if (nameFor != entry) {
            nameFor = entry;
            nameLines = font.split(entry.dish().getHoverName(),
                Math.round(2f * (UNITS_WIDE - middle) - 6));
        }
        List<FormattedCharSequence> name = nameLines;
        for (FormattedCharSequence text : name.subList(0, Math.min(2, name.size()))) {
            canvas.text(text, middle - font.width(text) / 2f, line);
            line += font.lineHeight;
        }
        if (entry.page().stars()) {
            drawStars(canvas, entry, middle, line);
            line += font.lineHeight;
        }
        float rowWide = COLUMNS * PITCH - 1;
        canvas.rect(middle - rowWide / 2f, line + 0.5f, rowWide, 0.6f, 0.3f, RULE);
        int count = entry.ingredients().size();
        // Whole seconds, used to cycle through an ingredient's accepted items.
        long second = Util.getMillis() / 1000;
        float top = line + 3;

        // The foot row is centred at y 87.5, so its items start at 81.5.
        float footMiddle = 87.5f;
        float bottom = footMiddle - FOOT_SIZE / 2;
        int rows = (count + COLUMNS - 1) / COLUMNS;
        // Rows fitting above the foot; the last row needs only its 17-unit well, hence + PITCH -
        // WELL_SIZE. With top 50, (81.5 - 50 + 1) / 18 = 1.8 gives 1.
        int overFoot = Math.max(0, Mth.floor((bottom - top + PITCH - WELL_SIZE) / (float) PITCH));
        // The foot stays when every row fits or at least two do; otherwise it is dropped and rows
        // reach PAGE_FOOT, so top 50 gives floor((93 - 50 + 1) / 18) = 2, never fewer than 1.
        boolean withFoot = rows <= overFoot || overFoot >= 2;
        int shown = withFoot ? Math.min(rows, overFoot)
            : Math.max(1, Math.min(rows, Mth.floor(
            (PAGE_FOOT - top + PITCH - WELL_SIZE) / (float) PITCH)));
        // When the shown dish changes away from the picked one, the picked one's scroll is saved;
        // returning to it restores that row, and other dishes start at row 0.
        if (!Objects.equals(rowsFor, entry.page().key())) {
            if (picked != null && Objects.equals(rowsFor, picked.page().key())) {
                pickedRowFor = rowsFor;
                pickedRow = firstRow;
            }
            rowsFor = entry.page().key();
            firstRow = Objects.equals(pickedRowFor, rowsFor) ? pickedRow : 0;
        }
        // With no ingredients, rows and shown are both 0, so this pins firstRow to 0.
        firstRow = Mth.clamp(firstRow, 0, rows - shown);
        if (shown < rows) {
            // The grip is proportional to the visible share: 6 rows with 4 shown give high 71, a
            // grip of 47.33, and at firstRow 1 a gripTop of top + 23.67 / 2.
            float high = shown * PITCH - 1;
            float gripHigh = Math.max(BAR_LEAST, high * shown / rows);
            float gripTop = top + (high - gripHigh) * firstRow / (rows - shown);
            bar = new Bar(rows, shown, firstRow, top, high, gripTop, gripHigh);
            canvas.rect(BAR_X, top, BAR_WIDE, high, 0.3f, BAR_TRACK);
            boolean lit = gripHeld >= 0 || (cursorX >= UNITS_WIDE && bar.onGrip(cursorX - UNITS_WIDE, cursorY));
            canvas.rect(BAR_X, gripTop, BAR_WIDE, gripHigh, WELL_LIFT + 0.05f, lit ? WELL_PICKED : BAR_GRIP);
        } else bar = null;
        // Only visible rows are drawn; a partial last row is centred, so with 7 ingredients the
        // single item in the third row sits at middle - 8.5.
        for (int i = firstRow * COLUMNS; i < Math.min(count, (firstRow + shown) * COLUMNS); i++) {
            int inRow = Math.min(COLUMNS, count - (i / COLUMNS) * COLUMNS);
            float x = middle - (inRow * PITCH - 1) / 2f + (i % COLUMNS) * PITCH;
            float y = top + (i / COLUMNS - firstRow) * PITCH;
            ItemStack[] choices = entry.ingredients().get(i).getItems();
            // An ingredient with no accepted items leaves its cell empty.
            if (choices.length > 0) {
                canvas.rect(x, y, WELL_SIZE, WELL_SIZE, 0.3f,
                    entry.found()[i] ? WELL_READY : WELL);
                ItemStack choice = choices[(int) (second % choices.length)];
                canvas.item(choice, x + 0.5f, y + 0.5f, WELL_SIZE - 1, !entry.found()[i]);
                drawn.add(new Drawn(x, y, WELL_SIZE, choice));
            }
        }
        // Foot items run left to right, with the note after the last one; the whole group is
        // centred on the page middle.
        if (withFoot) {
            List<ItemStack> foot = entry.page().foot();
            net.minecraft.util.FormattedCharSequence note = entry.page().note() == null ? null
                : entry.page().note().getVisualOrderText();
            float noteWide = note == null ? 0 : font.width(note) + 1;
            float wide = foot.isEmpty() ? noteWide
                : (foot.size() - 1) * FOOT_PITCH + FOOT_SIZE + noteWide;
            float x = middle - wide / 2;
            for (ItemStack small : foot) {
                canvas.item(small, x, bottom, FOOT_SIZE);
                drawn.add(new Drawn(x, bottom, FOOT_SIZE, small));
                x += FOOT_PITCH;
            }
            if (note != null) {
                float noteX = foot.isEmpty() ? x
                    : x - FOOT_PITCH + FOOT_SIZE + 1;
                canvas.text(note, noteX, footMiddle - font.lineHeight / 2f + 1);
            }
        }
    }

    /**
     * Stars below the open count are full and those above it are dim. The next star fills from the
     * bottom by PotLogic.nextStar times 5 rows, so 0.4 rounds to 2 lit rows. Each star is a 5 by 5
     * pattern from PotBehavior.STAR where '#' marks a pixel.
     */
    private void drawStars(Sheet canvas, Entry entry, float middle, float line) {
        Font font = Minecraft.getInstance().font;
        int open = PotLogic.openStars(entry.made());
        net.minecraft.util.FormattedCharSequence bonus = net.minecraft.network.chat.Component.translatable(
            "handson_delight.book.bonus", PotLogic.bonusPercent(open)).getVisualOrderText();
        int size = 5;
        float starsWide = 3 * size + 2;
        float left = middle - (starsWide + 3 + font.width(bonus)) / 2f;
        for (int star = 0; star < 3; star++) {
            float x = left + star * (size + 1);
            int earning = star == open ? Math.round(PotLogic.nextStar(entry.made()) * size) : 0;
            for (int row = 0; row < size; row++) {
                int color = star < open ? STAR_OPEN
                    : row >= size - earning ? STAR_EARNING : STAR_SHUT;
                for (int column = 0; column < size; column++) {
                    if (PotBehavior.STAR[row].charAt(column) == '#') {
                        canvas.rect(x + column, line + 1 + row, 1, 1, 0.3f, color);
                    }
                }
            }
        }
        canvas.text(bonus, left + starsWide + 3, line);
    }

    /**
     * Smoothstep of open: 0.5 stays 0.5 and 0.25 becomes 0.15625.
     */
    private float eased() {
        return open * open * (3f - 2f * open);
    }

    /**
     * Same tilt and fold height that paint passes to spread, used by follow to find the pointer on
     * the sloped pages.
     */
    private float pageTilt() {
        return (float) (Math.PI / 2) - 1.4625f * eased();
    }

    private float foldHeight() {
        return (Mth.sin(1.4625f * eased()) + PAGE_GAP) * 0.72f;
    }

    /**
     * Draws in page units through the matrix side set up. Quads use text render types keyed by
     * texture, and all of them take the shade light.
     */
    private final class Sheet {
        private final com.mojang.blaze3d.vertex.PoseStack poseStack;
        private final net.minecraft.client.renderer.MultiBufferSource buffers;
        private final net.minecraft.client.renderer.texture.TextureAtlasSprite white;

        Sheet(com.mojang.blaze3d.vertex.PoseStack poseStack,
              net.minecraft.client.renderer.MultiBufferSource buffers) {
            this.poseStack = poseStack;
            this.buffers = buffers;
            this.white = Minecraft.getInstance()
                .getTextureAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)
                .apply(WHITE);
        }

        /**
         * The left page swaps its U range, so it shows the paper mirrored.
         */
        void paper(boolean mirrored) {
            VertexConsumer consumer = buffers.getBuffer(net.minecraft.client.renderer.RenderType.text(PAPER));
            quad(consumer, 0, 0, UNITS_WIDE, UNITS_HIGH, 0, 0xFFFFFFFF,
                mirrored ? PAPER_U1 : 0, mirrored ? 0 : PAPER_U1, 0, PAPER_V1);
        }

        void rect(float x, float y, float width, float height, float lift, int argb) {
            VertexConsumer consumer = buffers.getBuffer(net.minecraft.client.renderer.RenderType.text(
                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS));
            quad(consumer, x, y, x + width, y + height, lift, argb,
                white.getU0(), white.getU1(), white.getV0(), white.getV1());
        }

        /**
         * The chosen tab is 14 units tall, white, drawn slightly lifted and one unit into the
         * page; the others are 11 tall and tinted, lighter when hovered. The icon is faded unless
         * the tab is chosen or hovered.
         */
        void tab(float x, boolean chosen, boolean lit, ItemStack icon) {
            float high = chosen ? TAB_HIGH : TAB_ICON;
            int paper = chosen ? 0xFFFFFFFF : lit ? 0xFFEDE4D0 : 0xFFD6C9AC;
            float bottom = chosen ? 1 : 0;
            float u0 = TAB_PAPER_U / PAPER_SIZE, v0 = TAB_PAPER_V / PAPER_SIZE;
            float u1 = (TAB_PAPER_U + TAB_WIDE) / PAPER_SIZE;
            float v1 = (TAB_PAPER_V + bottom + high) / PAPER_SIZE;
            quad(buffers.getBuffer(net.minecraft.client.renderer.RenderType.text(PAPER)),
                x, -high, x + TAB_WIDE, bottom, chosen ? 0.05f : 0, paper, u0, u1, v0, v1);
            rect(x + 1, -high, TAB_WIDE - 2, 1, 0.1f, TAB_EDGE);
            rect(x, -high + 1, 1, high - 1, 0.1f, TAB_EDGE);
            rect(x + TAB_WIDE - 1, -high + 1, 1, high - 1, 0.1f, TAB_EDGE);
            item(icon, x + TAB_MARGIN + 0.5f, -high + TAB_MARGIN, TAB_ICON, !chosen && !lit);
        }

        void ribbon(boolean lit) {
            float u = (lit ? RIBBON_LIT_U : RIBBON_U) / PAPER_SIZE;
            float width = RIBBON_WIDTH / PAPER_SIZE;
            float high = RIBBON_HEIGHT / PAPER_SIZE;
            quad(buffers.getBuffer(net.minecraft.client.renderer.RenderType.text(PAPER)),
                RIBBON_X, 0, RIBBON_X + RIBBON_WIDTH, RIBBON_HEIGHT, COVER_LIFT,
                0xFFFFFFFF, u, u + width, 0, high);
        }

        void frame(float x, float y, float size) {
            rect(x, y, size, 1, COVER_LIFT, WELL_PICKED);
            rect(x, y + size - 1, size, 1, COVER_LIFT, WELL_PICKED);
            rect(x, y, 1, size, COVER_LIFT, WELL_PICKED);
            rect(x + size - 1, y, 1, size, COVER_LIFT, WELL_PICKED);
        }

        void arrow(float x, float y, boolean forward) {
            boolean over = cursorX >= x && cursorX < x + ARROW_WIDTH
                && cursorY >= y && cursorY < y + ARROW_HEIGHT;
            ResourceLocation sprite = forward ? over ? PAGE_FORWARD_LIT : PAGE_FORWARD
                : over ? PAGE_BACKWARD_LIT : PAGE_BACKWARD;
            quad(buffers.getBuffer(net.minecraft.client.renderer.RenderType.text(sprite)),
                x, y, x + ARROW_WIDTH, y + ARROW_HEIGHT, 0.3f, 0xFFFFFFFF, 0, 1, 0, 1);
        }

        /**
         * Splits the packed ARGB into channels and emits four vertices around the rectangle at the
         * given lift.
         */
        private void quad(VertexConsumer consumer, float x0, float y0, float x1, float y1,
                          float lift, int argb, float u0, float u1, float v0, float v1) {
            Matrix4f matrix = poseStack.last().pose();
            int a = argb >>> 24;
            int r = (argb >> 16) & 0xFF;
            int g = (argb >> 8) & 0xFF;
            int b = argb & 0xFF;
            consumer.addVertex(matrix, x0, y0, lift).setColor(r, g, b, a).setUv(u0, v0).setLight(shade);
            consumer.addVertex(matrix, x0, y1, lift).setColor(r, g, b, a).setUv(u0, v1).setLight(shade);
            consumer.addVertex(matrix, x1, y1, lift).setColor(r, g, b, a).setUv(u1, v1).setLight(shade);
            consumer.addVertex(matrix, x1, y0, lift).setColor(r, g, b, a).setUv(u1, v0).setLight(shade);
        }

        void item(ItemStack stack, float x, float y, float size) {
            item(stack, x, y, size, false);
        }

        /**
         * Centres the item in its box and flips y, since page y runs downward. The normal matrix
         * is saved before scaling and put back after, so the scale leaves lighting normals
         * unchanged; 3D models get a shallow depth and flat ones a deep one.
         */
        void item(ItemStack stack, float x, float y, float size, boolean faded) {
            poseStack.pushPose();
            poseStack.translate(x + size / 2, y + size / 2, ITEM_LIFT);

            ItemRenderer renderer = Minecraft.getInstance().getItemRenderer();
            net.minecraft.client.resources.model.BakedModel model = renderer.getModel(stack,
                station.level(), null, 0);
            Matrix3f facing = new Matrix3f(poseStack.last().normal());
            poseStack.scale(size, -size, model.isGui3d() ? BLOCK_DEPTH : ITEM_DEPTH);
            poseStack.last().normal().set(facing);
            BakedModel shown = ClientPlatform.INSTANCE.guiModel(model, poseStack);
            net.minecraft.client.renderer.MultiBufferSource lit =
                IconLight.of(buffers, facing, model.usesBlockLight());
            renderer.render(stack, net.minecraft.world.item.ItemDisplayContext.NONE, false,
                poseStack, faded ? DiegesisClient.tinted(lit, FADED) : lit, shade,
                OverlayTexture.NO_OVERLAY, shown);
            poseStack.popPose();
        }

        void text(String text, float x, float y) {
            text(net.minecraft.network.chat.Component.literal(text).getVisualOrderText(), x, y);
        }

        /**
         * Lifted to ITEM_LIFT and drawn in INK without a shadow, using the page light.
         */
        void text(FormattedCharSequence text, float x, float y) {
            Matrix4f matrix = new Matrix4f(poseStack.last().pose()).translate(0, 0, ITEM_LIFT);
            Minecraft.getInstance().font.drawInBatch(text, x, y, INK,
                false, matrix, buffers, Font.DisplayMode.NORMAL, 0, shade);
        }
    }
}
