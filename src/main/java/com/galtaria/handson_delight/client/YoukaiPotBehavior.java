/*
 * Drives the client-side scene for a youkai pot station. Server effects ('in', 'back', 'refused',
 * 'done') become timed steps on the behaviour's own clock: flier nodes toss items in or out, a
 * hand node pours, and splashes, sounds and ripples follow. Each frame advances that clock, runs
 * the steps that are due, and then moves the ladle. The ladle follows the cursor during a stroke,
 * the server's reported stir otherwise, or eases back to rest. From the ladle the broth's swirl,
 * wake and stir reports are derived, and the broth is recoloured. The recipe book, the badge with
 * the cook bar, time and flame, and the inventory filter all read the pot fresh each time through
 * pot().
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.mixin.SpriteContentsAccessor;
import com.galtaria.handson_delight.station.KitchenYoukaiPot;
import com.galtaria.handson_delight.station.YoukaiPotStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The youkai pot's station scene: ingredients flying or poured in, the ladle stirring the broth,
 * the recipe book and the cooking badge.
 */
public final class YoukaiPotBehavior implements StationBehavior {
    /** How many {@code fly_} nodes the scene has. */
    private static final int FLIERS = 4;

    /** The soup's surface height and how far from the centre ingredients land, in pixels. */
    public enum Size {
        /**
         * The first argument is the soup height and the second the spread. For STOCKPOT, items
         * land 1.4 to 3.5 pixels from the centre, because the spread is scaled by a random 0.4 to
         * 1.0.
         */
        SMALL(3, 2),
        SHORT(5, 3),
        STOCKPOT(14, 3.5F);

        /**
         * The soup height is also where the cursor plane, the splash, the pour target and the
         * ladle's meeting point with the broth are taken.
         */
        final float soup;
        final float spread;

        Size(float soup, float spread) {
            this.soup = soup;
            this.spread = spread;
        }
    }

    /** The dial group's parts. */
    private static final String[] BADGE_PARTS = {
            "badge", "dial_track", "dial", "flame", "flame_lit", "preview"
    };

    /** A plain white sprite the badge parts are tinted over. */
    private static final ResourceLocation BADGE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");

    /** How long an ingredient is in the air (seconds). */
    private static final float FLY_TIME = 0.32F;

    /** Seconds between two ingredients leaving the hand when several go in at once. */
    private static final float NEXT = 0.16F;

    /** How big the flyer is drawn, in pixels... */
    private static final float FLY_SIZE = 3.4F;

    /** ...and how high it starts over the soup. */
    private static final float FLY_FROM = 7;

    /** How big a pour's article is drawn. */
    private static final float POUR_SIZE = 4.6F;

    /** How far above the soup the rim is, for a pour (pixels). */
    private static final float POUR_OVER_RIM = 2.5F;

    /** How long an item taken back out takes to fly away (seconds). */
    private static final float AWAY = 0.35F;

    /** A stroke on the ladle shorter than this (seconds) is a click. */
    private static final float SPOON_CLICK = 0.3F;

    /** The handle's aim normally: slightly left of square, so the bowl overhangs the rim. */
    private static final float REST_X = -1.25F;
    /** The height the ladle node is held at, in pixels. */
    private static final float SPOON_END = 2.75F;
    /** The bowl's reach from the centre, in pixels. */
    private static final float SPOON_REACH = 3;

    /** The handle's lean at rest, in degrees. */
    private static final float REST_LEAN = 22.5F;
    /** The handle's lean while stirring at full reach, in degrees. */
    private static final float STIR_LEAN = 7.0F;
    /** How long the ladle takes to start heading home once let go (seconds), and how fast it then follows. */
    private static final float SPOON_HOME_EASE = 0.6F, SPOON_HOME_RATE = 1.8F;
    /** How fast the grip lets go on the way home. */
    private static final float SPOON_HOME_GRIP = 2;
    /** How long the ladle keeps its place after the hand lets go while a stir is still reported (seconds). */
    private static final float HAND_MEMORY = 2.5F;
    /** How often a stir reports home, and how far the stick travels before it is worth reporting (pixels). */
    private static final float SEND_INTERVAL = 0.12F, SEND_TRAVEL = 0.2F;
    /** Seconds between ripples, and their strength. */
    private static final float RIPPLE_INTERVAL = 0.09F, RIPPLE_STRENGTH = 0.17F;
    /**
     * The swirl halves every this many seconds once the stir stops adding to it. For example, 0.8
     * falls to 0.4 after 0.9 seconds and to 0.2 after 1.8.
     */
    private static final float SWIRL_HALF_LIFE = 0.9F;

    /** The broth's turn under a full stir, and the slow drift it keeps at rest. */
    private static final float SWIRL_SPEED = 1.5F, CALM_DRIFT = 0.05F;
    /** The stir loop's volume at full swirl. */
    private static final float STIR_VOLUME = 0.7F;
    /** Which way the floating items turn with the broth. */
    private static final float FLOATERS_TURN = -1;

    /** The splash's colour and the badge plate's. */
    private static final int SPLASH_COLOR = 0xc0b8d4e8;
    private static final int PLATE_COLOR = 0x8c1e140c;

    /** The dial's colours: the lit bar and digits, its track, and the lit flame. */
    private static final int DIAL_COLOR = 0xffffcb6b;
    private static final int TRACK_COLOR = 0x50fff2dc;
    private static final int FLAME_COLOR = 0xffff9a3c;

    /** The flame glyph's top row, in badge pixels. */
    private static final int FLAME_TOP = -15;
    /** The time label's top row, in badge pixels. */
    private static final int TEXT_TOP = 13;
    /** The cook bar's left end, row and full length. */
    private static final int BAR_LEFT = -7, BAR_TOP = 10, BAR_LENGTH = 14;

    /** The time's colon glyph, one pixel wide. */
    private static final String[] COLON = {
            ".", "#", ".", "#", "."
    };

    /** The swell when the pot finishes: by this much, once, over this long (seconds). */
    private static final float DONE_SWELL = 0.35F, DONE_TIME = 0.6F;

    /** The preview's pivot: the middle of the item model. */
    private static final Vector3f ICON_MIDDLE = new Vector3f(8, 8, 8);

    /** The liquid the broth node shows. */
    public static final ResourceLocation SOUP_LIQUID = HandsOnDelight.id("youkai_soup");

    /** Water: alpha over the biome tint, half blended with the iron's colour. */
    private static final String WATER = "water";
    /**
     * WATER_ALPHA and SOUP_ALPHA are shifted into the colour's top byte. WATER_IN_IRON is mixed
     * half and half with the biome's water colour.
     */
    private static final int WATER_ALPHA = 0x96, WATER_IN_IRON = 0x1e1e24, SOUP_ALPHA = 0xd8;
    /** How mottled water and soup look. */
    private static final float WATER_MOTTLE = 0.1F, SOUP_MOTTLE = 0.2F;

    /** Soup colours averaged from their textures, cleared when the models reload. */
    private static final Map<ResourceLocation, Integer> SOUP_COLOURS = new HashMap<>();
    /**
     * The missing-model instance that was current when SOUP_COLOURS was filled. soupColour treats
     * a different instance as a model reload and empties the cache.
     */
    private static BakedModel soupColoursReadWith;

    /**
     * Fixed for the life of the behaviour. It decides the soup's height and how far from the
     * centre tossed items land.
     */
    private final Size size;
    /**
     * Painter for the 'book_open' node. It is told of opening, shutting, frames, clicks and
     * scrolls.
     */
    private final RecipeBook book;
    /**
     * Remembers the inventory filter's answers. It is cleared when the screen opens and whenever
     * the pot's contents change.
     */
    private final UsableCache usable = new UsableCache();

    /** Deferred actions, run once the clock reaches them. */
    private final List<Step> steps = new ArrayList<>();

    /** The hand motion playing, a pour. */
    private KitchenMotions.Motion hand;
    /** Run time since the scene took this station; step times and the busy window both live on this clock. */
    private float clock;
    /** When the last queued item is done (clock seconds); later ones start after it. */
    private float busyUntil;
    /** The flier node the next ingredient takes. */
    private int flier;
    /** What the pot held last tick; a change clears the usable cache. */
    private List<ItemStack> seen = List.of();
    /** The ladle's stroke is down. */
    private boolean stroking;
    /** The stroke is held by a click rather than the button: the next click, not the release, ends it. */
    private boolean heldByClick;
    /** When the current stroke started (scene clock), to tell a click from a short press. */
    private float strokeStart;
    /** Where the handle's bowl is, scene pixels from the pot's centre; {@code -1.25, 0} is at rest. */
    private float tipX = REST_X, tipZ;
    /** How much the ladle is held, 0 at rest to 1 in the hand; the broth turns and leaves a wake only while it is. */
    private float grip;
    /** How far into heading home the ladle is, 0 to 1. */
    private float homing;
    /** The broth's stir strength, 0 to 1, and the way it turns. */
    private float swirl, swirlSign = 1;
    /** How far the broth has turned, in radians. */
    private float turned;
    /** How long the ladle stays put after the hand lets go, in seconds. */
    private float handLeft;
    /**
     * sendClock counts down to the next stir report that may be sent, and sendTravel sums the
     * tip's movement since the last one. rippleClock counts down to the next ripple.
     */
    private float sendClock, sendTravel, rippleClock;
    /** Scratch objects for the ladle's pose. */
    private final Quaternionf lean = new Quaternionf();
    /**
     * restAxis and leanAxis are the two directions the lean quaternion turns between. poseAngles
     * receives its Euler angles.
     */
    private final Vector3f restAxis = new Vector3f(), leanAxis = new Vector3f(), poseAngles = new Vector3f();
    /** Where the ladle meets the soup, in scene space. */
    private final Vector3f spoonThrough = new Vector3f();
    /**
     * Holds the inverse of the body node's scene matrix, so the cursor can be brought into the
     * pot's own frame.
     */
    private final Matrix4f potInverse = new Matrix4f();
    /** What the pot's node was last turned to. */
    private float shownTurn = Float.NaN;

    /** The dial last drawn, and the item the preview shows. */
    private String drawnDial = "";
    private Item shownDish;
    /**
     * The clock time of the last finished dish. Starting at -10 keeps swell() at 1 until the first
     * dish is done, since the time since then is far past DONE_TIME.
     */
    private float doneAt = -10;

    /**
     * 'at' is an absolute time on the behaviour's clock, and frame runs 'run' once the clock
     * reaches it.
     */
    private record Step(float at, Runnable run) {
    }

    /**
     * The recipe book is built from the station type's id, so each station type gets its own book.
     */
    public YoukaiPotBehavior(StationView view, Size size) {
        this.size = size;
        book = new RecipeBook(new YoukaiPotBook(view.type().id()));
    }

    /** The pot at the station's block; null when there is none that holds anything. */
    static KitchenYoukaiPot pot(StationView view) {
        // Every caller treats null as an empty pot. It then allows only water in, hides the broth
        // and the badge, and disables the ladle.
        return KitchenYoukaiPot.of(view.level().getBlockEntity(view.pos()));
    }

    @Override
    public void onSceneReady(StationView view) {
        // Queued steps from a previous scene are dropped and the busy window reopens. Because the
        // clock keeps running, start() is 0 for the next arrival.
        steps.clear();
        busyUntil = 0;
        stroking = false;
        heldByClick = false;
        shownTurn = Float.NaN;
        // A dial string always contains '/', so it never equals this value and the next badge call
        // rebuilds the dial shapes. Likewise, NaN in shownTurn never equals a real turn.
        drawnDial = "";
        shownDish = null;
        // Only one hand motion plays at a time, so a pour left over from an earlier scene is
        // stopped.
        if (hand != null) {
            hand.stop();
            hand = null;
        }
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        view.node("dial").ifPresent(node -> node.setTint(DIAL_COLOR));
        view.node("dial_track").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame_lit").ifPresent(node -> node.setTint(FLAME_COLOR));
        view.node("badge").ifPresent(node -> {
            node.setTint(PLATE_COLOR);
            MeshShape.Builder shape = MeshShape.builder();
            // The plate is 20 wide and 36 tall from (-10, -17). The two one-row strips at -18 and
            // 19 start one column in and are two columns narrower, which takes the corners off.
            PotBehavior.pixels(shape, -10, -17, 20, 36);
            // Rounded corners: a narrower strip above and below.
            PotBehavior.pixels(shape, -9, -18, 18, 1);
            PotBehavior.pixels(shape, -9, 19, 18, 1);
            node.setShape(shape.build(), BADGE_TEXTURE, true);
        });
        // One flame shape for both the unlit and the lit node.
        MeshShape.Builder flame = MeshShape.builder();
        // The flame glyph starts two columns left of the badge's centre, at row FLAME_TOP.
        glyph(flame, PotBehavior.FLAME, -2, FLAME_TOP);
        MeshShape flameShape = flame.build();
        view.node("flame").ifPresent(node -> node.setShape(flameShape, BADGE_TEXTURE, true));
        view.node("flame_lit").ifPresent(node -> node.setShape(flameShape, BADGE_TEXTURE, true));
        // The badge draws over everything else.
        for (String part : BADGE_PARTS) {
            view.node(part).ifPresent(node -> node.setOnTop(true));
        }

        // The body is turned at once so the first frame already matches the block. tick keeps it
        // in step afterwards.
        turnToBlock(view);

        view.node("broth").ifPresent(node -> node.showLiquid(SOUP_LIQUID, 1));
    }

    @Override
    public void onOpen(StationView view) {
        // What the pot takes may have changed while the screen was closed, so the cached answers
        // are discarded.
        usable.clear();
        book.opened(view);
        // The pot is looked up on every call. With no pot, only water passes. Otherwise the pot's
        // handson$takes decides, and the answer is cached per stack.
        view.setInventoryFilter(stack -> {
            KitchenYoukaiPot now = pot(view);
            return now == null ? YoukaiPotStation.isWater(stack) : usable.test(stack, now::handson$takes);
        });

        KitchenYoukaiPot pot = pot(view);
        if (pot == null) {
            return;
        }
        // Opened by using the pot with something it takes in hand: put that in straight away.
        LocalPlayer player = Minecraft.getInstance().player;
        // All four conditions must hold: a local player exists, the screen was opened by using the
        // block, nothing is held on the cursor, and the pot takes the main-hand item. 'from' is
        // the selected hotbar slot.
        if (player != null && view.openedByUse() && player.inventoryMenu.getCarried().isEmpty() && pot.handson$takes(player.getMainHandItem())) {
            CompoundTag how = new CompoundTag();
            how.putInt("from", player.getInventory().selected);
            view.sendAction("put", how);
        }
    }

    @Override
    public void onClose(StationView view) {
        book.shut(view);
        // Flights still in the air are forgotten with the screen.
        YoukaiPotFlights.clear(view.pos());
    }

    @Override
    public void tick(StationView view) {
        // With no pot there are no contents to compare, and the body is not turned this tick.
        KitchenYoukaiPot pot = pot(view);
        if (pot == null) {
            return;
        }
        // New contents may change what the pot takes.
        List<ItemStack> in = pot.handson$contents();
        // The comparison depends on order, so the same stacks in a new order also clear the cache.
        if (!sameStacks(in, seen)) {
            seen = in;
            usable.clear();
        }
        // Run every tick so the body follows a change in the block's facing. turnToBlock only
        // touches the node when the angle differs.
        turnToBlock(view);
    }

    @Override
    public void frame(StationView view, float dt) {
        // The due steps are copied out, removed, then run. A step that queues another through
        // after() adds to the list only after the copy is made, so the new step runs on a later
        // frame even if its time has already passed.
        clock += dt;
        if (!steps.isEmpty()) {
            List<Step> due = steps.stream().filter(step -> step.at <= clock).toList();
            steps.removeAll(due);
            due.forEach(step -> step.run.run());
        }
        // frame returning false means the motion has finished, so it is dropped. A later pour may
        // then start without stopping anything.
        if (hand != null && !hand.frame(view, dt)) {
            hand = null;
        }

        // The scene's body and ladle are shown only while the real block is hidden, so the pot is
        // never drawn twice.
        boolean copy = view.isBlockHidden();
        view.node("body").ifPresent(node -> node.setVisible(copy));
        // The ladle only works with something in the pot.
        boolean filled = pot(view) != null;
        view.node("ladle").ifPresent(node -> {
            node.setVisible(copy);
            node.setEnabled(filled);
        });
        if (!filled) {
            // No release will come for a stroke on a disabled ladle.
            stroking = false;
            heldByClick = false;
        }
        // The ladle is moved before the broth is coloured, and the book's frame runs before its
        // appearance is read for the badge.
        moveSpoon(view, dt);
        soup(view);

        book.frame(view, dt);
        float appear = RecipeBook.appear(view);
        // The badge can show only while the station is in use and worked at, and once the book's
        // appearance is above 0.08.
        badge(view, view.isInUse() && RecipeBook.isWorkedAt(view) && appear > 0.08F);
        // The badge grows with the book, and swells once when a dish is done.
        float swell = swell();
        for (String part : BADGE_PARTS) {
            // The scale is appearance times swell. Fully appeared and 0.3 seconds after a dish is
            // done, this is 1 × 1.35.
            view.node(part).ifPresent(node -> node.scaleTo(appear * swell, 0));
        }
    }

    /**
     * 'seconds' is counted from now and stored as an absolute clock time.
     */
    private void after(float seconds, Runnable run) {
        steps.add(new Step(clock + seconds, run));
    }

    /** How long before a fresh landing may begin, counted from now. */
    private float start() {
        // For example, with busyUntil at 5.2 and the clock at 5.0, a new arrival waits 0.2
        // seconds. Once the clock has passed busyUntil it waits 0.
        return Math.max(0, busyUntil - clock);
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        // Only strokes on 'ladle' move the spoon. Strokes on any other node are ignored.
        if (event instanceof SceneEvent.Stroke stroke && "ladle".equals(stroke.node())) {
            stroke(view, stroke.phase());
        } else if (event instanceof SceneEvent.Click click) {
            if ("book_open".equals(click.node())) {
                book.click(view, click.button());
            } else if (click.button() == 1 && ("soup".equals(click.node()) || "mouth".equals(click.node()))) {
                // A right click on the soup asks for something back out.
                view.sendAction("back", new CompoundTag());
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
        // The scroll is consumed only over the book, and only when the book reports that it used
        // it.
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        // A click on the book turns its pages, item in hand or not.
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        // Without a pot only water is offered. Every other case goes to the server, which decides
        // what is taken.
        if (pot(view) == null && !YoukaiPotStation.isWater(stack)) {
            return false;
        }
        CompoundTag how = new CompoundTag();
        // Shift asks for the whole stack, and a plain click sends whatever the server takes from
        // the carried item.
        how.putBoolean("all", shift);
        view.sendAction("put", how);
        return true;
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        // Water into the empty pot; anything a pot takes otherwise.
        KitchenYoukaiPot pot = pot(view);
        // Water counts only for an empty pot. Otherwise the stack must be non-empty and either
        // taken by the pot or an ingredient of it.
        boolean water = pot == null && YoukaiPotStation.isWater(stack);
        if (!water && (stack.isEmpty() || pot == null
                || !pot.handson$takes(stack) && !YoukaiPotStation.isIngredient(pot, stack))) {
            return false;
        }
        CompoundTag how = new CompoundTag();
        how.putInt("from", slot);
        how.putBoolean("all", true);
        view.sendAction("put", how);
        return true;
    }

    @Override
    public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
        // Each effect carries its item as a compound tag. 'in' sends a list of compound tags,
        // which is NBT type 10.
        if (YoukaiPotStation.EFFECT_IN.equals(effect)) {
            in(view, data.getList("stacks", 10));
        } else if (YoukaiPotStation.EFFECT_BACK.equals(effect)) {
            back(view, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")));
        } else if (YoukaiPotStation.EFFECT_REFUSED.equals(effect)) {
            refused(view, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")));
        } else if (YoukaiPotStation.EFFECT_DONE.equals(effect)) {
            done(view, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")),
                    data.getBoolean("served"));
        }
    }

    private void in(StationView view, ListTag went) {
        // 'at' is when the next item may leave the hand, and 'lands' is when everything queued so
        // far has landed, both in seconds from now. For three thrown items from a free pot, they
        // leave at 0, 0.16 and 0.32 and land by 0.64, so busyUntil becomes the clock plus 0.64.
        float at = start();
        int count = went.size();
        // Thrown items follow each other NEXT apart; a pour waits until everything before it has landed.
        float lands = at;
        for (int i = 0; i < count; i++) {
            ItemStack stack = ItemStack.parseOptional(view.level().registryAccess(), went.getCompound(i));
            int index = i;
            float begins = at;
            // A pour needs the 'hand_0' node. Without it, a poured item is thrown like any other.
            if (KitchenLooks.isPoured(stack) && view.node("hand_0").isPresent()) {
                // A pour waits for every earlier throw to land. The next item then waits for the
                // pour's own duration plus 0.3 seconds.
                begins = Math.max(begins, lands);
                float poured = KitchenMotions.Pour.pouredBy(stack);
                after(begins, () -> pour(view, stack));
                at = begins + poured + 0.3F;
                lands = at;
            } else {
                after(begins, () -> flyIn(view, stack, index, count));
                at = begins + NEXT;
                lands = Math.max(lands, begins + FLY_TIME);
            }
        }
        // The flights are expected until a second after the last one lands.
        YoukaiPotFlights.coming(view.pos(), count, lands + 1);
        // The busy window covers whichever ends later, the last departure or the last landing.
        // This is so later 'in' or 'back' effects queue behind this batch.
        busyUntil = clock + Math.max(at, lands);
    }

    private void flyIn(StationView view, ItemStack stack, int index, int count) {
        // Flier nodes are used in turn. With a new item every 0.16 seconds and 0.32 seconds in the
        // air, no more than three are up at once, which fits within the four fliers.
        Optional<NodeView> found = view.node("fly_" + flier);
        flier = (flier + 1) % FLIERS;
        if (found.isEmpty()) {
            // No node: it still lands.
            landed(view, 0, 0);
            return;
        }
        NodeView node = found.get();
        RandomSource random = view.level().getRandom();
        float angle = random.nextFloat() * Mth.TWO_PI;
        // For SHORT (spread 3), the landing spot is 1.2 to 3 pixels from the centre, at a random
        // angle.
        float distance = size.spread * (0.4F + 0.6F * random.nextFloat());
        float x = Mth.cos(angle) * distance;
        float z = Mth.sin(angle) * distance;

        // The flyer grows from 0.6 to full size over the first 70% of its flight, which is about
        // 0.22 seconds.
        float drop = FLY_TIME * 0.7F;
        show(node, stack, FLY_SIZE);
        // Out over whatever is the other side of the pot, not a fixed corner of the room.
        Vector3f from = FromPlayer.offset(view, size.soup + FLY_FROM, index, count);
        node.moveTo(from.x, FLY_FROM, from.z, 0);
        // Tilted back so it reads as tossed rather than carried.
        node.rotateTo(-55, random.nextFloat() * 360, 0, 0);
        node.scaleTo(0.6F, 0);
        node.setVisible(true);
        node.hopTo(x, -1, z, 2.5F, FLY_TIME);
        node.scaleTo(1, drop);
        // The landing is queued at the same x and z the hop aims for, so the splash and ripple
        // appear where the item disappears.
        after(FLY_TIME, () -> {
            node.setVisible(false);
            landed(view, x, z);
        });
    }

    private void landed(StationView view, float x, float z) {
        // The ripple and splash take the centred offsets plus 8, the pot's centre in the
        // coordinates the pour target also uses.
        YoukaiPotFlights.landed(view.pos());
        view.node("broth").ifPresent(node -> node.ripple(8 + x, 8 + z, 0.6F));
        view.spawnParticles(DiegesisParticles.SPLASH, new Vector3f(8 + x, size.soup, 8 + z),
                new Vector3f(0, 6, 0), 0.6F, 4, SPLASH_COLOR);
        // The pitch varies from 1.5 to 1.8 so repeated splashes do not sound identical.
        view.playSound(SoundEvents.GENERIC_SPLASH, "soup", 0.18F, 1.5F + view.level().getRandom().nextFloat() * 0.3F);
    }

    private void pour(StationView view, ItemStack stack) {
        NodeView node = view.node("hand_0").orElse(null);
        if (node == null) {
            // No hand to pour with: it just lands.
            landed(view, 0, 0);
            return;
        }
        // A new pour replaces any motion still playing.
        if (hand != null) {
            hand.stop();
        }
        // The hand starts 4 pixels above a rim that sits 2.5 pixels over the soup, and the lip is
        // kept at least 1 pixel over that rim.
        float rim = size.soup + POUR_OVER_RIM;
        Vector3f from = FromPlayer.offset(view, rim + 4, 0, 1).add(8, rim + 4, 8);
        KitchenMotions.Pour pour = new KitchenMotions.Pour(node, "youkai_pot_pour", stack, from,
                new Vector3f(8, size.soup, 8), () -> size.soup, null,
                POUR_SIZE, -1, 0).lipAtLeast(rim + 1);
        // A pour never calls landed(), so its flow is what ticks it off YoukaiPotFlights.
        pour.onFlow(() -> YoukaiPotFlights.landed(view.pos()));
        hand = pour;
    }

    private void back(StationView view, ItemStack stack) {
        // A removed item waits behind whatever is still landing, then holds the window for AWAY
        // seconds.
        float at = start();
        after(at, () -> leave(view, stack));
        busyUntil = clock + at + AWAY;
    }

    /** Hops a flier up and out of the pot, without counting a landing. */
    private void leave(StationView view, ItemStack stack) {
        // The flier starts just below the centre and hops out to the player's side, shrinking to
        // 0.3 over 0.35 seconds.
        view.node("fly_" + flier).ifPresent(node -> {
            show(node, stack, FLY_SIZE);
            node.moveTo(0, -0.5F, 0, 0);
            node.rotateTo(-55, 0, 0, 0);
            node.scaleTo(0.9F, 0);
            node.setVisible(true);
            Vector3f away = FromPlayer.offset(view, size.soup + FLY_FROM, 0, 1);
            node.hopTo(away.x, FLY_FROM, away.z, 3, 0.35F);
            node.scaleTo(0.3F, 0.35F);
            after(0.35F, () -> node.setVisible(false));
        });
        // The round robin advances even when the node is missing, just as in flyIn.
        flier = (flier + 1) % FLIERS;
        view.spawnParticles(DiegesisParticles.DROPLET, new Vector3f(8, size.soup + 0.5F, 8),
                new Vector3f(0, 4, 0), 0.8F, 3, SPLASH_COLOR);
        view.playSound(SoundEvents.ITEM_PICKUP, "soup", 0.3F, 1.4F);
    }

    private void refused(StationView view, ItemStack stack) {
        // Thrown toward the pot, knocked back out before it lands.
        view.node("fly_" + flier).ifPresent(node -> {
            show(node, stack, FLY_SIZE);
            Vector3f from = FromPlayer.offset(view, size.soup + FLY_FROM, 0, 1);
            node.moveTo(from.x, FLY_FROM, from.z, 0);
            node.rotateTo(-55, 0, 0, 0);
            node.scaleTo(0.7F, 0);
            node.setVisible(true);
            // The item covers a quarter of the way in during NEXT seconds, then bounces back out
            // over 0.22 seconds. It is hidden at 0.38 seconds, which is 0.16 plus 0.22.
            node.hopTo(from.x * 0.25F, 2, from.z * 0.25F, 1.5F, NEXT);
            after(NEXT, () -> {
                node.hopTo(from.x, FLY_FROM, from.z, 1.5F, 0.22F);
                node.scaleTo(0.4F, 0.22F);
                view.playSound(SoundEvents.WOOD_HIT, "soup", 0.4F, 0.8F);
            });
            after(0.38F, () -> node.setVisible(false));
        });
        flier = (flier + 1) % FLIERS;
    }

    private void done(StationView view, ItemStack dish, boolean served) {
        // Starts the badge's swell, which swell() reads on later frames.
        doneAt = clock;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_CHIME.value(), 1.26F, 0.35F));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_CHIME.value(), 1.5F, 0.3F));
        view.spawnParticles(DiegesisParticles.STEAM, new Vector3f(8, size.soup + 1, 8),
                new Vector3f(0, 5, 0), 2, 6, 0xa0ffffff);
        // A served dish is shown leaving straight away, without waiting behind queued items or
        // extending busyUntil.
        if (served && !dish.isEmpty()) {
            leave(view, dish);
        }
    }

    private void stroke(StationView view, SceneEvent.Stroke.Phase phase) {
        // Without a pot a new stroke is ignored. An END is still handled, so state from an earlier
        // stroke is cleared.
        if (pot(view) == null && phase == SceneEvent.Stroke.Phase.START) {
            return;
        }
        switch (phase) {
            case START -> {
                stroking = true;
                // While a stroke is held by a click, a later START keeps the original strokeStart.
                if (!heldByClick) {
                    strokeStart = clock;
                }
            }
            case END -> {
                stroking = false;
                // The END that follows a held stroke clears the hold. An END that comes within
                // SPOON_CLICK of the start, say after 0.2 seconds, sets it instead and asks the
                // view to hold the stroke.
                if (heldByClick) {
                    heldByClick = false;
                } else if (clock - strokeStart < SPOON_CLICK) {
                    // A click on the handle rather than a drag: the stroke is held until the next click.
                    heldByClick = true;
                    view.holdStroke();
                }
            }
            default -> {
            }
        }
    }

    /**
     * While a stroke is down the ladle follows the cursor on the soup's plane, within its reach, and
     * reports the spot normalised to the reach. Otherwise it follows the stir the server reports, or
     * eases home to rest.
     */
    private void moveSpoon(StationView view, float dt) {
        NodeView spoon = view.node("ladle").orElse(null);
        NodeView pot = view.node("body").orElse(null);
        if (spoon == null || pot == null) {
            return;
        }
        // The stirring control is treated as on above one half.
        boolean stirred = view.state().getControl("stirring") > 0.5F;
        float wantX = REST_X, wantZ = 0;
        // The cursor drives the ladle only while a stroke is down and the view has focus.
        boolean hand = stroking && view.isFocused();
        if (hand) {
            Optional<Vector3f> cursor = view.cursorOn(size.soup);
            if (cursor.isPresent()) {
                // The cursor is brought into the pot's frame so the reach is measured from the
                // pot's centre whatever the body's turn. A cursor at (6, 0) is 6 from the centre,
                // so it is scaled by 3/6 and the target is (3, 0).
                Vector3f inPot = potInverse.set(pot.sceneMatrix()).invert().transformPosition(cursor.get());
                // Held within the ladle's reach.
                float distance = (float) Math.hypot(inPot.x, inPot.z);
                float shorter = distance > SPOON_REACH ? SPOON_REACH / distance : 1;
                wantX = inPot.x * shorter;
                wantZ = inPot.z * shorter;
            }
            // Reset on every hand frame, then counted down below. The ladle keeps its own spot for
            // up to 2.5 seconds after the hand leaves.
            handLeft = HAND_MEMORY;
        } else if (stirred && handLeft > 0) {
            // Just let go: the last stir sent may not be reported back yet.
            wantX = tipX;
            wantZ = tipZ;
        } else if (stirred) {
            // Where the ladle last stood, as the server has it.
            wantX = view.state().getControl("spoon_x") * SPOON_REACH;
            wantZ = view.state().getControl("spoon_z") * SPOON_REACH;
        }
        handLeft -= dt;
        // Heading home starts slowly and gathers pace.
        boolean goingHome = !hand && !stirred;
        // Homing grows by dt/0.6. At 20 frames a second it reaches 1 after 12 frames, and it drops
        // to 0 as soon as the ladle is held or stirred again.
        homing = goingHome ? Math.min(1, homing + dt / SPOON_HOME_EASE) : 0;
        // The grip moves toward 1 at 7 per second while held or stirred. On the way home it moves
        // toward 0 at a rate scaled by homing, so it lets go slowly at first.
        grip = Mth.lerp(Math.min(1, dt * (goingHome ? SPOON_HOME_GRIP * homing : 7)), grip, goingHome ? 0 : 1);
        float rate = hand ? 18 : goingHome ? SPOON_HOME_RATE * homing : 9;
        // Exponential following that does not depend on frame rate. At rate 18 and dt 1/60, follow
        // is 1 − e^−0.3, about 0.26 of the remaining distance.
        float follow = 1 - (float) Math.exp(-dt * rate);
        float stepX = (wantX - tipX) * follow;
        float stepZ = (wantZ - tipZ) * follow;
        // The turn's sense: cross(position, step).
        float across = tipX * stepZ - tipZ * stepX;
        tipX += stepX;
        tipZ += stepZ;
        float moved = (float) Math.hypot(stepX, stepZ);
        // The swirl and its effects come only from a ladle that is mostly gripped. Requiring dt
        // above 0 keeps moved/dt from dividing by zero.
        if (grip > 0.5F && dt > 0) {
            // Only a clear sideways move changes the sense, and then gradually.
            if (moved > 0.02F && Math.abs(across) > 0.001F) {
                // The sign eases through the values between -1 and 1, so the current slows before
                // it turns around.
                swirlSign = Mth.lerp(Math.min(1, dt * 1.5F), swirlSign, Math.signum(across));
            }
            // The speed in pixels per second is divided by 7, so 3.5 pixels per second asks for
            // half a swirl. The stir can only raise the swirl here; the half-life below lowers it.
            float wanted = Math.min(1, moved / dt / 7);
            if (wanted > swirl) {
                swirl = Mth.lerp(Math.min(1, dt * 2.5F), swirl, wanted);
            }
            stirEffects(view, pot, moved, dt, hand);
        }
        swirl *= (float) Math.pow(0.5, dt / SWIRL_HALF_LIFE);

        pose(spoon, pot);

        // At full swirl this is 1.55 radians a second. At rest only the 0.05 drift remains, in the
        // last direction stirred.
        float current = (CALM_DRIFT + swirl * SWIRL_SPEED) * swirlSign;
        turned += dt * current;
        view.node("broth").ifPresent(node -> node.setCurrent(current));
        // The floating items are given the broth's total turn in degrees, in the opposite sense.
        YoukaiPotFlights.stirred(view.pos(), FLOATERS_TURN * turned * Mth.RAD_TO_DEG);
        // The stir loop fades with the swirl and its pitch rises from 0.9 to 1.05.
        view.loopSound("stir", PotSounds.STIR, swirl * STIR_VOLUME, 0.9F + 0.15F * swirl);
    }

    /** The wake behind the ladle, ripples from it, and the stir reports home. */
    private void stirEffects(StationView view, NodeView pot, float moved, float dt, boolean hand) {
        if (moved > 0.005F) {
            // pose runs after this within the frame, so the wake uses the meeting point from the
            // previous frame.
            view.node("broth").ifPresent(node -> node.leaveWake(spoonThrough.x, spoonThrough.z));
        }
        rippleClock -= dt;
        // There is at most one ripple every 0.09 seconds. It is placed at the tip itself in scene
        // space, not at the leaned point where the ladle meets the soup.
        if (moved > 0.01F && rippleClock <= 0) {
            rippleClock = RIPPLE_INTERVAL;
            Vector3f at = pot.sceneMatrix()
                    .transformPosition(new Vector3f(tipX, 0, tipZ));
            view.node("broth").ifPresent(node -> node.ripple(at.x, at.z, RIPPLE_STRENGTH));
        }
        if (hand) {
            // Throttled, so a stir does not flood the server.
            sendClock -= dt;
            sendTravel += moved;
            // Both limits must be met. sendClock keeps falling below zero while the travel builds,
            // so a slow stir is sent as soon as it has moved 0.2 pixels.
            if (sendClock <= 0 && sendTravel >= SEND_TRAVEL) {
                sendClock = SEND_INTERVAL;
                sendTravel = 0;
                CompoundTag where = new CompoundTag();
                where.putFloat("x", tipX / SPOON_REACH);
                where.putFloat("z", tipZ / SPOON_REACH);
                view.sendAction("stir", where);
            }
        }
    }

    /**
     * The ladle's pose: its lean goes from the rest lean to one toward the bowl's spot as the grip
     * grows, and where it meets the soup is kept for the wake.
     */
    private void pose(NodeView spoon, NodeView pot) {
        // The rest slope is tan 22.5°, about 0.41. The held slope is tan 7° per 3 pixels of reach,
        // about 0.041 per pixel, so a tip at 3 pixels with full grip leans 7° toward it.
        float rest = (float) Math.tan(REST_LEAN * Mth.DEG_TO_RAD);
        float held = (float) Math.tan(STIR_LEAN * Mth.DEG_TO_RAD) / SPOON_REACH;
        float leanX = Mth.lerp(grip, rest, tipX * held);
        float leanZ = Mth.lerp(grip, 0, tipZ * held);
        // The turn is measured from the rest axis. At zero grip with the tip at rest the two axes
        // match and the ladle keeps its modelled pose.
        Quaternionf turn = lean.rotationTo(restAxis.set(rest, 1, 0).normalize(),
                leanAxis.set(leanX, 1, leanZ).normalize());
        // The quaternion is read back as YXZ Euler angles and converted to degrees for rotateTo.
        Vector3f angles = turn.getEulerAnglesYXZ(poseAngles).mul(Mth.RAD_TO_DEG);
        spoon.moveTo(tipX, SPOON_END, tipZ, 0);
        spoon.rotateTo(angles.x, angles.y, angles.z, 0);

        // The lean's slope is followed from the node's height to the soup's. For STOCKPOT at rest
        // this is 11.25 × 0.41, which puts the meeting point about 4.7 pixels past the tip.
        float height = size.soup - SPOON_END;
        pot.sceneMatrix().transformPosition(spoonThrough.set(tipX + leanX * height, 0, tipZ + leanZ * height));
    }

    /** The broth: shown only with something in the pot, coloured by the soup, and boiling with the heat. */
    private void soup(StationView view) {
        KitchenYoukaiPot pot = pot(view);
        NodeView node = view.node("broth").orElse(null);
        if (node == null) {
            return;
        }
        // The broth node is shown only when there is a pot. Nothing else is set for an empty one.
        node.setVisible(pot != null);
        if (pot == null) {
            return;
        }
        KitchenYoukaiPot.Soup soup = pot.handson$soup();
        int colour = soupColour(view, soup.now());
        // During a change of soup, the colour is blended toward the next soup's colour by a
        // smoothed amount.
        if (soup.toNext() > 0) {
            colour = blend(colour, soupColour(view, soup.next()), KitchenMotions.smooth(soup.toNext()));
        }
        node.setLiquidColor(colour);
        node.setMottle(WATER.equals(soup.now().getPath()) ? WATER_MOTTLE : SOUP_MOTTLE);
        boolean heated = pot.handson$isHeated();
        boolean cooking = heated && pot.handson$cooking() != null;
        // The broth is lively while cooking, faintly agitated while only heated, and still when
        // cold. The boiling at the edge appears only while cooking.
        node.setAgitation(cooking ? 0.06F : heated ? 0.02F : 0);
        node.setEdgeBoil(cooking ? 0.12F : 0);
    }

    /**
     * What the broth is, as colour: water from the biome and the iron; soup from its texture, read
     * again after the models reload.
     */
    private static int soupColour(StationView view, ResourceLocation soup) {
        if (WATER.equals(soup.getPath())) {
            int water = BiomeColors.getAverageWaterColor(view.level(), view.pos());
            // blend mixes all four bytes, so the masked-off top byte is replaced by WATER_ALPHA.
            return WATER_ALPHA << 24 | blend(water, WATER_IN_IRON, 0.5F) & 0x00ffffff;
        }
        BakedModel missing = Minecraft.getInstance().getModelManager().getMissingModel();
        // Comparing identity, not equality: a new missing-model object means the atlas may hold
        // new textures, so the cached colours are read again.
        if (missing != soupColoursReadWith) {
            soupColoursReadWith = missing;
            SOUP_COLOURS.clear();
        }
        // The texture's path prefixes the soup id's path with block/bowl/soup/ and keeps its
        // namespace. The colour is read once per id until the next reload.
        return SOUP_COLOURS.computeIfAbsent(soup, id -> SOUP_ALPHA << 24
                | textureColour(id.withPrefix("block/bowl/soup/"))).intValue();
    }

    /** A block texture's mean colour as RGB, weighted by alpha. */
    private static int textureColour(ResourceLocation texture) {
        SpriteContents contents = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(texture).contents();
        // The sprite's original image is read through an accessor on SpriteContents.
        NativeImage image = ((SpriteContentsAccessor) contents).handson$originalImage();
        long red = 0, green = 0, blue = 0, weight = 0;
        for (int y = 0; y < contents.height(); y++) {
            for (int x = 0; x < contents.width(); x++) {
                int abgr = image.getPixelRGBA(x, y);
                // The pixel is packed as ABGR, so red is the low byte and alpha the top one. Each
                // channel is weighted by alpha: an opaque 255 red and a half-transparent black
                // pixel average to about 169.
                int alpha = abgr >>> 24;
                red += (abgr & 0xff) * (long) alpha;
                green += (abgr >> 8 & 0xff) * (long) alpha;
                blue += (abgr >> 16 & 0xff) * (long) alpha;
                weight += alpha;
            }
        }
        // A texture with no visible pixels would divide by zero, so it gets a fixed fallback
        // colour instead.
        return weight == 0 ? 0x806040 : (int) (red / weight) << 16 | (int) (green / weight) << 8 | (int) (blue / weight);
    }

    /**
     * Each of the four bytes is interpolated and rounded on its own. For example, 0x00 and 0xff at
     * 0.5 give 0x80.
     */
    private static int blend(int from, int to, float amount) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= Math.round(Mth.lerp(amount, from >>> shift & 0xff, to >>> shift & 0xff)) << shift;
        }
        return result;
    }

    /** Turns the pot's node to match the block's facing, seen from the view's side. */
    private void turnToBlock(StationView view) {
        BlockState state = view.level().getBlockState(view.pos());
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return;
        }
        Direction block = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Direction yaws are 0 for south, 90 for west, 180 for north and 270 for east. A block
        // facing the same way as the view gives 180, and one facing east when the view faces north
        // gives −90.
        float turn = view.facing().toYRot() - block.toYRot() + 180;
        // NaN never equals a turn, so the first call after a reset always applies the rotation.
        if (turn != shownTurn) {
            shownTurn = turn;
            view.node("body").ifPresent(node -> node.rotateTo(0, turn, 0, 0));
        }
    }

    /** The badge's scale after a dish is done: one bump out of 1 and back over {@link #DONE_TIME}. */
    private float swell() {
        float since = clock - doneAt;
        // Half way through, at 0.3 seconds, the badge is at 1.35 times its size. It is back at
        // exactly 1 from 0.6 seconds on.
        return since < 0 || since >= DONE_TIME
                ? 1
                : 1 + DONE_SWELL * Mth.sin(Mth.PI * since / DONE_TIME);
    }

    /**
     * The badge: the cooking dish, the time left as a bar and digits, and the heat flame, shown
     * while a dish is cooking.
     */
    private void badge(StationView view, boolean here) {
        KitchenYoukaiPot pot = pot(view);
        // With no pot the badge shows nothing. Cooking is looked up by recipe id among the pot's
        // dishes.
        ItemStack dish = pot == null ? ItemStack.EMPTY : cooking(pot);
        boolean shown = here && !dish.isEmpty();
        view.node("badge").ifPresent(node -> node.setVisible(shown));

        int total = pot == null ? 0 : pot.handson$cookTime();
        int cooked = pot == null ? 0 : pot.handson$cooked();
        boolean heated = pot != null && pot.handson$isHeated();
        // Ticks become whole seconds rounded up, never under 1 while cooking. For example, a total
        // of 600 with 130 cooked leaves 470 ticks, which is 23.5 and shows as 24 seconds.
        int seconds = shown && total > 0 ? Math.max(1, Mth.ceil((total - cooked) / 20F)) : 0;
        // With the same numbers, the bar lights round(130/600 × 14), which is 3 of its 14 pixels.
        int bar = shown && total > 0 ? Math.round(cooked / (float) total * BAR_LENGTH) : 0;
        // A minute or more shows as minutes and zero-padded seconds, so 75 becomes 1:15.
        String text = seconds >= 60 ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds > 0 ? Integer.toString(seconds) : "";
        String dial = bar + "/" + text;
        // The shapes are rebuilt only when the bar or the text changes, which is at most a few
        // times a second.
        if (!dial.equals(drawnDial)) {
            drawnDial = dial;
            MeshShape.Builder track = MeshShape.builder();
            PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
            view.node("dial_track").ifPresent(node -> node.setShape(track.build(), BADGE_TEXTURE, true));
            // The bar's fill and the time share one shape.
            MeshShape.Builder lit = MeshShape.builder();
            if (bar > 0) {
                PotBehavior.pixels(lit, BAR_LEFT, BAR_TOP, bar, 1);
            }
            text(lit, text);
            // A null shape clears the dial when there is neither bar nor text to draw.
            view.node("dial").ifPresent(node -> node.setShape(
                    bar <= 0 && text.isEmpty() ? null : lit.build(), BADGE_TEXTURE, true));
        }
        view.node("dial_track").ifPresent(node -> node.setVisible(shown));
        view.node("dial").ifPresent(node -> node.setVisible(shown));

        // The unlit flame blinks while the pot is cold; the lit one shows while it is heated.
        view.node("flame").ifPresent(node -> node.setVisible(shown && !heated
                && Mth.sin(clock * 6) > 0));
        view.node("flame_lit").ifPresent(node -> node.setVisible(shown && heated));

        view.node("preview").ifPresent(node -> {
            node.setVisible(shown);
            if (!shown) {
                return;
            }
            // The item's model is swapped only when the dish changes. The tooltip is refreshed
            // every frame with the seconds left.
            if (shownDish != dish.getItem()) {
                shownDish = dish.getItem();
                node.setVisual(Visual.ofItem(shownDish).withAnchor(ICON_MIDDLE));
            }
            node.setTooltip(seconds > 0
                    ? Component.translatable("handson_delight.pot.cooking", dish.getHoverName(), seconds)
                    : dish.getHoverName());
        });
    }

    /** The dish the pot is boiling; EMPTY when nothing is cooking. */
    private static ItemStack cooking(KitchenYoukaiPot pot) {
        // The first dish whose id matches is shown. An id with no matching dish gives EMPTY, which
        // hides the badge.
        ResourceLocation id = pot.handson$cooking();
        if (id == null) {
            return ItemStack.EMPTY;
        }
        return pot.handson$dishes().stream().filter(dish -> dish.id().equals(id)).findFirst()
                .map(KitchenYoukaiPot.Dish::result).orElse(ItemStack.EMPTY);
    }

    /** A time label, centred: digits four pixels apart, the colon drawn thin. */
    static void text(MeshShape.Builder shape, String text) {
        // The width is each glyph's width plus a gap, minus the trailing gap: digits count 3 and
        // the colon 1. For '1:15' this is 13, and x starts at −6 − 1, which is −7.
        int width = -1;
        for (char c : text.toCharArray()) {
            width += (c == ':' ? 1 : 3) + 1;
        }
        int x = -width / 2 - width % 2;
        for (char c : text.toCharArray()) {
            // Only digits and ':' are expected. Any other character would index DIGITS out of
            // range.
            String[] glyph = c == ':' ? COLON : PotBehavior.DIGITS[c - '0'];
            glyph(shape, glyph, x, TEXT_TOP);
            x += glyph[0].length() + 1;
        }
    }

    /** Draws a glyph's {@code #} cells as one-pixel squares. */
    static void glyph(MeshShape.Builder shape, String[] rows, int left, int top) {
        // Each '#' becomes a 1 by 1 square at left + column, top + row, and every other character
        // leaves a gap.
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                if (rows[row].charAt(column) == '#') {
                    PotBehavior.pixels(shape, left + column, top + row, 1, 1);
                }
            }
        }
    }

    /**
     * Shows an item on a node: as voxels of its icon where it has one, otherwise as the item's own
     * model.
     */
    static void show(NodeView node, ItemStack stack, float size) {
        // An item with a voxel icon is built from it at the given size. Any other item falls back
        // to its model, pivoted at (8, 8, 8).
        Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(stack);
        if (icon.isPresent()) {
            // Shape and visual are never shown together.
            node.setVisual(null);
            node.setShape(ItemVoxels.build(icon.get(), size, List.of(), 0), icon.get().sprite());
        } else {
            node.setShape(null, null);
            node.setVisual(Visual.ofItem(stack.getItem()).withAnchor(new Vector3f(8, 8, 8)));
        }
        // Back to white either way.
        node.setTint(0xffffffff);
    }

    /**
     * Stacks are compared in order with ItemStack.matches, so a different count or order also
     * counts as a change.
     */
    private static boolean sameStacks(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.matches(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }
}
