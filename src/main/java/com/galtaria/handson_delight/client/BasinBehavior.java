/*
 * Client half of a two-compartment skewering station: it mirrors the server's compartment contents
 * as piles of food nodes, rests the player's first skewer tool over the basin, and turns clicks,
 * item clicks and shift-clicks into "put", "take", "skewer" and book actions sent to the server.
 * Server effects come back through onEffect, which plays sounds or schedules animations.
 * Animations run on a private clock that frame advances; after queues a Step at an absolute clock
 * time, and frame fires every step that has come due. Pile and stick nodes are rebuilt only when
 * what they show changes, tracked in shown, shownCount and restingStick.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.handson_delight.station.BasinStation;
import com.galtaria.handson_delight.station.KitchenBasin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/**
 * Client side of the basin. Shows the food in its two compartments and the stick that
 * rests over it, and animates skewering: the stick hops in, the pieces hop onto it one
 * after another, then the whole brochette lifts away.
 */
public final class BasinBehavior implements StationBehavior {
    // -- Basin geometry (model pixels). --
    /** Offsets of the pile pieces, as x, z, y; the shown count fills them in order. */
    private static final float[][] PILE = {
        {0.0f, 1.0f, 0.0f}, {0.4f, 4.2f, 0.0f}, {-0.3f, -2.2f, 0.0f},
        {-0.6f, 2.6f, 0.3f}, {0.5f, -0.6f, 0.3f}, {0.0f, 1.6f, 0.6f}};
    /** Piece i joins the pile once the stack holds at least this many items. */
    private static final int[] SHOWN_FROM = {1, 2, 4, 8, 16, 32};
    /**
     * Most pieces threaded on one brochette; the skewer animation uses nodes bead_0 up to bead_3.
     */
    private static final int BEADS = 4;
    // -- The skewering choreography. --
    /** Time the stick takes to hop in before the first piece leaves. */
    private static final float STICK_IN = 0.25f;
    /**
     * Delay between one piece leaving its compartment and the next, so bead i leaves at STICK_IN +
     * i * 0.3 seconds.
     */
    private static final float BEAD_EVERY = 0.3f;
    /** How long a piece takes to hop onto the stick. */
    private static final float BEAD_HOP = 0.20f;
    /** How long a piece takes to slide into its place on the stick. */
    private static final float PUSH = 0.16f;
    /** Pitch of the pieces on the stick, in degrees around X. */
    private static final float ACROSS = -70.0f;
    /** How far past its place along the stick a piece lands before sliding in. */
    private static final float POINT = 5.2f;
    /** Where the first piece rests along the stick. */
    private static final float HANDLE = -3.0f;
    /** Distance between pieces along the stick. */
    private static final float SPACING = 1.9f;
    /** The stick's yaw in degrees. */
    private static final float ALONG = 45.0f;
    /** How long the brochette rests before it lifts away. */
    private static final float SHOWN = 0.45f;
    /**
     * How long the finished brochette takes to rise and shrink away, and how long before its nodes
     * are hidden.
     */
    private static final float AWAY_TIME = 0.35f;
    /** How far the finished brochette travels away. */
    private static final float OVER = 6.0f;
    /** Drawn size of a food piece in the pile. */
    private static final float PIECE_SIZE = 3.4f;
    /** Drawn size of the stick. */
    private static final float STICK_SIZE = 9.0f;
    /**
     * Drawn size of a piece once it is on the stick.
     */
    private static final float BEAD_SIZE = 3.4f;
    /**
     * Height of the basin floor, used as the y of each compartment's middle.
     */
    private static final float FLOOR = 1.02f;

    /** How many lift nodes take turns showing refused items. */
    private static final int GHOSTS = 3;
    /**
     * An action queued to run once the clock reaches the absolute time at.
     */
    private static final record Step(float at, Runnable run) {}

    /**
     * Supplies the recipe pages; the RecipeBook below draws and handles them.
     */
    private final BasinBook pages = new BasinBook();
    private final RecipeBook book = new RecipeBook(pages);
    /** Whether an item type is usable here, cached while the station is open. */
    private final Map<Item, Boolean> usable = new HashMap<>();

    /**
     * Adds a little random pitch to the sound of each piece landing on the stick.
     */
    private final RandomSource random = RandomSource.create();
    /** What is showing, and how much, so the model is only rebuilt when either changes. */
    private final ItemStack[] shown = new ItemStack[2];
    /**
     * Piece count last drawn per compartment; -1 (set in onSceneReady) never equals a real count,
     * so the first refresh always rebuilds.
     */
    private final int[] shownCount = new int[2];
    /**
     * Pending animation steps, run and removed by frame.
     */
    private final List<Step> steps = new ArrayList<>();
    /**
     * Single-item copy of the tool resting over the basin, or EMPTY when none; the skewer
     * animation draws this, else a plain stick.
     */
    private ItemStack restingStick = ItemStack.EMPTY;

    /** Seconds summed from frame times, used to schedule steps. */
    private float clock;
    /**
     * Index of the lift node used last; ghost advances it before use.
     */
    private int ghost;

    /**
     * Filling with EMPTY keeps refresh's comparison from ever seeing a null entry.
     */
    public BasinBehavior(StationView scene) {
        Arrays.fill(shown, ItemStack.EMPTY);
    }

    @Override
    public void onSceneReady(StationView scene) {
        // Resets all cached drawing state so the new scene's nodes are rebuilt from scratch on the
        // refresh below.
        Arrays.fill(shown, ItemStack.EMPTY);
        Arrays.fill(shownCount, -1);
        steps.clear();
        restingStick = ItemStack.EMPTY;
        scene.node("book_open").ifPresent(node -> node.setPainter(book));
        refresh(scene);
    }

    /** Opening by use feeds the basin: a held tool skewers, a held food is put in whole. */
    @Override
    public void onOpen(StationView scene) {
        book.opened(scene);
        // The inventory filter asks once per item type while the station is open.
        usable.clear();
        // computeIfAbsent caches the answer per item type, so two stacks of the same item share
        // the first one's result.
        scene.setInventoryFilter(stack -> usable.computeIfAbsent(stack.getItem(),
            item -> KitchenBasin.isTool(scene.level(), stack) || KitchenBasin.isFood(scene.level(), stack)));
        LocalPlayer player = Minecraft.getInstance().player;
        // Only an open caused by using the station, with nothing on the cursor, feeds the held
        // item in.
        if (player == null || !scene.openedByUse() || !player.inventoryMenu.getCarried().isEmpty()) return;
        ItemStack held = player.getMainHandItem();
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        // The selected hotbar slot tells the server which stack to take from.
        data.putInt("from", player.getInventory().selected);
        if (KitchenBasin.isTool(scene.level(), held)) scene.sendAction("skewer", data);
        else if (KitchenBasin.isFood(scene.level(), held)) {
            data.putBoolean("all", true);
            scene.sendAction("put", data);
        }
    }

    @Override
    public void onClose(StationView scene) {
        book.shut(scene);
    }

    @Override
    public void onStateChanged(StationView scene, StationState.Changes changes) {
        refresh(scene);
    }

    @Override
    public void tick(StationView scene) {
        // Redrawn every tick as well as on state changes, so the pile catches up even if a change
        // notification was skipped.
        refresh(scene);
        restStick(scene);
        // Lift nodes hide once they have stopped moving.
        for (int i = 0; i < GHOSTS; i++) {
            scene.node("lift_" + i).filter(node -> node.isVisible() && !node.isMoving())
                .ifPresent(node -> node.setVisible(false));
        }
    }

    // -- The basin's own contents. --

    /** Rebuilds a compartment's pile when its item or its shown piece count changes. */
    private void refresh(StationView scene) {
        // Compartments 0 and 1 are handled alike; each has its own food_<compartment>_<piece>
        // nodes.
        for (int i = 0; i < 2; i++) {
            ItemStack now = scene.state().getItem(BasinStation.compartment(i));
            int count = piecesFor(now.getCount());
            // Compares against a private copy, so an unchanged item with an unchanged shown count
            // leaves the nodes alone.
            if (ItemStack.isSameItemSameComponents(now, shown[i]) && count == shownCount[i]) continue;
            shown[i] = now.copy();
            shownCount[i] = count;
            for (int piece = 0; piece < PILE.length; piece++) {
                // Copies of the loop variables, since the lambda needs effectively final values.
                int slot = piece, compartment = i;
                scene.node("food_" + compartment + "_" + piece).ifPresent(node -> {
                    node.setVisible(slot < count);
                    if (slot >= count) return;
                    show(node, now, PIECE_SIZE);
                    // PILE rows hold x, z, y, so the middle two indices are swapped to pass x, y,
                    // z; the final 0 moves the piece at once.
                    node.moveTo(PILE[slot][0], PILE[slot][2], PILE[slot][1], 0.0f);
                    // Each piece gets its own fixed yaw so the pile looks ragged.
                    node.rotateTo(0.0f, yaw(compartment, slot), 0.0f, 0.0f);
                });
            }
        }
    }

    /** How many pile pieces show for a stack of this many items. */
    private static int piecesFor(int budget) {
        int count = 0;
        // Counts the thresholds reached: a stack of 10 meets 1, 2, 4 and 8, so 4 pieces show; 0
        // items shows none and 32 or more shows all 6.
        for (int need : SHOWN_FROM) count += budget >= need ? 1 : 0;
        return count;
    }

    private static float yaw(int compartment, int slot) {
        // Fixed per compartment and slot, and within -45 to 45 degrees because the remainder is 0
        // to 60. Example: compartment 0, slot 1 gives 7919 % 61 = 50, minus 30 is 20, times 1.5 is
        // 30 degrees.
        return ((compartment * 31 + slot * 7919) % 61 - 30) * 1.5f;
    }

    // -- The stick, left in the basin while the station is focused. --

    /** The first tool in the player's inventory rests in the basin. */
    private void restStick(StationView scene) {
        // Out of focus the stick is hidden; restingStick is kept.
        if (!scene.isFocused()) {
            scene.node("stick").ifPresent(node -> node.setVisible(false));
            return;
        }
        ItemStack stick = ItemStack.EMPTY;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            Inventory inv = player.getInventory();
            // Walks the main inventory in slot order and stops at the first stack that counts as a
            // tool.
            for (int s = 0; s < inv.items.size() && stick.isEmpty(); s++)
                if (KitchenBasin.isTool(scene.level(), inv.items.get(s))) stick = inv.items.get(s).copyWithCount(1);
        }
        // isSameItem compares item type only, so a tool whose components change is not redrawn.
        if (ItemStack.isSameItem(stick, restingStick)
            && (stick.isEmpty() || scene.node("stick").map(NodeView::isVisible).orElse(true))) return;
        restingStick = stick;
        ItemStack rest = stick;
        scene.node("stick").ifPresent(node -> {
            node.setVisible(!rest.isEmpty());
            if (rest.isEmpty()) return;
            show(node, rest, STICK_SIZE);
            node.rotateTo(0.0f, -ALONG, 0.0f, 0.0f);
        });
    }

    /** An item with an icon gets the extruded flat drawing, anything else its item visual. */
    private static void show(NodeView node, ItemStack stack, float size) {
        // Each branch clears the other kind of drawing so a node never shows both.
        java.util.Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(stack);
        if (icon.isPresent()) {
            node.setVisual(null);
            node.setShape(ItemVoxels.build(icon.get(), size, java.util.List.of(), 0.0f), icon.get().sprite());
        } else {
            node.setShape(null, null);
            node.setVisual(Visual.ofItem(stack.getItem()).withAnchor(new Vector3f(8.0f, 8.0f, 8.0f)));
        }
        // Resets the tint to opaque white in case the node was tinted before.
        node.setTint(0xFFFFFFFF);
    }

    // -- Skewering: the brochette builds, then goes. --

    /** The middle of a compartment, on the basin floor. */
    private static Vector3f middleOf(int compartment) {
        // Compartment 0 lies at x 11.25 and compartment 1 at 4.75, either side of the basin's
        // middle at 8.
        return new Vector3f(compartment == 0 ? 11.25f : 4.75f, FLOOR, 8.0f);
    }

    @Override
    public void frame(StationView scene, float partialTick) {
        // The clock only moves forward here, so queued steps fire no earlier than the frame after
        // their time passes.
        clock += partialTick;
        if (!steps.isEmpty()) {
            // Due steps are collected into a separate list and removed before running, so steps
            // they queue with after() land safely in steps for a later frame.
            List<Step> due = steps.stream().filter(step -> step.at() <= clock).toList();
            steps.removeAll(due);
            due.forEach(step -> step.run.run());
        }
        book.frame(scene, partialTick);
    }

    private void after(float seconds, Runnable run) {
        // Times are relative to the clock when after is called, so steps queued inside a running
        // step count from that moment.
        steps.add(new Step(clock + seconds, run));
    }

    @Override
    public void onEvent(StationView scene, SceneEvent event) {
        if (!(event instanceof SceneEvent.Click click)) return;
        if ("book_open".equals(click.node())) book.click(scene, click.button());
        else if ("stick".equals(click.node())) {
            net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
            // Holding shift asks the server to skewer as many as it can.
            data.putBoolean("all", Screen.hasShiftDown());
            scene.sendAction("skewer", data);
        } else {
            int compartment = compartmentOf(click.node());
            // A click on an empty compartment, or on a node that is not a compartment or food
            // node, sends nothing.
            if (compartment < 0 || shown[compartment].isEmpty()) return;
            net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
            data.putInt("place", compartment);
            scene.sendAction("take", data);
        }
    }

    /** Which compartment a node belongs to: the names carry the number after the first '_'. */
    private static int compartmentOf(String node) {
        if (node == null) return -1;
        if (!node.startsWith("compartment_") && !node.startsWith("food_")) return -1;
        // Looks at the character after the first underscore: "food_1_3" gives 1 and
        // "compartment_0" gives 0; anything but '0' counts as compartment 1.
        return node.charAt(node.indexOf('_') + 1) == '0' ? 0 : 1;
    }

    @Override
    public boolean onKey(StationView scene, int keyCode, int scanCode, int modifiers) {
        return book.key(scene, keyCode, modifiers);
    }

    @Override
    public boolean onChar(StationView scene, char character, int modifiers) {
        return book.typed(scene, character);
    }

    /** Only the book scrolls. */
    @Override
    public boolean onScroll(StationView scene, String node, double delta) {
        // Only the book_open node consumes scrolling, and then only when the book reports it
        // scrolled.
        return "book_open".equals(node) && book.scroll(delta);
    }

    /** Clicking with a tool skewers; anything else is put into the compartment clicked or pointed at. */
    @Override
    public boolean onItemClick(StationView scene, String node, ItemStack held, int button, boolean shift) {
        if ("book_open".equals(node)) {
            book.click(scene, button);
            return true;
        }
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        // A held tool skewers wherever the click lands; shift asks for as many as possible.
        if (KitchenBasin.isTool(scene.level(), held)) {
            data.putBoolean("all", shift);
            scene.sendAction("skewer", data);
            return true;
        }
        int compartment = compartmentOf(node);
        if (compartment < 0) {
            // With no compartment node under the click, the cursor point picks one: x past the
            // middle at 8 is compartment 0, otherwise 1; with no point, place -1 is sent.
            compartment = scene.cursorOn(4.0f)
                .map(point -> point.x > 8.0f ? 0 : 1)
                .orElse(-1);
        }
        data.putInt("place", compartment);
        // Button 0 puts the whole held stack; any other button sends all=false.
        data.putBoolean("all", button == 0);
        scene.sendAction("put", data);
        return true;
    }

    /** Shift-clicking a tool skewers; shift-clicking food puts all of it in. */
    @Override
    public boolean onInventoryShiftClick(StationView scene, int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.putInt("from", slot);
        // Both actions take the whole clicked slot, named by "from".
        data.putBoolean("all", true);
        if (KitchenBasin.isTool(scene.level(), stack)) {
            scene.sendAction("skewer", data);
            return true;
        }
        if (!KitchenBasin.isFood(scene.level(), stack)) return false;
        scene.sendAction("put", data);
        return true;
    }

    @Override
    public void onEffect(StationView scene, ResourceLocation id, String source,
                         CompoundTag data) {
        if (BasinStation.EFFECT_SKEWERED.equals(id)) skewered(scene, data);
        else if (BasinStation.EFFECT_PUT.equals(id)) {
            scene.playSound(SoundEvents.WOOD_HIT, "basin", 0.5f, 1.2f);
        } else if (BasinStation.EFFECT_TAKEN.equals(id)) {
            scene.playSound(SoundEvents.ITEM_PICKUP, "basin", 0.3f, 1.5f);
        } else if (BasinStation.EFFECT_REFUSED.equals(id)) {
            // The refused stack comes back in the effect data so the ghost can show it.
            ItemStack refused = ItemStack.parseOptional(scene.level().registryAccess(), data.getCompound("stack"));
            // A refused item drops in briefly, then hops back out.
            ghost(scene, refused).ifPresent(node -> {
                // Appears 4 above the origin, drops to 1 in 0.09 seconds, then hops out to z -6 in
                // 0.22 seconds; hiding at 0.31 matches the end of the hop.
                node.moveTo(0.0f, 4.0f, 0.0f, 0.0f);
                node.moveTo(0.0f, 1.0f, 0.0f, 0.09f);
                after(0.09f, () -> node.hopTo(0.0f, 4.0f, -6.0f, 1.2f, 0.22f));
                after(0.31f, () -> node.setVisible(false));
            });
            scene.playSound(SoundEvents.WOOD_HIT, "basin", 0.4f, 0.8f);
        }
    }

    /**
     * The brochette builds piece by piece: the stick hops in, each piece hops from its
     * compartment onto the stick and slides into place, then the whole thing lifts away.
     */
    private void skewered(StationView scene, CompoundTag data) {
        ItemStack result = ItemStack.parseOptional(scene.level().registryAccess(), data.getCompound("stack"));
        ItemStack food = ItemStack.parseOptional(scene.level().registryAccess(), data.getCompound("food"));
        ItemStack side = ItemStack.parseOptional(scene.level().registryAccess(), data.getCompound("side"));
        int foodCompartment = data.getInt("place");
        // A missing side stack forces its count to 0 whatever the data says.
        int food_count = data.getInt("food_count"), side_count = side.isEmpty() ? 0 : data.getInt("side_count");
        // No result means nothing was made and no animation plays.
        if (result.isEmpty()) return;
        // Food and side alternate while both last.
        List<Integer> order = new ArrayList<>();
        int f = 0, s = 0;
        // At most BEADS pieces; odd positions go to the side while both last. Food 3, side 1 gives
        // food, side, food, food; food 1, side 3 gives food, side, side, side.
        for (int i = 0; i < BEADS && (f < food_count || s < side_count); i++) {
            boolean side_turn = s < side_count && (f >= food_count || i % 2 == 1);
            order.add(side_turn ? 1 : 0);
            if (side_turn) s++; else f++;
        }
        ItemStack stickStack = restingStick.isEmpty() ? new ItemStack(Items.STICK) : restingStick;
        // Offset that centres the turned stick drawing on the node.
        Vector3f stickAt = turnedY(middle(stickStack, STICK_SIZE), ALONG).negate();
        // Rest positions in the order parts is built below: the stick first, then bead 0 onward.
        List<Vector3f> placed = new ArrayList<>();
        placed.add(stickAt);
        Optional<NodeView> stick = scene.node("skewer");
        stick.ifPresent(node -> {
            show(node, stickStack, STICK_SIZE);
            node.rotateTo(0.0f, ALONG, 0.0f, 0.0f);
            // Starts below and behind its rest, then hops in.
            node.moveTo(stickAt.x, stickAt.y - 1.9f, stickAt.z - 6.5f, 0.0f);
            // Scale 1 at once, undoing the shrink from a previous lift-away.
            node.scaleTo(1.0f, 0.0f);
            node.setVisible(true);
            node.hopTo(stickAt.x, stickAt.y, stickAt.z, 1.5f, STICK_IN);
        });
        scene.playSound(SoundEvents.WOOD_PLACE, "basin", 0.35f, 1.4f);
        for (int i = 0; i < order.size(); i++) {
            int beadIndex = i;
            boolean side_component = order.get(i) == 1;
            ItemStack piece = side_component ? side : food;
            // The food comes from the compartment the server named; the side always comes from the
            // other one.
            int from = side_component ? 1 - foodCompartment : foodCompartment;
            Vector3f centre = turnedX(middle(piece, BEAD_SIZE), ACROSS).negate();
            // Pieces sit 1.9 apart along the stick starting at -3.0: bead 0 at -3.0, bead 1 at
            // -1.1, bead 2 at 0.8, bead 3 at 2.7 (plus the centring offset).
            Vector3f rest = new Vector3f(centre).add(0.0f, 0.0f, HANDLE + i * SPACING);
            placed.add(rest);
            // Bead 0 leaves at 0.25 seconds, lands at 0.45 and has slid into place by 0.61.
            float goes = STICK_IN + i * BEAD_EVERY;
            after(goes, () -> scene.node("bead_" + beadIndex).ifPresent(node -> {
                show(node, piece, BEAD_SIZE);
                // Starts at its compartment, turned as it lay in the pile.
                Vector3f start = middleOf(from).sub(8.0f, 6.0f, 8.0f);
                node.moveTo(start.x, start.y, start.z, 0.0f);
                node.rotateTo(0.0f, yaw(from, beadIndex), 0.0f, 0.0f);
                node.scaleTo(1.0f, 0.0f);
                node.setVisible(true);
                // Hops to just past its place on the stick.
                node.hopTo(centre.x, centre.y, centre.z + POINT, 2.0f, BEAD_HOP);
                // Turns to the stick's pitch as it travels.
                node.rotateTo(ACROSS, 0.0f, 0.0f, BEAD_HOP);
                // Queued from inside the step, so the slide starts when the hop ends.
                after(BEAD_HOP, () -> {
                    scene.playSound(SoundEvents.HONEY_BLOCK_HIT, "basin",
                        0.45f, 1.6f + random.nextFloat() * 0.2f);
                    node.moveTo(rest.x, rest.y, rest.z, PUSH);
                });
                after(BEAD_HOP + PUSH, () -> scene.playSound(SoundEvents.HONEY_BLOCK_STEP, "basin", 0.3f, 1.3f));
            }));
        }
        // Max keeps an empty order from subtracting a spacing; with 4 pieces the last leaves at
        // 1.15 seconds, the lift starts at 1.96 and the parts hide at 2.31.
        float last = STICK_IN + Math.max(0, order.size() - 1) * BEAD_EVERY;
        after(last + BEAD_HOP + PUSH + SHOWN, () -> {
            // Only the x and z of this offset are used; every part rises a fixed 2 instead.
            Vector3f away = FromPlayer.offset(scene, OVER, 0, 1);
            List<NodeView> parts = new ArrayList<>();
            stick.ifPresent(parts::add);
            for (int i = 0; i < order.size(); i++) scene.node("bead_" + i).ifPresent(parts::add);
            // Every part rises and shrinks away.
            for (int i = 0; i < parts.size() && i < placed.size(); i++) {
                Vector3f at = placed.get(i);
                parts.get(i).hopTo(at.x + away.x, at.y + 2.0f, at.z + away.z, 2.0f, AWAY_TIME);
                parts.get(i).scaleTo(0.0f, AWAY_TIME);
            }
            after(AWAY_TIME, () -> parts.forEach(node -> node.setVisible(false)));
            scene.playSound(SoundEvents.BUNDLE_INSERT, "basin", 0.6f, 1.0f);
        });
    }

    /**
     * The offset from an item drawing's origin to the middle of its lit pixels, at the
     * given size; empty when the item has no icon.
     */
    private static Vector3f middle(ItemStack stack, float size) {
        java.util.Optional<ItemVoxels.Icon> icon = ItemVoxels.icon(stack);
        // Without an icon the drawing has no offset.
        if (icon.isEmpty()) return new Vector3f();
        ItemVoxels.Icon it = icon.get();
        int[] box = it.bounds();
        float pixel = it.pixel(size);
        // x and z measure from the drawing's centre to the centre of the lit box, in pixels times
        // the pixel size; a 16-wide icon lit from 2 to 13 gives 8 - 7.5 - 0.5 = 0. y is half a
        // pixel, the middle of the drawing's thickness.
        return new Vector3f(
            (it.width() / 2f - (box[0] + box[1]) / 2f - 0.5f) * pixel,
            pixel / 2f,
            (it.height() / 2f - (box[2] + box[3]) / 2f - 0.5f) * pixel);
    }

    /**
     * Rotates v about the Y axis by degrees, used to centre the stick at its 45-degree yaw.
     */
    private static Vector3f turnedY(Vector3f v, float degrees) {
        float a = degrees * Mth.DEG_TO_RAD;
        return new Vector3f(
            v.x * Mth.cos(a) + v.z * Mth.sin(a),
            v.y,
            -v.x * Mth.sin(a) + v.z * Mth.cos(a));
    }

    /**
     * Rotates v about the X axis by degrees, used to centre pieces at the -70-degree pitch.
     */
    private static Vector3f turnedX(Vector3f v, float degrees) {
        float a = degrees * Mth.DEG_TO_RAD;
        return new Vector3f(v.x,
            v.y * Mth.cos(a) - v.z * Mth.sin(a),
            v.y * Mth.sin(a) + v.z * Mth.cos(a));
    }

    /**
     * Takes the next lift node in turn and shows the stack on it, reset to the origin,
     * so up to three refusals can play at once.
     */
    private Optional<NodeView> ghost(StationView scene, ItemStack stack) {
        // Advancing before use makes the first refusal take lift_1, then lift_2, lift_0 and round
        // again.
        ghost = (ghost + 1) % GHOSTS;
        Optional<NodeView> node = scene.node("lift_" + ghost);
        node.ifPresent(it -> {
            show(it, stack, PIECE_SIZE);
            // Rotation, scale and position are reset at once in case the node is still mid-move
            // from an earlier refusal.
            it.rotateTo(0.0f, 0.0f, 0.0f, 0.0f);
            it.scaleTo(1.0f, 0.0f);
            it.moveTo(0.0f, 0.0f, 0.0f, 0.0f);
            it.setVisible(true);
        });
        return node;
    }
}
