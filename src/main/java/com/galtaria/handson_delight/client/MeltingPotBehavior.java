/*
 * Drives the melting pot's client scene from the station state: the tank named "melt", the fluid
 * id in the state data, the input slot, the "progress" control and the "heated" and "left" data.
 * Each frame, frame calls liquid, pieces, blot, effects and badge in turn. liquid runs first
 * because it eases the level and colour that the later steps read. onStateChanged compares the
 * input count and tank amount with the previous call to start a piece's flight or mark a finished
 * batch. Clicks, shift-clicks and item clicks become "put" or "draw" actions sent to the station.
 * onSceneReady clears the cached "last drawn" values so the first frame rebuilds every shape, tint
 * and visual.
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
import com.galtaria.handson_delight.station.KitchenMeltingPot;
import com.galtaria.handson_delight.station.MeltingPotStation;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.joml.Vector3f;

/**
 * Client-side scene behaviour for the melting pot: the liquid and its colour, the pieces
 * waiting to melt, the skin a melting batch spreads over the surface, the dipper that draws
 * bottles and buckets, and the progress badge.
 */
public final class MeltingPotBehavior implements StationBehavior {

    /**
     * Node names that onSceneReady sets to draw on top and that frame scales by the appear and
     * swell factors.
     */
    private static final String[] BADGE_PARTS = {"badge", "dial_track", "dial", "flame", "preview"};
    private static final String[] POT_PARTS = {"body", "tray"};
    private static final ResourceLocation BADGE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");
    /** Anchor at the centre of an item visual. */
    private static final Vector3f ICON_MIDDLE = new Vector3f(8, 8, 8);

    private static final float ITEM_PIXELS = 8;
    /** Height of the pot floor, and the depth the liquid fills above it. */
    private static final float FLOOR = 9;
    /**
     * With FLOOR 9, a level of 0.5 puts the surface at 9 + 3.6 × 0.5 = 10.8, and a full level of 1
     * puts it at 12.6.
     */
    private static final float DEPTH = 3.6f;
    /**
     * The x and z where a flying piece lands.
     */
    private static final float MIDDLE = 8;
    private static final float PIECE = 3.4f;
    /**
     * Distance from the centre at which the second and third pieces circle the melting one.
     */
    private static final float WAITING_RADIUS = 2.4f;

    /**
     * Radians per second added to turned while heated. The melting piece spins at half this rate,
     * converted to degrees.
     */
    private static final float SWIRL = 0.45f;
    /**
     * A new piece flies for this many seconds. It rises up to ARRIVE_ARC above its straight path,
     * with the peak at the halfway point.
     */
    private static final float ARRIVE_TIME = 0.4f;
    private static final float ARRIVE_ARC = 3f;
    private static final float DIP_SIZE = PIECE;

    /**
     * Steam puffs per second, counted through the steam accumulator.
     */
    private static final float STEAM_RATE = 3;
    private static final int STEAM_COLOR = 0x5CFFFFFF;

    private static final float BUBBLE_RATE = 0.8f;
    private static final int BUBBLE_COLOR = 0x90FFFFFF;

    /**
     * Colours are packed ARGB ints with alpha in the top byte.
     */
    private static final int PLATE_COLOR = 0x8C1E140C;
    private static final int DIAL_COLOR = 0xFFFFCB6B;
    private static final int WAITING_COLOR = 0xFFA8A49C;
    private static final int TRACK_COLOR = 0x50FFF2DC;
    private static final int FLAME_LIT = 0xFFFF8A3C;
    private static final int FLAME_OUT = 0xFF8C8C8C;

    /**
     * Badge pixel coordinates for the progress bar. A progress of 0.5 lights round(0.5 × 14) = 7
     * of its pixels.
     */
    private static final int BAR_LEFT = -7;
    private static final int BAR_TOP = 10;
    private static final int BAR_LENGTH = 14;
    private static final int TEXT_TOP = 13;

    /**
     * Pixel glyphs with one string per row, where '#' is a lit pixel. COLON is one pixel wide and
     * TIMES and FLAME are three wide.
     */
    private static final String[] COLON = {".", "#", ".", "#", "."};
    private static final String[] TIMES = {"...", "#.#", ".#.", "#.#", "..."};
    private static final String[] FLAME = {".#.", "###", "###"};

    /** How much the badge swells after a batch melts, and for how long. */
    private static final float DONE_SWELL = 0.25f;
    /**
     * The swell lasts this many seconds after doneAt.
     */
    private static final float DONE_TIME = 0.5f;
    /**
     * Blot radius at the start and at the end of a melt.
     */
    private static final float BLOT_FROM = 1.0f;
    private static final float BLOT_TO = 3.7f;
    /**
     * Side of the square cells the blot is built from.
     */
    private static final float BLOT_CELL = 0.5f;
    /**
     * Seconds a finished batch's blot takes to fade out.
     */
    private static final float BLOT_FADE = 0.9f;
    /**
     * Raises the blot this far above the liquid surface so it sits just above it.
     */
    private static final float BLOT_LIFT = 0.04f;
    private static final ResourceLocation BLOT_TEXTURE = HandsOnDelight.id("block/white");

    private final RecipeBook book = new RecipeBook(new MeltingPotBook());
    private final UsableCache usable = new UsableCache(); // which items the pot can use, cached for the inventory filter

    /**
     * Seconds summed from each frame's dt. It is the clock for the swell, the blot fade, the
     * bobbing and the flame blink.
     */
    private float time;
    /** The shown fill level, easing toward the tank's. */
    private float level;
    /**
     * The colour last sent to the melt node. Resetting it to 0 forces the colour to be sent again.
     */
    private int shownColor;
    /**
     * colorOf is the fluid whose colour was last computed, and colorOfFluid is that colour.
     */
    private Fluid colorOf;
    private int colorOfFluid;
    /**
     * The swirl angle in radians, summed while heated. It drives the circling pieces and the spin
     * of the melting piece.
     */
    private float turned;
    /**
     * The item and count the piece nodes were last set up for. A count of -1 forces a rebuild.
     */
    private Item drawnPiece;
    private int drawnCount = -1;
    /**
     * The input count and tank amount seen at the previous state change or scene setup.
     */
    private int lastCount;
    private int lastAmount;
    /** Set once melting progress has been seen since the last finished batch. */
    private boolean sawMelting;

    /**
     * NaN means no piece is in flight. Otherwise it holds the seconds since the flight began.
     */
    private float arriving = Float.NaN;
    private Vector3f arriveFrom = new Vector3f();

    /**
     * The dipper motion now playing, or null. Only one dip plays at a time.
     */
    private KitchenMotions.Dip dip;
    /**
     * steam and bubbles are fractional accumulators. One particle spawns each time a value passes
     * 1.
     */
    private float steam;
    private float bubbles;

    /**
     * Starts far enough in the past that neither the swell nor the blot fade is active at first.
     */
    private float doneAt = -10;
    /**
     * The "bar/text" key of the dial last built. The empty string forces the first build.
     */
    private String drawnDial = "";
    /**
     * The item the preview node shows, so its visual is replaced only when the item changes.
     */
    private Item shownIcon;

    /**
     * The radius the blot shape was last built for. {@link #blotLeft} is the radius a
     * finished batch's blot keeps while it fades out.
     */
    private float blotDrawn = -1;
    /**
     * The blot colour and the fluid it was computed for. blotOf stays set after the input empties,
     * so a fading blot keeps its colour.
     */
    private int blotColor;
    private Fluid blotOf;
    private float blotLeft;

    /**
     * The view is not kept. Every method receives it again as a parameter.
     */
    public MeltingPotBehavior(StationView view) {
    }

    /**
     * Can give null, and every caller checks for it.
     */
    private static KitchenMeltingPot pot(StationView view) {
        return KitchenMeltingPot.of(view.level().getBlockEntity(view.pos()));
    }

    /**
     * An empty or unparsable "fluid" entry reads as Fluids.EMPTY.
     */
    private static Fluid fluid(StationView view) {
        String id = view.state().data().getString("fluid");
        ResourceLocation key = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        return key == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(key);
    }

    @Override
    public void onSceneReady(StationView view) {
        // Clearing these caches makes the next frame set the dial, pieces, colour, preview and
        // blot on the freshly built nodes.
        drawnDial = "";
        drawnPiece = null;
        drawnCount = -1;
        shownColor = 0;
        colorOf = null;
        shownIcon = null;
        blotDrawn = -1;
        blotOf = null;
        view.node("dial").ifPresent(dial -> dial.setTint(DIAL_COLOR));
        view.node("dial_track").ifPresent(track -> track.setTint(TRACK_COLOR));
        view.node("badge").ifPresent(plate -> {
            plate.setTint(PLATE_COLOR);
            MeshShape.Builder shape = MeshShape.builder();
            // The plate is a 20 × 35 pixel block starting at (-10, -16).
            PotBehavior.pixels(shape, -10, -16, 20, 35);
            // One-pixel strips above and below the plate round off its corners.
            PotBehavior.pixels(shape, -9, -17, 18, 1);
            PotBehavior.pixels(shape, -9, 19, 18, 1);
            plate.setShape(shape.build(), BADGE_TEXTURE, true);
        });
        view.node("flame").ifPresent(flame -> {
            MeshShape.Builder shape = MeshShape.builder();
            glyph(shape, FLAME, -1, -14);
            flame.setShape(shape.build(), BADGE_TEXTURE, true);
        });
        // The badge parts draw on top of the rest of the scene.
        for (String part : BADGE_PARTS) view.node(part).ifPresent(node -> node.setOnTop(true));
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        // Seeds the comparison values so the first onStateChanged does not read the current
        // contents as a change.
        lastCount = view.state().getItem(MeltingPotStation.INPUT_SLOT).getCount();
        lastAmount = view.state().getTank("melt").amount();
    }

    @Override
    public void onOpen(StationView view) {
        // The cache is emptied on each opening, before the filter that reads it is installed.
        usable.clear();
        // Only items the pot can use are offered from the inventory.
        view.setInventoryFilter(stack -> usable.test(stack, this::usable));
        book.opened(view);
        // Opened by using the block with a usable item in hand and nothing on the cursor:
        // use the held item right away.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && view.openedByUse() && player.inventoryMenu.getCarried().isEmpty()
                && usable(player.getMainHandItem()))
            use(view, player.getInventory().selected);
    }

    @Override
    public void onClose(StationView view) {
        book.shut(view);
    }

    @Override
    public void onStateChanged(StationView view, StationState.Changes changes) {
        StationState state = view.state();

        // The count is compared with lastCount: a higher count starts a piece's flight, and a
        // lower one can mark a finished batch.
        int count = state.getItem(MeltingPotStation.INPUT_SLOT).getCount();
        // The arriving piece only plays for the player working the pot.
        if (count > lastCount && view.isFocused())
            FromPlayer.point(view, 26, 0, 1).ifPresent(from -> {
                arriveFrom = from;
                arriving = 0;
            });

        // sawMelting stays set until melted clears it, even if progress drops back to 0 in
        // between.
        if (state.getControl("progress") > 0) sawMelting = true;

        // A piece leaving the input while the tank grows, after melting was seen, is a
        // finished batch.
        int amount = state.getTank("melt").amount();
        // Example: the count goes from 3 to 2 and the tank from 40 to 55 after progress was seen,
        // so one batch finished. All three conditions are needed, so a piece taken out without
        // melting does not count.
        if (count < lastCount && sawMelting && amount > lastAmount) melted(view);
        lastCount = count;
        lastAmount = amount;
    }

    /**
     * Sets doneAt, which starts both the badge swell and the blot fade, and hands the current blot
     * radius over to the fade.
     */
    private void melted(StationView view) {
        sawMelting = false;
        doneAt = time;
        // A blot still fading keeps its size into the next one.
        blotLeft = Math.max(blotLeft, Math.max(blotDrawn, 0));
        view.node("melt").ifPresent(melt -> melt.ripple(8, 8, 0.5f));
        view.playSound(SoundEvents.HONEY_BLOCK_SLIDE, "melt", 0.3f, 1.3f);
    }

    /**
     * Bottles and buckets are always usable. Other items are usable only when a melting recipe
     * matches them in the client level, and without a level they are not.
     */
    private boolean usable(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.is(Items.GLASS_BOTTLE) || stack.is(Items.BUCKET)) return true;
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null
                && KitchenMeltingPot.melting(KitchenMeltingPot.recipes(minecraft.level), stack).isPresent();
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        if (!usable(stack)) return false;
        use(view, slot);
        return true;
    }

    /**
     * Routes an item to where it is used: a bottle or bucket draws from the pot, anything
     * else is put in. A negative slot means the carried stack.
     */
    private void use(StationView view, int slot) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // Slot -1 comes from item clicks, where the stack is the one on the cursor.
        ItemStack stack = slot < 0 ? player.inventoryMenu.getCarried() : player.getInventory().getItem(slot);
        if (!(stack.is(Items.GLASS_BOTTLE) || stack.is(Items.BUCKET))) {
            // Anything other than a bottle or bucket is sent as "put" with its source slot, for
            // the station to move into the input.
            CompoundTag how = new CompoundTag();
            how.putInt("from", slot);
            view.sendAction("put", how);
            return;
        }
        draw(view, slot, stack, false);
    }

    /**
     * Draws from the pot into the given empty bottle or bucket, showing the dipper; when the
     * pot holds too little to fill it, plays a refusal note instead.
     */
    private void draw(StationView view, int slot, ItemStack empty, boolean all) {
        // The tank amount is scaled by 6000/100, so a reading of 50 gives 3000. That is enough for
        // 12 bottles at 250 each or 3 buckets at 1000 each.
        KitchenMeltingPot pot = pot(view);
        Fluid fluid = fluid(view);
        int amount = view.state().getTank("melt").amount() * 6000 / 100;
        boolean bucket = empty.is(Items.BUCKET);
        ItemStack full = pot == null ? ItemStack.EMPTY
                : bucket ? new ItemStack(fluid.getBucket()) : pot.handson$containerOf(fluid);
        int unit = bucket ? 1000 : 250;
        // Refuses when the pot is empty, when there is no block entity or filled container, or
        // when there is less than one unit. It also refuses a bottle when the fluid's bottle
        // container is its bucket.
        if (fluid == Fluids.EMPTY || full.isEmpty() || full.is(Items.AIR) || amount < unit
                || (!bucket && full.is(fluid.getBucket()))) {
            view.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), "badge", 0.3f, 0.7f);
            return;
        }

        Optional<NodeView> node = view.node("dipper");
        // The dipper starts only when none is playing, but the draw action is still sent every
        // time.
        if (dip == null && node.isPresent()) {
            // The dipper starts 3 above the current surface. If no player point is found, it
            // leaves toward a fixed point.
            Vector3f over = new Vector3f(6.5f, surface() + 3, 7);
            Vector3f away = FromPlayer.point(view, 26, 0, 1).orElse(new Vector3f(8, 26, -6));
            KitchenMotions.showItem(node.get(), empty.getItem(), DIP_SIZE, -1);
            // Place the dipper over the liquid before the dip starts from there.
            node.get().moveTo(over.x, over.y, over.z, 0);
            node.get().rotateTo(0, 0, 0, 0);
            // The surface is passed as a method reference, so the dip follows the level as it
            // eases during the motion.
            dip = new KitchenMotions.Dip(node.get(), full.getItem(), over, new Vector3f(), away,
                    this::surface, view.node("melt").orElse(null), 0.425f,
                    DIP_SIZE, 0xFF000000 | shownColor, () -> view.playSound(SoundEvents.BOTTLE_FILL, "melt", 0.45f, 0.9f));
        }
        CompoundTag how = new CompoundTag();
        how.putInt("from", slot);
        // "all" is true only for shift-clicks from onItemClick.
        how.putBoolean("all", all);
        view.sendAction("draw", how);
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        // Clicks on the open book go to the book. A left click on the mouth draws.
        if (event instanceof SceneEvent.Click click && click.node().equals("book_open"))
            book.click(view, click.button());
        else if (event instanceof SceneEvent.Click click && click.button() == 0 && "mouth".equals(click.node())) {
            // Bottles are searched for first, and buckets only when no bottle is found.
            int slot = slotOf(Items.GLASS_BOTTLE);
            if (slot < 0) slot = slotOf(Items.BUCKET);
            // A plain click on the mouth draws with the first bottle, or else bucket, in the
            // inventory.
            LocalPlayer player = Minecraft.getInstance().player;
            if (slot >= 0 && player != null) draw(view, slot, player.getInventory().getItem(slot), false);
        }
    }

    /** The first main inventory slot holding the item, or -1 when there is none. */
    private static int slotOf(net.minecraft.world.item.Item item) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return -1;
        for (int slot = 0; slot < 36; slot++)
            if (player.getInventory().getItem(slot).is(item)) return slot;
        return -1;
    }

    @Override
    public boolean onKey(StationView view, int keyCode, int scanCode, int modifiers) {
        // The book handles all key and character input, and its answers decide whether the event
        // is consumed.
        return book.key(view, keyCode, modifiers);
    }

    @Override
    public boolean onChar(StationView view, char character, int modifiers) {
        return book.typed(view, character);
    }

    @Override
    public boolean onScroll(StationView view, String node, double amount) {
        // Scrolling is handled only over the open book.
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        // Checks run in order: the book first, then a carried bottle or bucket over the mouth or
        // input draws, then any other usable carried item is put in. Anything else is not
        // consumed.
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        if (("mouth".equals(node) || "input".equals(node))
                && (stack.is(Items.GLASS_BOTTLE) || stack.is(Items.BUCKET))) {
            draw(view, -1, stack, shift);
            return true;
        }
        if (usable(stack)) {
            use(view, -1);
            return true;
        }
        return false;
    }

    /** Height of the liquid surface, read fresh each frame as the level eases. */
    private float surface() {
        // Uses the eased level, so the surface moves smoothly while the tank value jumps.
        return FLOOR + DEPTH * level;
    }

    @Override
    public void frame(StationView view, float dt) {
        // All timed effects read this summed clock, so they stop advancing when frames stop.
        time += dt;
        boolean inUse = view.isInUse();
        boolean whole = view.isBlockHidden();

        // The tray shows only when the block's support property is set to something.
        BlockState block = view.level().getBlockState(view.pos());
        // Checks the property's name and value name, so a block without a "support" property never
        // shows the tray.
        boolean onTray = block.getProperties().stream()
                .anyMatch(property -> property.getName().equals("support")
                        && !"none".equals(nameOf(block.getValue(property))));
        // The pot body and tray show only when the real block is hidden.
        view.node("body").ifPresent(node -> node.setVisible(whole));
        view.node("tray").ifPresent(node -> node.setVisible(whole && onTray));

        StationState state = view.state();
        boolean heated = state.data().getBoolean("heated");
        float progress = state.getControl("progress");

        // liquid runs first because it updates level, shownColor and turned, which pieces, blot,
        // effects and the dip read in the same frame.
        liquid(view, dt, heated);
        pieces(view, dt, progress);
        blot(view, progress);
        effects(view, dt, heated);

        // The dip reports false when it has finished, and then it is dropped so a new draw can
        // start one.
        if (dip != null && !dip.frame(view, dt)) dip = null;
        view.node("mouth").ifPresent(node -> node.setEnabled(inUse));
        // The input is disabled while a piece is arriving or a bottle or bucket is carried.
        LocalPlayer player = Minecraft.getInstance().player;
        ItemStack carried = player == null ? ItemStack.EMPTY : player.inventoryMenu.getCarried();
        boolean drawing = carried.is(Items.GLASS_BOTTLE) || carried.is(Items.BUCKET);
        // Blocking input during a flight stops another put from beginning before the shown piece
        // lands.
        view.node("input").ifPresent(node -> node.setEnabled(inUse && Float.isNaN(arriving) && !drawing));

        book.frame(view, dt);

        // The badge shows only above a small appear value, and its parts scale with appear.
        float appear = RecipeBook.appear(view);
        badge(view, inUse && RecipeBook.isWorkedAt(view) && appear > 0.08f, heated, progress);

        // A short swell of the badge after a batch melts, on top of its appear scale.
        float since = time - doneAt;
        // Example: 0.25 s after a batch melts, the swell is 1 + 0.25 × sin(π/2) = 1.25. It returns
        // to 1 at 0.5 s.
        float swell = since >= 0 && since < DONE_TIME
                ? 1 + DONE_SWELL * Mth.sin(Mth.PI * since / DONE_TIME) : 1;
        for (String part : BADGE_PARTS)
            view.node(part).ifPresent(node -> node.scaleTo(appear * swell, 0));
    }

    private void liquid(StationView view, float dt, boolean heated) {
        Optional<NodeView> melt = view.node("melt");
        if (melt.isEmpty()) return;

        // A tank reading of 100 gives a wanted level of 1.
        float wanted = view.state().getTank("melt").amount() / 100f;
        // Closes min(1, 3·dt) of the gap each frame. At dt = 0.0167 that is about 5%, and a long
        // frame of a third of a second or more snaps to the target.
        level = Mth.lerp(Math.min(1, dt * 3), level, wanted);

        // The fluid's colour is worked out again only when the fluid changes.
        Fluid fluid = fluid(view);
        // A colour of 0 counts as not yet computed, so the colour is worked out on the first pass.
        if (fluid != colorOf || colorOfFluid == 0) {
            colorOf = fluid;
            colorOfFluid = color(view, fluid);
        }
        int color = colorOfFluid;
        // The colour is sent to the node only when it changes.
        if (color != shownColor) {
            shownColor = color;
            melt.get().setLiquidColor(color);
        }
        // The liquid turns slowly while heated and stands still otherwise.
        float current = heated ? SWIRL : 0;
        turned += dt * current;
        melt.get().setCurrent(current);
        melt.get().setMottle(0.02f);
        // The liquid shows when the real block is hidden or the station is in use.
        melt.get().setVisible(view.isBlockHidden() || view.isInUse());
    }

    /**
     * The colour of a fluid: its declared tint, else the colour of its texture, else the
     * liquid colour of its container.
     */
    private static int color(StationView view, Fluid fluid) {
        // An empty pot gets a fixed colour.
        if (fluid == Fluids.EMPTY) return 0xFF6A3F22;
        int tint = ClientPlatform.INSTANCE.fluidColor(fluid);
        if (tint != 0) return 0xFF000000 | tint;
        ResourceLocation texture = ClientPlatform.INSTANCE.fluidTexture(fluid);
        int drawn = texture == null ? 0 : FoodColors.ofTexture(texture);
        if (drawn != 0) return 0xFF000000 | drawn;
        KitchenMeltingPot pot = pot(view);
        ItemStack bottle = pot == null ? ItemStack.EMPTY : pot.handson$containerOf(fluid);
        // Without a block entity or container, a fixed light colour is used.
        return bottle.isEmpty() ? 0xFFF4F0E8 : KitchenLooks.liquidColor(bottle);
    }

    /**
     * Shows up to three input pieces: the first melting on the surface, the others circling
     * it, and a newly put piece flying in from the player.
     */
    private void pieces(StationView view, float dt, float progress) {
        ItemStack stack = view.state().getItem(MeltingPotStation.INPUT_SLOT);
        Item item = stack.isEmpty() ? null : stack.getItem();
        // At most three pieces are shown, however many the stack holds.
        int count = Math.min(3, stack.getCount());

        // Piece visuals are rebuilt only when the item or the shown count changes.
        if (item != drawnPiece || count != drawnCount) {
            drawnPiece = item;
            drawnCount = count;
            for (int i = 0; i < 3; i++) {
                boolean on = item != null && i < count;
                view.node("piece_" + i).ifPresent(node -> {
                    node.setVisible(on);
                    if (on) node.setVisual(Visual.ofItem(item).withAnchor(ICON_MIDDLE));
                });
            }
        }

        float top = surface() - FLOOR;
        for (int i = 0; i < 3; i++) {
            int index = i;
            // The newest piece stays hidden while it flies, because the flying node stands in for
            // it. With three pieces in flight, piece_2 is hidden.
            boolean on = item != null && i < count && !(i == count - 1 && !Float.isNaN(arriving));
            view.node("piece_" + i).ifPresent(node -> {
                node.setVisible(on);
                if (!on) return;
                if (index == 0) {
                    // The melting piece shrinks and takes on the liquid's colour as it goes.
                    float soft = KitchenMotions.smooth(progress);
                    node.moveTo(0, Math.max(0.15f, top + 0.12f), 0, 0);
                    // turned is in radians, so × 57.3 converts it to degrees, and × 0.5 halves the
                    // spin.
                    node.rotateTo(-90, 0, turned * 57.295776f * 0.5f, 0);
                    // Shrinks from 0.425 at no progress to about 0.19 at full progress.
                    node.scaleTo(0.425f * (1 - 0.55f * soft), 0);
                    node.setTint(KitchenLooks.mix(-1, 0xFF000000 | shownColor, 0.6f * soft));
                } else {
                    // Adding π per index puts piece 1 and piece 2 on opposite sides of the circle.
                    float angle = turned + index * Mth.PI;
                    node.moveTo(Mth.cos(angle) * WAITING_RADIUS, top + 0.15f + 0.1f * Mth.sin(time * 2 + index),
                            Mth.sin(angle) * WAITING_RADIUS, 0);
                    node.rotateTo(-90, 0, 40 * index, 0);
                    node.scaleTo(0.36125f, 0);
                    node.setTint(-1);
                }
            });
        }

        if (!Float.isNaN(arriving)) {
            arriving += dt;
            // k runs from 0 to 1 over ARRIVE_TIME and is clamped, so a long frame lands the piece
            // at once.
            float k = Math.min(1, arriving / ARRIVE_TIME);
            Vector3f to = new Vector3f(MIDDLE, surface() + 0.2f, MIDDLE);
            // At k = 0.5 the piece is halfway along the eased path and lifted the full ARRIVE_ARC
            // of 3.
            Vector3f now = new Vector3f(arriveFrom).lerp(to, KitchenMotions.smooth(k))
                    .add(0, ARRIVE_ARC * Mth.sin(Mth.PI * k), 0);
            view.node("flying").ifPresent(node -> {
                if (item != null) node.setVisual(Visual.ofItem(item).withAnchor(ICON_MIDDLE));
                node.scaleTo(0.425f, 0);
                node.moveTo(now.x, now.y, now.z, 0);
                node.rotateTo(-90, 0, 0, 0);
                node.setVisible(k < 1 && item != null);
            });
            // On landing, the ripple plays and the sound changes with whether there is liquid,
            // meaning a level above 0.02.
            if (k >= 1) {
                arriving = Float.NaN;
                view.node("melt").ifPresent(melt -> melt.ripple(8, 8, ARRIVE_TIME));
                view.playSound(level > 0.02f ? SoundEvents.HONEY_BLOCK_STEP : SoundEvents.COPPER_STEP, "input", 0.3f, 1.3f);
            }
        }
    }

    /**
     * A skin of the melting fluid spreading over the surface as the batch melts, with a
     * lighter sheen near one edge. Once a batch is done the skin keeps its size, grows a
     * little and fades out.
     */
    private void blot(StationView view, float progress) {
        Optional<NodeView> blot = view.node("blot");
        Optional<NodeView> sheen = view.node("blot_sheen");
        if (blot.isEmpty() || sheen.isEmpty()) return;

        ItemStack input = view.state().getItem(MeltingPotStation.INPUT_SLOT);
        // The recipe lookup decides the blot's fluid and colour. With no matching recipe, only a
        // fading blot can show.
        Optional<KitchenMeltingPot.Melting> melting = input.isEmpty() || view.level() == null ? Optional.empty()
                : KitchenMeltingPot.melting(KitchenMeltingPot.recipes(view.level()), input);

        float since = time - doneAt;
        // Example: 0.45 s after a batch melts, fade is 1 − 0.45/0.9 = 0.5. From 0.9 s on, fade is
        // 0.
        float fade = since >= 0 && since < BLOT_FADE ? 1 - since / BLOT_FADE : 0;
        // Once the fade is over, the kept radius is forgotten.
        if (fade <= 0) blotLeft = 0;

        float radius = 0, alpha = 0;
        if (blotLeft > 0 && fade > 0) {
            // A fading blot grows by up to 0.4 beyond its kept radius while its alpha falls.
            radius = blotLeft + 0.4f * (1 - fade);
            alpha = fade;
        } else if (progress > 0 && melting.isPresent()) {
            float soft = KitchenMotions.smooth(progress);
            // The square root spreads the blot quickly at first. For example, an eased progress of
            // 0.25 gives a radius of 1 + 2.7 × 0.5 = 2.35.
            radius = BLOT_FROM + (BLOT_TO - BLOT_FROM) * Mth.sqrt(soft);
            // Fully opaque early in the melt.
            alpha = Math.min(1, soft * 6);
        }
        if (melting.isPresent() && melting.get().fluid() != blotOf) {
            blotOf = melting.get().fluid();
            blotColor = color(view, blotOf);
        }
        // Hidden like the liquid when the pot's scene isn't shown.
        boolean on = radius > 0 && alpha > 0 && blotOf != null
                && (view.isBlockHidden() || view.isInUse());
        blot.get().setVisible(on);
        sheen.get().setVisible(on);
        if (!on) return;

        // The radius is stepped to half cells so the shape is rebuilt only when it changes.
        float eased = Math.round(radius / (BLOT_CELL / 2)) * BLOT_CELL / 2;
        if (eased != blotDrawn) {
            blotDrawn = eased;
            blot.get().setShape(blotShape(eased, false), BLOT_TEXTURE);
            sheen.get().setShape(blotShape(eased, true), BLOT_TEXTURE);
        }
        float y = surface() - FLOOR + BLOT_LIFT;
        // Darkened more when there is liquid under the skin.
        int body = KitchenLooks.mix(0xFF000000 | blotColor, 0xFF000000, level > 0.02f ? 0.22f : 0.08f) & 0xFFFFFF;
        blot.get().moveTo(0, y, 0, 0);
        // An alpha of 1 gives a top byte of 235, so the blot is never fully opaque.
        blot.get().setTint((Math.round(235 * alpha) << 24) | body);
        sheen.get().moveTo(0, y + 0.01f, 0, 0);
        // The sheen is a lighter shade of the blot colour at a lower maximum alpha of 150.
        int light = FoodColors.lighter(blotColor & 0xFFFFFF, 0.45f) & 0xFFFFFF;
        sheen.get().setTint((Math.round(150 * alpha) << 24) | light);
    }

    /**
     * Builds the blot, or its sheen, out of square cells lying inside the wobbly edge.
     */
    private static MeshShape blotShape(float radius, boolean sheen) {
        MeshShape.Builder shape = MeshShape.builder();
        // The grid reaches radius × 1.3 because the wobbly edge can extend to about 1.19 × radius.
        // A radius of 2 gives 6 cells each way, which is a 12 × 12 grid.
        int cells = Mth.ceil(radius * 1.3f / BLOT_CELL);
        for (int i = -cells; i < cells; i++)
            for (int j = -cells; j < cells; j++) {
                // A cell is kept by testing its centre against the edge at that centre's angle.
                float x = (i + 0.5f) * BLOT_CELL, z = (j + 0.5f) * BLOT_CELL;
                float edge = blotEdge(radius, (float) Math.atan2(z, x));
                float out = Mth.sqrt(x * x + z * z);
                boolean in = out <= edge;
                if (sheen)
                    in = in && out > edge - 0.75f && x + z < -edge * 0.55f && radius > 1.6f;
                if (in) {
                    float left = i * BLOT_CELL, right = left + BLOT_CELL;
                    float top = j * BLOT_CELL, bottom = top + BLOT_CELL;
                    // Each kept cell adds one flat quad at y = 0. The node's position sets the
                    // height.
                    shape.corner(left, 0, top, 0, 0, 0, 1, 0)
                            .corner(left, 0, bottom, 0, 1, 0, 1, 0)
                            .corner(right, 0, bottom, 1, 1, 0, 1, 0)
                            .corner(right, 0, top, 1, 0, 0, 1, 0);
                }
            }
        return shape.build();
    }

    /** The extent at an angle: a low-frequency wobble, never fully circular. */
    private static float blotEdge(float radius, float angle) {
        // The two sine terms keep the extent between about 0.71 and 1.19 times the radius.
        return radius * (1 + 0.16f * Mth.sin(3 * angle + 0.7f) + 0.09f * Mth.sin(5 * angle + 2.1f)) / 1.05f;
    }

    /**
     * Steam off the rim and bubbles breaking on the liquid while the pot is heated.
     */
    private void effects(StationView view, float dt, boolean heated) {
        // The accumulators hold their values while the pot is unheated.
        if (!heated) return;
        RandomSource random = view.level().getRandom();

        steam += dt * STEAM_RATE;
        if (steam >= 1) {
            // Subtracting 1 keeps the remainder, so at a rate of 3 a puff comes about every third
            // of a second. At most one puff spawns per frame.
            steam -= 1;
            // Steam rises from a random point along one of the four rim sides.
            int side = random.nextInt(4);
            float along = 3 + random.nextFloat() * 10;
            // Sides 0 and 1 fix x at one of the two rims and use along for z. Sides 2 and 3 fix z
            // and use along for x.
            float x = side == 0 ? 2.5f : side == 1 ? 13.5f : along;
            float z = side == 2 ? 2.5f : side == 3 ? 13.5f : along;
            view.spawnParticles(DiegesisParticles.STEAM, new Vector3f(x, FLOOR - 0.7f, z),
                    new Vector3f(0, 3, 0), 0.4f, 1, STEAM_COLOR);
        }
        // Bubbles need liquid and a visible liquid. Otherwise the bubble accumulator pauses.
        if (level > 0.02f && (view.isBlockHidden() || view.isInUse())) {
            bubbles += dt * BUBBLE_RATE;
            if (bubbles >= 1) {
                bubbles -= 1;
                view.spawnAtLiquidEdge(DiegesisParticles.BUBBLE_POP, "melt", 1, BUBBLE_COLOR, 0.5f);
            }
        }
    }

    /**
     * Shows either the container being made with its countdown and bar, or, when nothing melts,
     * the container and the number of draws left.
     */
    private void badge(StationView view, boolean cookHere, boolean heated, float progress) {
        ItemStack input = view.state().getItem(MeltingPotStation.INPUT_SLOT);
        Optional<KitchenMeltingPot.Melting> melting =
                view.level() == null ? Optional.empty() : KitchenMeltingPot.melting(KitchenMeltingPot.recipes(view.level()), input);
        KitchenMeltingPot pot = pot(view);

        // A matching recipe means a batch is being made, and its fluid's container becomes the
        // preview.
        ItemStack making = melting.isEmpty() || pot == null ? ItemStack.EMPTY : pot.handson$containerOf(melting.get().fluid());
        int bottles = making.isEmpty() ? bottlesLeft(view, pot) : 0;
        boolean waiting = bottles > 0;
        // While nothing is melting, the badge shows what can still be drawn from the pot.
        ItemStack dish = waiting ? pot.handson$containerOf(fluid(view)) : making;
        boolean shown = cookHere && !dish.isEmpty();

        view.node("badge").ifPresent(plate -> plate.setVisible(shown));

        // Seconds left, shown as m:ss from a minute up; while waiting, the measures left.
        int left = view.state().data().getInt("left");
        // left is divided by 20, so a value of 25 shows ceil(1.25) = 2 seconds. A positive value
        // always shows at least 1.
        int seconds = waiting || progress <= 0 || left <= 0 ? 0 : Math.max(1, Mth.ceil(left / 20f));
        int bar = waiting ? 0 : Math.round(progress * BAR_LENGTH);
        // Examples: 75 seconds shows "1:15", 12 bottles shows "x12", and the bottle count is
        // capped at "x99".
        String text = waiting ? "x" + Math.min(bottles, 99)
                : seconds >= 60 ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds > 0 ? Integer.toString(seconds) : "";
        // This key covers everything the dial mesh depends on, so the mesh is rebuilt only when
        // the key changes.
        String dial = bar + "/" + text;
        if (!dial.equals(drawnDial)) {
            drawnDial = dial;

            MeshShape.Builder track = MeshShape.builder();
            PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
            view.node("dial_track").ifPresent(node -> node.setShape(track.build(), BADGE_TEXTURE, true));

            MeshShape.Builder lit = MeshShape.builder();
            if (bar > 0) PotBehavior.pixels(lit, BAR_LEFT, BAR_TOP, bar, 1);
            int width = -1;
            // Each glyph is 3 wide, or 1 for a colon, with a one-pixel gap, and the trailing gap
            // is removed. "1:15" is 13 wide and starts at x = −6 − 1 = −7.
            for (char c : text.toCharArray()) width += (c == ':' ? 1 : 3) + 1;
            int x = -width / 2 - width % 2;
            for (char c : text.toCharArray()) {
                // Any other character is read as a digit and looks up PotBehavior.DIGITS.
                String[] glyph = c == ':' ? COLON : c == 'x' ? TIMES : PotBehavior.DIGITS[c - '0'];
                glyph(lit, glyph, x, TEXT_TOP);
                x += glyph[0].length() + 1;
            }
            // With no bar and no text, the dial's shape is set to null.
            view.node("dial").ifPresent(node -> node.setShape(bar > 0 || !text.isEmpty() ? lit.build() : null, BADGE_TEXTURE, true));
        }
        view.node("dial").ifPresent(node -> node.setTint(heated ? DIAL_COLOR : WAITING_COLOR));
        // The progress track only matters while a batch is melting.
        view.node("dial_track").ifPresent(node -> node.setVisible(shown && !waiting));
        view.node("dial").ifPresent(node -> node.setVisible(shown));

        view.node("flame").ifPresent(node -> {
            node.setTint(heated ? FLAME_LIT : FLAME_OUT);
            // When unheated, the grey flame blinks, shown while sin(time × 6) is positive, which
            // is half of each cycle of about 1.05 s.
            node.setVisible(shown && !waiting && (heated || Mth.sin(time * 6) > 0));
        });

        view.node("preview").ifPresent(node -> {
            node.setVisible(shown);
            if (!shown) return;
            // The preview visual is replaced only when the shown item changes.
            if (shownIcon != dish.getItem()) {
                shownIcon = dish.getItem();
                node.setVisual(Visual.ofItem(shownIcon).withAnchor(ICON_MIDDLE));
            }
            // A countdown gives the cooking tooltip, waiting gives the draws-left tooltip, and
            // otherwise only the name is shown.
            node.setTooltip(seconds > 0
                    ? Component.translatable("handson_delight.pot.cooking", dish.getHoverName(), seconds)
                    : waiting
                            ? Component.translatable("handson_delight.melting_pot.left", dish.getHoverName(), bottles)
                            : dish.getHoverName());
        });
    }

    /**
     * Bottles' worth (250 each) left in the pot, or 0 when the fluid has no container to be
     * drawn into. The pot's own amount is used when known, else the tank's fill.
     */
    private static int bottlesLeft(StationView view, KitchenMeltingPot pot) {
        // Returns 0 when there is no block entity, the pot is empty, or the fluid has no
        // container.
        if (pot == null || fluid(view) == Fluids.EMPTY || pot.handson$containerOf(fluid(view)).isEmpty()) return 0;
        // Example: with no pot amount, a tank reading of 50 gives 3000, which is 12 bottles.
        int amount = pot.handson$amount() > 0 ? pot.handson$amount()
                : view.state().getTank("melt").amount() * 6000 / 100;
        return amount / 250;
    }

    private static String nameOf(Object value) {
        // Uses the serialized name when the value provides one, else its lower-cased string. This
        // lets "none" match either way.
        return value instanceof StringRepresentable named ? named.getSerializedName() : value.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Adds one 1 × 1 pixel for each '#' in the rows, at (left + column, top + row).
     */
    private static void glyph(MeshShape.Builder shape, String[] rows, int left, int top) {
        for (int row = 0; row < rows.length; row++)
            for (int column = 0; column < rows[row].length(); column++)
                if (rows[row].charAt(column) == '#')
                    PotBehavior.pixels(shape, left + column, top + row, 1, 1);
    }
}
