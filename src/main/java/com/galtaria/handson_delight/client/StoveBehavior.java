/*
 * Draws and animates the client side of a stove grill with six places, reconciling the server's
 * station state with what each place currently shows. Every state change, tick and scene rebuild
 * runs through refresh, which redraws only places whose stack or coarse cooking step changed, and
 * flies new arrivals in. Animations and sounds that must happen later are queued as steps on a
 * local clock; frame advances that clock, runs due steps and drives the heat particles and sizzle.
 * Clicks, item clicks and shift-clicks become "place", "turn" and "take" actions for the server.
 * Server effects come back through onEffect to play turns, takes, refusals and finished pieces,
 * using three round-robin lift nodes as ghosts.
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
import com.galtaria.handson_delight.station.StoveCooking;
import com.galtaria.handson_delight.station.StoveStation;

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

import org.joml.Vector3f;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

/**
 * Client side of the stove: draws the pieces on the grill, animates placing, turning and taking
 * them, and plays the heat, steam, smoke and sizzle of cooking.
 */
public final class StoveBehavior implements StationBehavior {

    /** Base of the pause before the same piece can be turned again. */
    private static final float TURN_TIME = 0.2F;

    /** How far a turn lifts a piece off the grill. */
    private static final float TURN_LIFT = 3.0F;

    /** How many pieces a grill carries. */
    private static final int SLOTS = 6;

    /** How big the food looks on the grill. */
    private static final float FOOD_SIZE = 5.0F;

    /** Height of a piece resting on the grill. */
    private static final float FOOD_HEIGHT = 16.02F;

    /** Seared. */
    private static final int COOKED = 0xFFB8875C;

    /** How strongly the sear tint is applied. */
    private static final float DARKEN = 0.7F;

    /** How long the food is off the grill in the air. */
    private static final float FLIGHT = 0.3F;

    /** How far above the grill a piece starts, before it falls onto it. */
    private static final float DROP = 4.0F;

    /** How long that fall takes. */
    private static final float FALL = 0.2F;

    /** Each piece but the first waits this much longer, so they land one at a time. */
    private static final float STAGGER = 0.14F;

    /** Longer when it came from the player's side. */
    private static final float REACH_FALL = 0.32F;

    /** How long a taken piece takes to rise and vanish. */
    private static final float AWAY = 0.3F;

    /** Heat wisps per second while lit. */
    private static final float SHIMMER_RATE = 1.6F;

    /**
     * Steam puffs per second for each piece still cooking; heat multiplies it by the number of
     * such pieces, so two pieces steam twice as often.
     */
    private static final float VAPOUR_RATE = 0.9F;

    /**
     * Smoke puffs per second for each piece waiting to be turned, multiplied by the waiting count
     * in the same way.
     */
    private static final float SMOKE_RATE = 2.5F;
    /**
     * Seconds between sizzle sounds while pieces cook but none waits to be turned.
     */
    private static final float SIZZLE = 1.6F;

    /** Food waiting to be turned sizzles more often. */
    private static final float SIZZLE_BURNING = 1.1F;

    /**
     * Supplies the recipe pages; the book is painted onto the "book_open" node once the scene is
     * ready.
     */
    private final StoveBook pages = new StoveBook();
    private final RecipeBook book = new RecipeBook(pages);

    /** Which items the stove can grill, cached while the station is open. */
    private final Map<Item, Boolean> usable = new HashMap<>();

    /**
     * Drives every random offset, wobble and pitch variation in this class.
     */
    private final RandomSource random = RandomSource.create();

    /** What each place of the grill is currently showing, and when it was last turned — so a
     *  flip is never turned again by the snapshot that comes back for it. */
    private final ItemStack[] shown = new ItemStack[SLOTS];
    /**
     * The stack shownDone was last worked out for, compared by reference; refresh stores a fresh
     * copy on every change, so a new reference always forces a recheck.
     */
    private final ItemStack[] doneFor = new ItemStack[SLOTS];
    private final boolean[] shownDone = new boolean[SLOTS];
    /**
     * Cooking progress of the upper side as last drawn; -1 means nothing judged yet, which no real
     * progress matches.
     */
    private final float[] shownUp = new float[SLOTS];
    /**
     * Until the clock passes this, refresh keeps the drawn progress instead of the server's, so a
     * turn's mid-flip swap is not overwritten early.
     */
    private final float[] heldUntil = new float[SLOTS];
    /**
     * Clock time of the last turn per place; starting at -10 lets the very first click turn a
     * piece even at clock 0.
     */
    private final float[] turnedAt = new float[SLOTS];

    /** Delayed actions, run once the clock reaches them. */
    private record Step(float at, Runnable run) {}
    /**
     * Pending delayed actions, each with an absolute clock time; frame runs and removes them once
     * due.
     */
    private final List<Step> steps = new ArrayList<>();

    /** Set when the scene is rebuilt, so what is already on the grill appears without flying
     *  in; cleared after the next refresh. */
    private boolean quiet = true;

    /**
     * Seconds accumulated from frame deltas; all delays, turn pauses and holds are measured
     * against it.
     */
    private float clock;
    /** Accumulators for heat shimmer, steam and smoke particles. */
    private float shimmer;
    private float vapour;
    private float smoke;
    /** Seconds until the next sizzle. */
    private float sizzle;
    /** The lift node used last for a ghost. */
    private int ghost;

    /**
     * Every place starts empty and long since turned, so the first refresh sees all present food
     * as new.
     */
    public StoveBehavior(StationView view) {
        Arrays.fill(shown, ItemStack.EMPTY);
        Arrays.fill(turnedAt, -10F);
    }

    @Override
    public void onSceneReady(StationView view) {
        // A rebuilt scene forgets what was drawn and queued; the -1 progress and quiet flag let
        // the next refresh redraw everything in place without landing animations.
        Arrays.fill(shown, ItemStack.EMPTY);
        Arrays.fill(shownUp, -1F);
        steps.clear();
        quiet = true;
        view.node("book_open").ifPresent(page -> page.setPainter(book));
        refresh(view);
    }

    @Override
    public void onOpen(StationView view) {
        // The book is told first; the filter cache is then cleared so grill checks are made
        // against the current level.
        book.opened(view);

        usable.clear();
        // Greys out inventory items the stove cannot grill, asking StoveCooking once per item type
        // and remembering the answer until the next open.
        view.setInventoryFilter(stack ->
                usable.computeIfAbsent(stack.getItem(),
                        item -> StoveCooking.canGrill(view.level(), stack)));

        /* Opened by using the stove with food in hand: put that food on the grill at once. */
        LocalPlayer player = Minecraft.getInstance().player;
        // Only when the station was opened by using the stove, the cursor holds nothing and the
        // stove block entity accepts the held item.
        if (player != null && view.openedByUse() && player.inventoryMenu.getCarried().isEmpty()
                && view.level().getBlockEntity(view.pos())
                        instanceof AbstractStoveBlockEntity stove
                && StoveCooking.takes(stove, player.getMainHandItem())) {
            // Reuses the shift-click path with the selected hotbar slot, so the held food is sent
            // as a "place" from that slot.
            onInventoryShiftClick(view, player.getInventory().selected,
                    player.getMainHandItem());
        }
    }

    @Override
    public void onClose(StationView view) {
        book.shut(view);
    }

    @Override
    public void onStateChanged(StationView view, StationState.Changes changes) {
        refresh(view);
    }

    @Override
    public void tick(StationView view) {
        // Refreshing every tick also catches held progress that has just been released, since no
        // state change arrives for that.
        refresh(view);

        /* Hide ghosts that have finished moving. */
        for (int i = 0; i < 3; i++) {
            view.node("lift_" + i)
                    .filter(node -> node.isVisible() && !node.isMoving())
                    .ifPresent(node -> node.setVisible(false));
        }
    }

    /** Reconcile what is there with what is shown, and fly the new things in. */
    private void refresh(StationView view) {
        // Progress per place lives in the state's data under keys like "up0", alongside "lit",
        // "down" and "by_hand" entries.
        StationState state = view.state();
        CompoundTag data = state.data();

        /* Count the new arrivals first: when more than one lands at once (outside the quiet
         * first refresh), they come from the player's side one after another. */
        int arriving = 0;
        // A place arrives when it was drawn empty and now holds something.
        for (int place = 0; place < SLOTS; place++) {
            ItemStack now = state.getItem(StoveStation.place(place));
            arriving += shown[place].isEmpty() && !now.isEmpty() ? 1 : 0;
        }
        // A single arrival, or any during the quiet first refresh, falls straight down instead of
        // coming from the player.
        boolean together = arriving > 1 && !quiet;
        int landing = 0;
        boolean lit = data.getBoolean("lit");

        for (int place = 0; place < SLOTS; place++) {
            ItemStack now = state.getItem(StoveStation.place(place));
            // During a turn's hold the drawn progress is kept; otherwise the server's value for
            // the upper side is used.
            float up = clock < heldUntil[place] ? shownUp[place] : data.getFloat("up" + place);
            boolean arrives = shown[place].isEmpty() && !now.isEmpty();

            // Skip places whose item and coarse cooking step are unchanged, so small progress
            // steps do not redraw every tick.
            if (ItemStack.isSameItemSameComponents(now, shown[place]) && look(up) == look(shownUp[place])) {
                continue;
            }
            // A copy, so later changes to the state's stack cannot alter what is recorded as
            // shown, and isShownDone sees a new reference.
            shown[place] = now.copy();
            shownUp[place] = up;

            int index = place;
            Optional<NodeView> node = view.node("piece_" + place);
            node.ifPresent(n -> draw(view, n, index));

            // Existing pieces, quiet rebuilds and places without a node are drawn but not
            // animated.
            if (!arrives || quiet || node.isEmpty()) continue;

            // With three arriving together the delays are 0, 0.14 and 0.28 seconds, so they land
            // one at a time.
            float delay = together ? landing * STAGGER : 0F;
            Vector3f from = together ? FromPlayer.offset(view, DROP, landing, arriving) : null;
            landing++;

            /* Out of sight until it lands. */
            node.get().setVisible(delay <= 0F);

            // Runs now or after the stagger; the check inside skips landing if the piece was taken
            // while it waited.
            Runnable lands = () -> {
                /* Taken in the meantime. */
                if (shown[index].isEmpty()) return;

                // The node is shown again here because delayed pieces were hidden until their
                // turn.
                node.get().setVisible(true);
                land(node.get(), from);

                /* Only a lit stove hisses when the piece lands. */
                if (lit) after(from == null ? FALL : REACH_FALL, () -> hitsTheGrill(view, index));
            };

            // The step queue keeps the delayed landing until the clock reaches it in frame.
            if (delay > 0F) after(delay, lands);
            else lands.run();
        }

        // Only the first refresh after a scene rebuild is quiet.
        quiet = false;
    }

    /** Coarse step of cooking progress; a change in it redraws the piece. */
    private static int look(float up) {
        // Progress below zero maps to -1, one or more to 100, anything else to twelfths; for
        // example 0.5 gives 6 and 0.55 also gives 6, so no redraw.
        return up < 0F ? -1 : up >= 1F ? 100 : Mth.floor(up * 12F);
    }

    /** A piece as it is drawn: raw, or cooked once its upper side is done, tinted by how seared
     *  it is. */
    private void draw(StationView view, NodeView node, int place) {
        // Empty places are hidden and left otherwise untouched.
        ItemStack stack = shown[place];
        node.setVisible(!stack.isEmpty());
        if (stack.isEmpty()) return;

        // A piece looks like its cooked result only once its upper side has reached full progress.
        boolean done = shownUp[place] >= 1F;
        // Raw pieces go through KitchenLooks.opened before being shown.
        ItemStack look = done ? cooked(view, stack) : KitchenLooks.opened(stack);
        Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(look);
        // Items with a voxel icon are built as a shape of FOOD_SIZE; otherwise the plain item
        // visual is used, anchored at the block centre.
        if (icon.isPresent()) {
            node.setVisual(null);
            node.setShape(ItemVoxels.build(icon.get(), FOOD_SIZE, List.of(), 0F),
                    icon.get().sprite());
        } else {
            node.setShape(null, null);
            node.setVisual(Visual.ofItem(look.getItem()).withAnchor(new Vector3f(8F, 8F, 8F)));
        }
        // The tint blends between the raw and cooked looks by the drawn progress, with COOKED and
        // DARKEN setting how the sear looks.
        node.setTint(KitchenLooks.fryingTint(stack, cooked(view, stack),
                shownUp[place], COOKED, DARKEN));

        // A moving node is left alone so a redraw in the middle of a landing or turn does not snap
        // it back.
        if (!node.isMoving()) {
            node.moveTo(0F, 0F, 0F, 0F);
            node.rotateTo(0F, yaw(place), 0F, 0F);
        }
    }

    private static ItemStack cooked(StationView view, ItemStack raw) {
        // Uses the skillet recipe's result for the stack, falling back to the raw stack when there
        // is no recipe or its result is empty.
        return SkilletCooking.recipe(view.level(), raw)
                .map(recipe -> recipe.getResultItem(view.level().registryAccess()))
                .filter(result -> !result.isEmpty())
                .orElse(raw);
    }

    /** A fixed small turn per place, so the pieces do not line up. */
    private static float yaw(int place) {
        // Always between -30 and 30 degrees; place 0 gives (0 - 20) * 1.5 = -30, place 1 gives
        // 7919 % 41 = 6, so (6 - 20) * 1.5 = -21.
        return (place * 7919 % 41 - 20) * 1.5F;
    }

    private static int mix(int from, int to, float amount) {
        int color = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = (from >> shift) & 0xFF;
            int b = (to >> shift) & 0xFF;
            color |= Math.round(a + (b - a) * amount) << shift;
        }
        return color;
    }

    /** Come down at its place on the grill. */
    private void land(NodeView node, Vector3f from) {
        // Without a player offset the piece drops DROP units straight onto its place with a low
        // hop.
        if (from == null) {
            /* Straight down from above its place. */
            node.moveTo(0F, DROP, 0F, 0F);
            // A 0.8 high arc over FALL seconds; the player-side path uses a 2 high arc over the
            // longer REACH_FALL.
            node.hopTo(0F, 0F, 0F, 0.8F, FALL);
        } else {
            /* From the player's side, in a higher arc. */
            node.moveTo(from.x, DROP, from.z, 0F);
            node.hopTo(0F, 0F, 0F, 2F, REACH_FALL);
        }
    }

    @Override
    public void frame(StationView view, float dt) {
        // Due steps are gathered before any runs, so steps they queue wait at least until the next
        // frame.
        clock += dt;

        if (!steps.isEmpty()) {
            List<Step> due = steps.stream().filter(step -> step.at() <= clock).toList();
            steps.removeAll(due);
            due.forEach(step -> step.run().run());
        }

        // Particles and sound follow frame time, not ticks, so they stay smooth at any frame rate.
        heat(view, dt);
        book.frame(view, dt);
    }

    /** The fire under the grill, and what is sitting on it doing something about that. */
    private void heat(StationView view, float dt) {
        CompoundTag data = view.state().data();
        // An unlit stove makes no heat effects and resets the sizzle timer, so relighting sizzles
        // at once.
        if (!data.getBoolean("lit")) {
            sizzle = 0F;
            return;
        }

        // At 1.6 wisps a second, a 0.05 second frame adds 0.08, giving one wisp about every 0.625
        // seconds; leftovers carry over.
        shimmer += dt * SHIMMER_RATE;
        while (shimmer >= 1F) {
            shimmer -= 1F;
            view.spawnParticles(HandsOnDelightClient.HEAT,
                    new Vector3f(8F + randomly(5.5F), 18.02F + 2F * random.nextFloat(),
                            8F + randomly(5.5F)),
                    new Vector3f(0F, 3F, 0F), 0.3F, 1, 0);
        }

        /* Whatever is cooking steams, and whatever waits to be turned smokes. */
        List<Integer> cooking = new ArrayList<>();
        List<Integer> waiting = new ArrayList<>();
        for (int place = 0; place < SLOTS; place++) {
            // Empty places and finished pieces neither steam nor smoke.
            if (shown[place].isEmpty() || isShownDone(view, place)) continue;
            /* A piece in the middle of a turn is off the grill. */
            if (clock - turnedAt[place] < FLIGHT) continue;
            // A piece waits when it is on the grill by hand, its lower side is done and its upper
            // side is not.
            boolean waits = data.getBoolean("by_hand" + place) && data.getFloat("down" + place) >= 1F
                    && data.getFloat("up" + place) < 1F;
            (waits ? waiting : cooking).add(place);
        }
        // With two cooking pieces the steam accumulator grows at 1.8 a second; each whole unit
        // spawns a puff over a random cooking piece.
        vapour += dt * VAPOUR_RATE * cooking.size();
        // The emptiness check stops the loop when nothing cooks, leaving the accumulator to carry
        // over.
        while (vapour >= 1F && !cooking.isEmpty()) {
            vapour -= 1F;
            view.spawnParticles(DiegesisParticles.STEAM,
                    onPiece(cooking.get(random.nextInt(cooking.size()))),
                    new Vector3f(randomly(0.4F), 2.2F, randomly(0.4F)), 0.4F, 1, 0x40FFFFFF);
        }
        smoke += dt * SMOKE_RATE * waiting.size();
        while (smoke >= 1F && !waiting.isEmpty()) {
            smoke -= 1F;
            view.spawnParticles(HandsOnDelightClient.PAN_SMOKE,
                    roundPiece(waiting.get(random.nextInt(waiting.size()))),
                    new Vector3f(randomly(0.5F), 4F, randomly(0.5F)), 0.3F, 1, 0);
        }

        // Nothing cooking resets the timer, so the next piece to land sizzles at once.
        if (cooking.isEmpty() && waiting.isEmpty()) {
            sizzle = 0F;
            return;
        }
        sizzle -= dt;
        // Waiting food sizzles louder, higher and every 1.1 seconds instead of 1.6.
        if (sizzle <= 0F) {
            boolean wants = !waiting.isEmpty();
            sizzle = wants ? SIZZLE_BURNING : SIZZLE;
            view.playSound(FarmersDelightContent.SKILLET_SIZZLE, "grill",
                    wants ? 0.3F : 0.15F, (wants ? 1.15F : 1F) + 0.1F * random.nextFloat());
        }
    }

    /** A piece landing on a lit grill hisses and steams. */
    private void hitsTheGrill(StationView view, int place) {
        // Two steam puffs and the add-food sound, played FALL or REACH_FALL after the landing
        // begins.
        view.spawnParticles(DiegesisParticles.STEAM, onPiece(place),
                new Vector3f(0F, 3F, 0F), 1.2F, 2, 0x50FFFFFF);
        view.playSound(FarmersDelightContent.SKILLET_ADD_FOOD, "grill", 0.45F, 1.05F + 0.1F * random.nextFloat());
    }

    /** Centre of a place on the grill. */
    private static Vector3f placeOf(int place) {
        // Places 0 to 2 form the back row at z 11.2 and 3 to 5 the front at z 4.8; place 4 sits at
        // x 8, z 4.8.
        return new Vector3f(place % 3 == 0 ? 12.8F : place % 3 == 1 ? 8F : 3.2F,
                FOOD_HEIGHT, place < 3 ? 11.2F : 4.8F);
    }

    /** A random point just above a piece. */
    private Vector3f onPiece(int place) {
        // Up to 1.2 units either way horizontally and 0.6 above the food height.
        return placeOf(place).add(randomly(1.2F), 0.6F, randomly(1.2F));
    }

    private Vector3f roundPiece(int place) {
        float angle = random.nextFloat() * Mth.TWO_PI;
        // A reach between 2.0 and 2.75 units around the piece's centre, at a random angle, so
        // smoke rises at its edges.
        float reach = 2.5F * (0.8F + 0.3F * random.nextFloat());
        return placeOf(place).add(Mth.cos(angle) * reach, 0.15F, Mth.sin(angle) * reach);
    }

    private float randomly(float most) {
        // Uniform between -most and most.
        return (random.nextFloat() * 2F - 1F) * most;
    }

    private void after(float seconds, Runnable run) {
        // Stores an absolute time, so the delay counts from the current clock.
        steps.add(new Step(clock + seconds, run));
    }

    @Override
    public void onEvent(StationView view, SceneEvent event) {
        // Only clicks matter here; other scene events are ignored.
        if (!(event instanceof SceneEvent.Click click)) return;

        if ("book_open".equals(click.node())) {
            book.click(view, click.button());
            return;
        }

        // Any node that is not a numbered piece yields -1, as does a place drawn empty.
        int place = placeOf(click.node());
        if (place < 0 || shown[place].isEmpty()) return;

        /* A right click, or a click on a done piece, takes it; otherwise the piece is turned,
         * unless it was turned a moment ago. */
        if (click.button() == 1 || StoveCooking.isDone(view.level(), shown[place])) {
            // The server decides whether the take succeeds and answers with EFFECT_TAKEN.
            CompoundTag at = new CompoundTag();
            at.putInt("place", place);
            view.sendAction("take", at);
        } else if (clock - turnedAt[place] > TURN_TIME + 0.15F) {
            // Turns are spaced at least 0.35 seconds apart on the same piece.
            CompoundTag at = new CompoundTag();
            at.putInt("place", place);
            view.sendAction("turn", at);
            /* Shown at once, without waiting for the server. */
            turned(view, place);
        }
    }

    /** Which place was clicked, or -1. */
    private static int placeOf(String node) {
        // Accepts "piece_0" to "piece_5"; other suffixes or out-of-range numbers give -1.
        if (node == null || !node.startsWith("piece_")) return -1;
        try {
            int place = Integer.parseInt(node.substring("piece_".length()));
            return place >= 0 && place < SLOTS ? place : -1;
        } catch (NumberFormatException notAPiece) {
            return -1;
        }
    }

    /** Flip one piece, shown now and confirmed by the server a little while later. */
    private void turned(StationView view, int place) {
        // Recorded first so heat treats the piece as off the grill for the whole flight.
        turnedAt[place] = clock;
        // After the flip the side that was down is on top, so its progress becomes the new drawn
        // upper progress.
        float newUp = view.state().data().getFloat("down" + place);
        // Holds the old drawn progress for 0.15 seconds, until the flip reaches its edge and swaps
        // the look.
        heldUntil[place] = clock + 0.15F;

        view.node("piece_" + place).ifPresent(node -> {
            float yaw = yaw(place);
            // Lifts TURN_LIFT units over FLIGHT seconds while the rotation runs in two halves.
            node.hopTo(0F, 0F, 0F, TURN_LIFT, FLIGHT);
            node.rotateTo(90F, yaw, 0F, 0.15F);
            // At the half-way edge the look is redrawn with the new upper side, then the piece
            // jumps to -90 and finishes rotating to flat.
            after(0.15F, () -> {
                heldUntil[place] = 0F;
                shownUp[place] = newUp;
                draw(view, node, place);
                // Snapping to the opposite edge makes the second half continue the flip rather
                // than rewind the first.
                node.rotateTo(-90F, yaw, 0F, 0F);
                node.rotateTo(0F, yaw, 0F, 0.15F);
            });
        });
        view.playSound(SoundEvents.LANTERN_STEP, "grill", 0.25F, 1.3F);

        /* Back down on the grill with a hiss. */
        after(FLIGHT, () -> {
            view.playSound(FarmersDelightContent.SKILLET_ADD_FOOD, "grill",
                    0.5F, 1F + 0.15F * random.nextFloat());
            view.spawnParticles(DiegesisParticles.STEAM, onPiece(place),
                    new Vector3f(0F, 3F, 0F), 0.8F, 2, 0x50FFFFFF);
        });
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
        // Scrolling anywhere but the book is not handled.
        return "book_open".equals(node) && book.scroll(amount);
    }

    /** Clicking the station with an item places it; a right click places a single one. */
    @Override
    public boolean onItemClick(StationView view, String node, ItemStack stack,
                               int button, boolean shift) {
        if ("book_open".equals(node)) {
            book.click(view, button);
            return true;
        }

        CompoundTag how = new CompoundTag();
        // A right click places one item, aimed at the free place nearest the cursor; a left click
        // leaves the place to the server.
        if (button == 1) {
            how.putBoolean("one", true);
            /* Set down on the free place of the grill nearest the cursor. */
            how.putInt("place", nearestFree(view));
        }
        // Always handled, even with no free place; the server replies with a placed or refused
        // effect.
        view.sendAction("place", how);
        return true;
    }

    /** The free place nearest the cursor, or the lowest free place without one; -1 if full. */
    private int nearestFree(StationView view) {
        // Where the cursor meets the plane of the food, if it does.
        Optional<Vector3f> cursor = view.cursorOn(FOOD_HEIGHT);
        int best = -1;
        float nearest = Float.MAX_VALUE;
        for (int place = 0; place < SLOTS; place++) {
            if (!view.state().getItem(StoveStation.place(place)).isEmpty()) continue;
            Vector3f at = placeOf(place);
            // Without a cursor the place index stands in as the distance, so the lowest free place
            // wins.
            float distance = cursor.map(point -> point.distanceSquared(at)).orElse((float) place);
            if (distance < nearest) {
                nearest = distance;
                best = place;
            }
        }
        // -1 when every place holds something.
        return best;
    }

    /** Whether the shown piece is done, worked out again only when the shown stack changes. */
    private boolean isShownDone(StationView view, int place) {
        // Asking StoveCooking only when the shown stack changes keeps heat from checking every
        // frame.
        if (doneFor[place] != shown[place]) {
            doneFor[place] = shown[place];
            shownDone[place] = StoveCooking.isDone(view.level(), shown[place]);
        }
        return shownDone[place];
    }

    /** Shift-clicking cookable food in the inventory puts it on the stove. */
    @Override
    public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        // Only food with a skillet recipe is sent; anything else is reported as not handled.
        if (stack.isEmpty() || SkilletCooking.recipe(view.level(), stack).isEmpty()) {
            return false;
        }
        CompoundTag how = new CompoundTag();
        how.putInt("from", slot);
        view.sendAction("place", how);
        return true;
    }

    @Override
    public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
        // Effects without a place read 0, so each branch that uses it checks its range first.
        int place = data.getInt("place");

        if (StoveStation.EFFECT_TURNED.equals(effect)) {
            /* A turn we made ourselves was already shown; do not show it twice. */
            if (place >= 0 && place < SLOTS
                    && (!view.isFocused() || clock - turnedAt[place] > 0.6F)) {
                // Plays turns made elsewhere, or our own when the local turn is over 0.6 seconds
                // old, so a local turn is never shown twice.
                turned(view, place);
            }
        } else if (StoveStation.EFFECT_UNTURNED.equals(effect)) {
            if (place >= 0 && place < SLOTS) {
                // The server rejected the turn: the hold is dropped and -1 forces the next refresh
                // to redraw with the server's progress.
                heldUntil[place] = 0F;
                /* Make the next refresh judge it afresh. */
                shownUp[place] = -1F;
                refresh(view);
            }
        } else if (StoveStation.EFFECT_PLACED.equals(effect)) {
            view.playSound(SoundEvents.LANTERN_PLACE, "grill", 0.4F, 1.1F);
        } else if (StoveStation.EFFECT_REFUSED.equals(effect)) {
            // The refused stack travels in the effect's data under "stack".
            ItemStack refused = ItemStack.parseOptional(
                    view.level().registryAccess(), data.getCompound("stack"));
            /* A refused item drops in, bounces off and away. */
            ghost(view, refused).ifPresent(ghost -> {
                // Appears above the grill, drops to 1.5 in 0.09 seconds, then hops up and back
                // before vanishing at 0.31.
                ghost.moveTo(0F, 6F, 0F, 0F);
                ghost.moveTo(0F, 1.5F, 0F, 0.09F);
                after(0.09F, () ->
                        ghost.hopTo(0F, 6F, -6F, 1.2F, 0.22F));
                after(0.31F, () -> ghost.setVisible(false));
            });
            view.playSound(SoundEvents.LANTERN_HIT, "grill", 0.4F, 1.3F);
        } else if (StoveStation.EFFECT_TAKEN.equals(effect)) {
            // The taken stack comes from the effect, because the place itself is already empty on
            // the server.
            taken(view, place, ItemStack.parseOptional(
                    view.level().registryAccess(), data.getCompound("stack")));
        } else if (StoveStation.EFFECT_GRILLED.equals(effect)) {
            // A finished piece bursts with steam and glints and a pickup sound.
            if (place >= 0 && place < SLOTS) {
                view.spawnParticles(DiegesisParticles.STEAM, onPiece(place),
                        new Vector3f(0F, 3F, 0F), 1.5F, 3, 0x60FFFFFF);
                view.spawnParticles(DiegesisParticles.GLINT, onPiece(place),
                        new Vector3f(0F, 2F, 0F), 1.5F, 3, 0xFFFFE9A0);
                view.playSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, "grill", 0.3F, 1.3F);
            }
        }
    }

    /** A piece taken off the grill rises and shrinks away. */
    private void taken(StationView view, int place, ItemStack stack) {
        // Out-of-range places or an empty stack show nothing.
        if (place < 0 || place >= SLOTS || stack.isEmpty()) return;

        // Offsets from the block centre; place 0 gives x 4.8 and z 3.2.
        Vector3f at = placeOf(place).sub(8F, FOOD_HEIGHT, 8F);
        ghost(view, stack).ifPresent(ghost -> {
            ghost.moveTo(at.x, 0F, at.z, 0F);
            ghost.rotateTo(0F, yaw(place), 0F, 0F);
            ghost.hopTo(at.x, 2.5F, at.z, 1.5F, AWAY);
            ghost.scaleTo(0F, AWAY);
            after(AWAY, () -> ghost.setVisible(false));
        });

        /* The ghost stands in for the piece as it leaves. */
        view.node("piece_" + place).ifPresent(n -> n.setVisible(false));
        // Clearing the drawn stack makes pending landings skip and lets a later refill count as an
        // arrival.
        shown[place] = ItemStack.EMPTY;
        view.playSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, "grill", 0.3F, 1.5F);
    }

    /** One of the lifts, made to look like the given stack. */
    private Optional<NodeView> ghost(StationView view, ItemStack stack) {
        // Cycles lift_1, lift_2, lift_0, so a fourth ghost reuses the node of the first.
        ghost = (ghost + 1) % 3;
        Optional<NodeView> node = view.node("lift_" + ghost);
        node.ifPresent(n -> {
            Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(stack);
            if (icon.isPresent()) {
                n.setVisual(null);
                n.setShape(ItemVoxels.build(icon.get(), FOOD_SIZE, List.of(), 0F),
                        icon.get().sprite());
            } else {
                n.setShape(null, null);
                n.setVisual(Visual.ofItem(stack.getItem()).withAnchor(new Vector3f(8F, 8F, 8F)));
            }
            // A ghost is reset to untinted, level, full size and centred before each use.
            n.setTint(0xFFFFFFFF);
            n.rotateTo(0F, 0F, 0F, 0F);
            n.scaleTo(1F, 0F);
            n.moveTo(0F, 0F, 0F, 0F);
            n.setVisible(true);
        });
        return node;
    }
}
