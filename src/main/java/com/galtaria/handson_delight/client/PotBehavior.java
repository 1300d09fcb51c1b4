/*
 * Drives the client-side scene of a Farmer's Delight cooking pot and of the copper, monster and
 * alchemist pots, which differ by Shape. The pot's body is painted by its own block entity
 * renderer through PotBody, and PotLookCheck warns once per model when another pack draws the
 * pot. Each frame the broth is coloured from the meal or the ingredients, the meal's cooked
 * pieces float on it, it boils with the heat, and the spoon follows the cursor during a stroke,
 * reporting the stir to the server, or follows the stir the server reports. Ingredients that sink
 * into the broth are brought in by a hand per slot: poured, shaken or cracked over the pot, and a
 * click on the sunk surface asks for them back. The badge shows the
 * dish cooking, the time left as a bar and digits, the heat flame and the stars the stirring has
 * earned, or the grade of a finished meal. The recipe book comes from PotBook, and on the
 * alchemist pot PotScroll hangs, sways and lights the school's scroll. The pixel glyphs and the
 * pixels helper here are shared by every station's badge.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.Floater;
import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;
import com.galtaria.handson_delight.station.ScrollPot;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * The cooking pot's station scene: the broth, the spoon, the badge, the recipe book and, on the
 * alchemist pot, the hung scroll.
 */
public final class PotBehavior implements StationBehavior {

    /** The four pots: how many ingredient slots the book counts with, and whether a scroll hangs. */
    public enum Shape {
        COOKING_POT(CookingPotStation.SLOTS, false),
        COPPER_POT(CookingPotStation.COPPER_SLOTS, false),
        MONSTER_POT(CookingPotStation.SLOTS, false),
        ALCHEMIST_POT(CookingPotStation.SLOTS, true);

        final int slots;
        final boolean scroll;

        Shape(int slots, boolean scroll) {
            this.slots = slots;
            this.scroll = scroll;
        }
    }

    /** Five-row pixel digits 0 to 9, three columns wide, where '#' is a lit pixel. */
    public static final String[][] DIGITS = {
            {"###", "#.#", "#.#", "#.#", "###"},
            {".#.", "##.", ".#.", ".#.", "###"},
            {"###", "..#", "###", "#..", "###"},
            {"###", "..#", ".##", "..#", "###"},
            {"#.#", "#.#", "###", "..#", "..#"},
            {"###", "#..", "###", "..#", "###"},
            {"###", "#..", "###", "#.#", "###"},
            {"###", "..#", ".#.", ".#.", ".#."},
            {"###", "#.#", "###", "#.#", "###"},
            {"###", "#.#", "###", "..#", "###"}
    };

    /** The heat flame, five columns by seven rows. */
    public static final String[] FLAME = {
            "..#..", "..##.", ".###.", ".####", "##.##", "#...#", ".###."
    };

    /** A star, five by five. */
    public static final String[] STAR = {
            "..#..", ".###.", "#####", ".###.", ".#.#."
    };

    /** The badge's parts, scaled with the book and drawn over everything else. */
    private static final String[] BADGE_PARTS = {
            "badge", "dial_track", "dial", "flame", "flame_lit", "preview", "stars", "stars_open"
    };

    /** A plain white sprite the badge parts are tinted over. */
    private static final ResourceLocation BADGE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");

    /** The badge's colours: plate, lit bar and digits, track, lit flame, earned and open stars. */
    private static final int PLATE_COLOR = 0x8c1e140c, DIAL_COLOR = 0xffffcb6b, TRACK_COLOR = 0x50fff2dc,
            FLAME_COLOR = 0xffff9a3c, STAR_COLOR = 0xffffd34a;

    /** Badge rows: the flame's top, the stars' and the cook bar's; the time label sits below. */
    private static final int FLAME_TOP = -15, STARS_TOP = 3, BAR_TOP = 10;

    /** The cook bar's left end and full length. */
    private static final int BAR_LEFT = -7, BAR_LENGTH = 14;

    /** The broth's floor and how high a full tank stands over it, in pixels. */
    private static final float BROTH_FLOOR = 2f, BROTH_DEPTH = 7f;

    /** How far the spoon reaches from the centre, and the height it is held at. */
    private static final float SPOON_REACH = 3f, SPOON_Y = 6f;

    /** The spoon's lean at rest, and while stirring, in degrees. */
    private static final float REST_LEAN = 20f, STIR_LEAN = 8f;

    /** How often a stir is reported, and how far the spoon must travel first (pixels). */
    private static final float SEND_INTERVAL = 0.1f, SEND_TRAVEL = 0.2f;

    /** The swirl halves every this many seconds once the stirring stops. */
    private static final float SWIRL_HALF_LIFE = 0.9f;

    /** The broth with nothing in it. */
    private static final int WATER = 0x3f76e4;

    /** The broth's alpha. */
    private static final int BROTH_ALPHA = 0xd8;

    /** How big a hand's vessel, seasoning or egg is drawn, and the egg's inside. */
    private static final float HAND_SIZE = 3.4f, INSIDE_SIZE = 3f;

    /** Where poured, shaken and cracked ingredients go in, and the rim an egg is knocked on. */
    private static final Vector3f INTO = new Vector3f(8, 0, 8), RIM = new Vector3f(12.5f, 9f, 8f);

    /** The preview's pivot: the middle of the item model. */
    private static final Vector3f ICON_MIDDLE = new Vector3f(8, 8, 8);

    private final RecipeBook book;
    /** Null on a pot that hangs no scroll. */
    private final PotScroll scroll;

    /** Run time since the behaviour was made. */
    private float clock;
    /** The spoon's stroke is down. */
    private boolean stroking;
    /** Where the spoon's tip is, pixels from the pot's centre. */
    private float tipX, tipZ;
    /** The broth's stir strength, 0 to 1, and the way it turns. */
    private float swirl, swirlSign = 1;
    private float sendClock, sendTravel;
    /** Fractional counters for the boil's bubbles and bursts. */
    private float bubbles;
    /** The ingredients seen last tick, to hear something go in. */
    private int shownIngredients = -1;
    /** The dial last drawn, the stars last drawn, and the item the preview shows. */
    private String drawnDial = "", drawnStars = "";
    private Item shownDish;
    /** The meal whose pieces float, and the colour they were cut for. */
    private ItemStack floating = ItemStack.EMPTY;
    private int floatingFor;
    private final Matrix4f potInverse = new Matrix4f();
    /** Each ingredient slot's stack as last seen, and the hand motion bringing it in. */
    private ItemStack[] seen = new ItemStack[0];
    private KitchenMotions.Motion[] going = new KitchenMotions.Motion[0];
    /** The broth's height, as of the last frame. */
    private float liquidY = BROTH_FLOOR;

    public PotBehavior(StationView view) {
        this(view, Shape.COOKING_POT);
    }

    public PotBehavior(StationView view, Shape shape) {
        this.book = new RecipeBook(new PotBook(shape.slots));
        this.scroll = shape.scroll ? new PotScroll() : null;
    }

    /** The pot at the station's block, or null. */
    private static KitchenPot pot(StationView view) {
        return KitchenPot.of(view.level().getBlockEntity(view.pos()));
    }

    /** Adds a flat, front-facing rectangle of whole pixels, rows counted downwards. */
    public static void pixels(MeshShape.Builder shape, int x, int y, int width, int height) {
        float left = x, right = x + width, top = -y, bottom = -(y + height);
        shape.corner(left, top, 0, 0, 0, 0, 0, 1)
                .corner(left, bottom, 0, 0, 1, 0, 0, 1)
                .corner(right, bottom, 0, 1, 1, 0, 0, 1)
                .corner(right, top, 0, 1, 0, 0, 0, 1);
    }

    @Override
    public void onSceneReady(StationView view) {
        stroking = false;
        drawnDial = "";
        drawnStars = "";
        shownDish = null;
        floating = ItemStack.EMPTY;
        seen = new ItemStack[0];
        view.node("body").ifPresent(node -> node.setPainter(new PotBody(view, node)));
        view.node("book_open").ifPresent(node -> node.setPainter(book));
        view.node("dial").ifPresent(node -> node.setTint(DIAL_COLOR));
        view.node("dial_track").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("flame_lit").ifPresent(node -> node.setTint(FLAME_COLOR));
        view.node("stars").ifPresent(node -> node.setTint(STAR_COLOR));
        view.node("stars_open").ifPresent(node -> node.setTint(TRACK_COLOR));
        view.node("badge").ifPresent(node -> {
            node.setTint(PLATE_COLOR);
            MeshShape.Builder plate = MeshShape.builder();
            // The plate with its corners taken off by a narrower strip above and below.
            pixels(plate, -10, -17, 20, 36);
            pixels(plate, -9, -18, 18, 1);
            pixels(plate, -9, 19, 18, 1);
            node.setShape(plate.build(), BADGE_TEXTURE, true);
        });
        MeshShape.Builder flame = MeshShape.builder();
        YoukaiPotBehavior.glyph(flame, FLAME, -2, FLAME_TOP);
        MeshShape flameShape = flame.build();
        view.node("flame").ifPresent(node -> node.setShape(flameShape, BADGE_TEXTURE, true));
        view.node("flame_lit").ifPresent(node -> node.setShape(flameShape, BADGE_TEXTURE, true));
        for (String part : BADGE_PARTS) {
            view.node(part).ifPresent(node -> node.setOnTop(true));
        }
        if (scroll != null) scroll.ready(view);
    }

    @Override
    public void onOpen(StationView view) {
        book.opened(view);
        if (scroll != null) scroll.opened(view);
    }

    @Override
    public void onClose(StationView view) {
        book.shut(view);
        stroking = false;
    }

    @Override
    public void tick(StationView view) {
        KitchenPot pot = pot(view);
        if (pot != null) PotLookCheck.check(view.level().getBlockState(view.pos()), pot.handson$blockEntity());
        if (scroll != null) scroll.refresh(view, false);
        // Something going in is heard with a plop.
        int ingredients = 0;
        for (ItemStack stack : view.state().getItems(CookingPotStation.INGREDIENTS)) {
            ingredients += stack.getCount();
        }
        if (shownIngredients >= 0 && ingredients > shownIngredients) {
            view.playSound(PotSounds.PLOP, "broth", 0.5f, 0.9f + view.level().getRandom().nextFloat() * 0.2f);
        }
        shownIngredients = ingredients;
        arrivals(view);
    }

    /**
     * A slot taking something new that sinks into the broth brings it in by hand: poured,
     * shaken or cracked over the pot. What sinks is not shown on its slot's item node.
     */
    private void arrivals(StationView view) {
        ItemStack[] now = view.state().getItems(CookingPotStation.INGREDIENTS);
        boolean first = seen.length != now.length;
        if (first) {
            for (KitchenMotions.Motion motion : going) {
                if (motion != null) motion.stop();
            }
            seen = new ItemStack[now.length];
            going = new KitchenMotions.Motion[now.length];
        }
        for (int slot = 0; slot < now.length; slot++) {
            ItemStack stack = now[slot];
            boolean sinks = PotLogic.sinks(stack);
            view.node("item_" + slot).ifPresent(node -> node.setVisible(!sinks));
            boolean fresh = !first && !stack.isEmpty() && !ItemStack.isSameItem(stack, seen[slot]);
            seen[slot] = stack.copy();
            if (fresh && sinks && view.isFocused()) bringIn(view, slot, stack, now.length);
        }
    }

    private void bringIn(StationView view, int slot, ItemStack stack, int slots) {
        NodeView hand = view.node("hand_" + slot).orElse(null);
        if (hand == null) return;
        if (going[slot] != null) going[slot].stop();
        Vector3f from = FromPlayer.point(view, 16f, slot, slots).orElse(new Vector3f(8, 16, 0));
        Vector3f onto = new Vector3f(INTO).add((slot % 3 - 1) * 1.5f, 0, 0);
        NodeView broth = view.node("broth").orElse(null);
        NodeView spill = view.node("spill_" + slot).orElse(null);
        if (KitchenLooks.isCracked(stack) && spill != null) {
            going[slot] = new KitchenMotions.Crack(hand, spill, stack, from, RIM, onto, () -> liquidY,
                    broth, HAND_SIZE, INSIDE_SIZE, true, 0);
        } else if (KitchenLooks.isPoured(stack)) {
            going[slot] = new KitchenMotions.Pour(hand, "pour_" + slot, stack, from, onto, () -> liquidY,
                    CookingPotStation.BROTH, HAND_SIZE, -1, 0).lipAtLeast(RIM.y + 1);
        } else {
            going[slot] = new KitchenMotions.Shake(hand, stack, from, onto, () -> liquidY, broth,
                    HAND_SIZE * 0.8f, -1, 0);
        }
    }

    @Override
    public void frame(StationView view, float dt) {
        clock += dt;
        KitchenPot pot = pot(view);
        boolean heated = view.state().getControl(CookingPotStation.HEATED) > 0.5f;
        float progress = view.state().getControl(CookingPotStation.PROGRESS);
        boolean cooking = heated && progress > 0f;
        liquidY = BROTH_FLOOR + BROTH_DEPTH * view.state().getTank(CookingPotStation.BROTH).amount() / 100f;
        for (int slot = 0; slot < going.length; slot++) {
            if (going[slot] != null && !going[slot].frame(view, dt)) going[slot] = null;
        }

        moveSpoon(view, dt, liquidY);
        broth(view, dt, heated, cooking);

        book.frame(view, dt);
        float appear = RecipeBook.appear(view);
        boolean here = view.isInUse() && RecipeBook.isWorkedAt(view) && appear > RecipeBook.SPECK;
        badge(view, pot, here, heated);
        for (String part : BADGE_PARTS) {
            view.node(part).ifPresent(node -> node.scaleTo(appear, 0));
        }
        if (scroll != null) {
            scroll.frame(view, dt, heated, cooking, liquidY);
            // The waiting school shows only on the badge, so it is looked up only while the badge can show.
            scroll.badge(view, here, here ? waitingSchool(view, pot) : null);
        }
    }

    /** The school of the scroll the pot's ingredients wait for, or null. */
    private static ResourceLocation waitingSchool(StationView view, KitchenPot pot) {
        ScrollPot scrolls = pot == null ? null : ScrollPot.of(pot.handson$blockEntity());
        if (scrolls == null) return null;
        Optional<RecipeHolder<CookingPotRecipe>> waiting = scrolls.handson$waiting(view.level(),
                List.of(view.state().getItems(CookingPotStation.INGREDIENTS)));
        return waiting.map(recipe -> scrolls.handson$schoolFor(recipe.value())).orElse(null);
    }

    /** Colours the broth, floats the meal's pieces on it and boils it with the heat. */
    private void broth(StationView view, float dt, boolean heated, boolean cooking) {
        NodeView broth = view.node("broth").orElse(null);
        if (broth == null) return;
        ItemStack meal = view.state().getItem(CookingPotStation.MEAL_SLOT);
        List<ItemStack> in = List.of(view.state().getItems(CookingPotStation.INGREDIENTS));
        boolean empty = in.stream().allMatch(ItemStack::isEmpty);
        int color = !meal.isEmpty() ? FoodColors.broth(view.level(), meal)
                : empty ? WATER : FoodColors.mix(in);
        broth.setLiquidColor(BROTH_ALPHA << 24 | color & 0xFFFFFF);
        // The meal's pieces are cut again only when the meal or its colour changes.
        if (!ItemStack.isSameItem(meal, floating) || color != floatingFor) {
            floating = meal.copy();
            floatingFor = color;
            List<Floater> pieces = meal.isEmpty() ? List.of()
                    : CookedPieces.of(view.level(), meal, color);
            broth.setFloating(pieces, pieces.size());
        }
        float boil = scroll == null ? 1f : scroll.boil();
        broth.setAgitation(cooking ? 0.06f * boil : heated ? 0.02f : 0f);
        broth.setEdgeBoil(cooking ? 0.12f * boil : 0f);
        swirl *= (float) Math.pow(0.5, dt / SWIRL_HALF_LIFE);
        broth.setCurrent((0.05f + swirl * 1.5f) * swirlSign);

        // Bubbles rise while it cooks, with a burst now and then; a heated pot simmers.
        view.loopSound("broth", PotSounds.BODY, heated ? 0.35f : 0f, cooking ? 1f : 0.85f);
        if (!heated) return;
        RandomSource random = view.level().getRandom();
        bubbles += dt * (cooking ? 6f : 1.5f) * boil;
        while (bubbles >= 1f) {
            bubbles -= 1f;
            view.spawnOnLiquid(DiegesisParticles.BUBBLE, "broth", 1, 0xFF000000 | color, new Vector3f(0, 0.5f, 0));
            if (cooking && random.nextInt(6) == 0)
                view.playSound(PotSounds.BURST, "broth", 0.25f, 0.8f + random.nextFloat() * 0.4f);
            else if (random.nextInt(10) == 0)
                view.playSound(PotSounds.BLUB, "broth", 0.2f, 0.9f + random.nextFloat() * 0.2f);
        }
        if (cooking && random.nextInt(12) == 0)
            view.spawnAtLiquidEdge(DiegesisParticles.STEAM, "broth", 1, 0xa0ffffff, 1f);
    }

    /**
     * While a stroke is down the spoon follows the cursor on the broth, within its reach, and
     * reports the spot; otherwise it follows the stir the server reports, or rests in the middle.
     */
    private void moveSpoon(StationView view, float dt, float liquidY) {
        NodeView spoon = view.node("spoon").orElse(null);
        if (spoon == null) return;
        boolean stirred = view.state().getControl(CookingPotStation.STIRRING) > 0.5f;
        boolean hand = stroking && view.isFocused();
        float wantX = 0, wantZ = 0;
        if (hand) {
            Optional<Vector3f> cursor = view.cursorOn(liquidY);
            if (cursor.isPresent()) {
                // Brought into the pot's frame, measured from its centre.
                Vector3f at = view.node("body").map(body -> potInverse.set(body.sceneMatrix()).invert()
                        .transformPosition(new Vector3f(cursor.get()))).orElse(cursor.get().sub(8, 0, 8));
                float distance = (float) Math.hypot(at.x, at.z);
                float shorter = distance > SPOON_REACH ? SPOON_REACH / distance : 1f;
                wantX = at.x * shorter;
                wantZ = at.z * shorter;
            }
        } else if (stirred) {
            wantX = view.state().getControl(CookingPotStation.SPOON_X) * SPOON_REACH;
            wantZ = view.state().getControl(CookingPotStation.SPOON_Z) * SPOON_REACH;
        }
        float follow = 1f - (float) Math.exp(-dt * (hand ? 18f : 6f));
        float stepX = (wantX - tipX) * follow, stepZ = (wantZ - tipZ) * follow;
        float across = tipX * stepZ - tipZ * stepX;
        tipX += stepX;
        tipZ += stepZ;
        float moved = (float) Math.hypot(stepX, stepZ);
        if ((hand || stirred) && dt > 0) {
            if (moved > 0.02f && Math.abs(across) > 0.001f) swirlSign = Math.signum(across);
            swirl = Math.max(swirl, Math.min(1f, moved / dt / 7f));
            if (moved > 0.005f)
                view.node("broth").ifPresent(node -> node.leaveWake(8 + tipX, 8 + tipZ));
        }
        if (hand) report(view, moved, dt);
        float reach = (float) Math.hypot(tipX, tipZ) / SPOON_REACH;
        spoon.moveTo(8 + tipX, SPOON_Y, 8 + tipZ, 0);
        spoon.rotateTo(Mth.lerp(reach, REST_LEAN, STIR_LEAN), (float) Math.toDegrees(Math.atan2(tipX, tipZ)), 0, 0);
        view.loopSound("stir", PotSounds.STIR, swirl * 0.7f, 0.9f + 0.15f * swirl);
    }

    /** Sends the spoon's spot home, at most every SEND_INTERVAL and once it has moved enough. */
    private void report(StationView view, float moved, float dt) {
        sendClock -= dt;
        sendTravel += moved;
        if (sendClock > 0 || sendTravel < SEND_TRAVEL) return;
        sendClock = SEND_INTERVAL;
        sendTravel = 0;
        CompoundTag where = new CompoundTag();
        where.putFloat(CookingPotStation.STIR_X, tipX / SPOON_REACH);
        where.putFloat(CookingPotStation.STIR_Z, tipZ / SPOON_REACH);
        // The client's own clock in ticks, which the server trusts only as far as its own.
        where.putFloat(CookingPotStation.STIR_AT, clock * 20f);
        view.sendAction(CookingPotStation.ACTION_STIR, where);
    }

    /**
     * The badge: the dish cooking or done, the time left as a bar and digits, the heat flame, and
     * the stars earned by stirring, or the grade of a finished meal.
     */
    private void badge(StationView view, KitchenPot pot, boolean here, boolean heated) {
        ItemStack meal = view.state().getItem(CookingPotStation.MEAL_SLOT);
        // The recipe search runs only while the badge can show, not every frame.
        ItemStack dish = pot == null || !here ? ItemStack.EMPTY : cooking(view, pot);
        boolean done = dish.isEmpty() && !meal.isEmpty();
        ItemStack shown = done ? meal : dish;
        boolean visible = here && !shown.isEmpty();
        view.node("badge").ifPresent(node -> node.setVisible(visible));

        CompoundTag data = view.state().data();
        float progress = view.state().getControl(CookingPotStation.PROGRESS);
        int seconds = visible && !done && heated ? Math.max(1, data.getInt(CookingPotStation.COOK_LEFT) / 20) : 0;
        int bar = visible && !done ? Math.round(progress * BAR_LENGTH) : 0;
        String text = seconds >= 60 ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds > 0 ? Integer.toString(seconds) : "";
        String dial = bar + "/" + text;
        if (!dial.equals(drawnDial)) {
            drawnDial = dial;
            MeshShape.Builder track = MeshShape.builder();
            pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
            view.node("dial_track").ifPresent(node -> node.setShape(track.build(), BADGE_TEXTURE, true));
            MeshShape.Builder lit = MeshShape.builder();
            if (bar > 0) pixels(lit, BAR_LEFT, BAR_TOP, bar, 1);
            YoukaiPotBehavior.text(lit, text);
            view.node("dial").ifPresent(node -> node.setShape(bar <= 0 && text.isEmpty() ? null : lit.build(),
                    BADGE_TEXTURE, true));
        }
        view.node("dial_track").ifPresent(node -> node.setVisible(visible && !done));
        view.node("dial").ifPresent(node -> node.setVisible(visible && !done));
        // The unlit flame blinks while the pot is cold.
        view.node("flame").ifPresent(node -> node.setVisible(visible && !done && !heated && Mth.sin(clock * 6) > 0));
        view.node("flame_lit").ifPresent(node -> node.setVisible(visible && !done && heated));

        // Earned stars out of those open to the cook; a finished meal shows its grade.
        int open = Mth.clamp(data.getInt(CookingPotStation.OPEN_STARS), 1, 3);
        int earned = done ? data.getInt(CookingPotStation.GRADE)
                : Mth.floor(view.state().getControl(CookingPotStation.STARS));
        earned = Mth.clamp(earned, 0, 3);
        String stars = earned + "/" + (done ? earned : open);
        if (!stars.equals(drawnStars)) {
            drawnStars = stars;
            int lit = earned, opened = done ? earned : Math.max(open, earned);
            view.node("stars").ifPresent(node -> node.setShape(stars(0, lit), BADGE_TEXTURE, true));
            view.node("stars_open").ifPresent(node -> node.setShape(stars(lit, opened), BADGE_TEXTURE, true));
        }
        view.node("stars").ifPresent(node -> node.setVisible(visible));
        view.node("stars_open").ifPresent(node -> node.setVisible(visible && !done));

        view.node("preview").ifPresent(node -> {
            node.setVisible(visible);
            if (!visible) return;
            if (shownDish != shown.getItem()) {
                shownDish = shown.getItem();
                node.setVisual(Visual.ofItem(shownDish).withAnchor(ICON_MIDDLE));
            }
            node.setTooltip(seconds > 0
                    ? Component.translatable("handson_delight.pot.cooking", shown.getHoverName(), seconds)
                    : shown.getHoverName());
        });
    }

    /** Stars {@code from} up to {@code to} of the row of three, or null when there are none. */
    private static MeshShape stars(int from, int to) {
        if (to <= from) return null;
        MeshShape.Builder shape = MeshShape.builder();
        for (int star = from; star < to; star++) {
            YoukaiPotBehavior.glyph(shape, STAR, -8 + star * 6, STARS_TOP);
        }
        return shape.build();
    }

    /** The dish the pot's ingredients make, EMPTY when they make none. */
    private static ItemStack cooking(StationView view, KitchenPot pot) {
        return pot.handson$findRecipe(view.level(), List.of(view.state().getItems(CookingPotStation.INGREDIENTS)))
                .map(recipe -> pot.handson$resultOf(recipe.value(), view.level().registryAccess()))
                .orElse(ItemStack.EMPTY);
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        if (event instanceof SceneEvent.Stroke stroke && "spoon".equals(stroke.node())) {
            stroking = stroke.phase() != SceneEvent.Stroke.Phase.END && pot(view) != null;
        } else if (event instanceof SceneEvent.Click click) {
            if ("book_open".equals(click.node())) {
                book.click(view, click.button());
            } else if ("sunk".equals(click.node())) {
                // A click on the soup's surface asks for what sank in back out.
                view.sendAction(CookingPotStation.ACTION_TAKE_BACK, new CompoundTag());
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
        return "book_open".equals(node) && book.scroll(amount);
    }

    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }
        if (scroll != null && scroll.click(view, stack)) return true;
        // A container clicked on the broth is filled from the meal.
        KitchenPot pot = pot(view);
        if ("broth".equals(node) && pot != null && !pot.handson$meal().isEmpty() && pot.handson$isContainerValid(stack)) {
            CompoundTag how = new CompoundTag();
            how.putBoolean(CookingPotStation.SCOOP_ALL, shift);
            view.sendAction(CookingPotStation.ACTION_SCOOP, how);
            return true;
        }
        return false;
    }

    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        // A shift-clicked container serves the meal from the inventory.
        KitchenPot pot = pot(view);
        if (pot == null || pot.handson$meal().isEmpty() || !pot.handson$isContainerValid(stack)) return false;
        CompoundTag how = new CompoundTag();
        how.putBoolean(CookingPotStation.FROM_INVENTORY, true);
        how.putBoolean(CookingPotStation.SCOOP_ALL, true);
        view.sendAction(CookingPotStation.ACTION_SCOOP, how);
        return true;
    }

    @Override
    public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
        if (CookingPotStation.EFFECT_SCOOPED.equals(effect)) {
            view.playSound(PotSounds.SCOOP, "broth", 0.6f, 1f);
            view.node("broth").ifPresent(broth -> broth.ripple(8, 8, 0.5f));
        }
    }
}
