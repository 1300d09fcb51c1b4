/*
 * Runs the board's custom actions on the server: laying held or inventory items, shaping, taking
 * the finished dish, taking back the top item, cutting the finished dish over several strokes, and
 * filling a named dish from the inventory. Each action changes the board through the
 * KitchenCuisine hooks and then sends an effect to clients, with saved stacks and the board's
 * contents afterwards. The only state of its own is the finished dish being cut and its stroke
 * count. followDish resets this state whenever the finished dish changes, and the count is
 * mirrored into the station data. Every stack is drawn from the carried cursor or an inventory
 * slot by held(), and what is left goes back through putBack().
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.CuisineBoardStation.ACTION_BACK;
import static com.galtaria.handson_delight.station.CuisineBoardStation.ACTION_CUT;
import static com.galtaria.handson_delight.station.CuisineBoardStation.ACTION_FILL;
import static com.galtaria.handson_delight.station.CuisineBoardStation.ACTION_PUT;
import static com.galtaria.handson_delight.station.CuisineBoardStation.ACTION_SHAPE;
import static com.galtaria.handson_delight.station.CuisineBoardStation.ACTION_TAKE;
import static com.galtaria.handson_delight.station.CuisineBoardStation.AFTER;
import static com.galtaria.handson_delight.station.CuisineBoardStation.ALL;
import static com.galtaria.handson_delight.station.CuisineBoardStation.BOOK;
import static com.galtaria.handson_delight.station.CuisineBoardStation.CUTS;
import static com.galtaria.handson_delight.station.CuisineBoardStation.DISH;
import static com.galtaria.handson_delight.station.CuisineBoardStation.FROM;
import static com.galtaria.handson_delight.station.CuisineBoardStation.MARK;
import static com.galtaria.handson_delight.station.CuisineBoardStation.RESULTS;
import static com.galtaria.handson_delight.station.CuisineBoardStation.STACK;
import static com.galtaria.handson_delight.station.CuisineBoardStation.STEPS;
import static com.galtaria.handson_delight.station.CuisineBoardStation.TOOL;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

// board station logic: each custom action runs on the board block entity and sends an effect with its
// data to the clients.
public final class CuisineLogic implements StationLogic {
    private static final int MOST = 16; // cap on how many times one `all` action repeats.
    /**
     * May be null when the block entity is not a kitchen board; onCustomAction then ignores every
     * action.
     */
    private final KitchenCuisine board;
    // the finished dish being cut and how many of its marks have been cut so far; the count is mirrored
    // into the station data.
    private ItemStack cutting = ItemStack.EMPTY;
    /**
     * Index of the next mark to cut, in 0..marks-1.
     */
    private int cuts;

    public CuisineLogic(StationContext context) {
        this.board = KitchenCuisine.of(context.blockEntity());
    }

    @Override
    public boolean mayPlace(StationContext context, Player player, SlotRef slot, ItemStack stack) {
        return false; // the board is filled through actions, not slots.
    }

    @Override
    public boolean mayTake(StationContext context, Player player, SlotRef slot) {
        return false;
    }

    @Override
    public void onCustomAction(StationContext context, Player player, String action, CompoundTag data) {
        if (board == null) return;
        int slot = data.contains(FROM) ? data.getInt(FROM) : -1; // the player inventory slot used, or -1 for the carried stack.
        boolean all = data.getBoolean(ALL);
        // Called before the action so a dish changed elsewhere starts its cuts at zero, and again
        // after so one laid, taken or cut here does too.
        followDish(context);
        switch (action) {
            case ACTION_PUT -> put(context, player, slot, all);
            case ACTION_SHAPE -> shape(context, player);
            case ACTION_TAKE -> take(context, player);
            case ACTION_BACK -> back(context, player);
            case ACTION_CUT -> cut(context, player, slot, data.getInt(MARK), all);
            case ACTION_FILL -> fill(context, player, data.getString(DISH), all);
            default -> { }
        }
        followDish(context);
    }

    // when the finished dish on the board changes, the cut count restarts at zero.
    private void followDish(StationContext context) {
        ItemStack finished = board.handson$finished();
        // Compared by item, count and components, so any change to the finished stack, including
        // becoming empty, resets the count.
        if (!ItemStack.matches(finished, cutting)) {
            cutting = finished.copy();
            setCuts(context, 0);
        }
    }

    private void setCuts(StationContext context, int value) {
        cuts = value;
        CompoundTag tag = context.state().data();
        if (!tag.contains(CUTS) || tag.getInt(CUTS) != value) { // skip the write when nothing changed.
            tag.putInt(CUTS, value);
            context.state().setData(tag);
        }
    }

    // lay the held stack on the board, once, or up to MOST times with `all`.
    private void put(StationContext context, Player player, int slot, boolean all) {
        // The live stack, not a copy: board.handson$put works on it directly and putBack writes
        // the remainder back.
        ItemStack held = held(player, slot);
        if (held.isEmpty()) return;
        List<CompoundTag> steps = new ArrayList<>();
        int n = all ? MOST : 1;
        // Stops early when the stack runs out or the board lays nothing, so `all` with 5 items on
        // a board that takes one each time lays 5 steps.
        for (int i = 0; i < n && !held.isEmpty(); i++) {
            int laid = board.handson$put(player, held);
            if (laid <= 0) break;
            // Each step records the new top item and the board's full contents after it.
            steps.add(step(lastOn()));
        }
        // Runs even when nothing was laid, so the slot or cursor always reflects the stack after
        // the attempt.
        putBack(player, slot, held);
        if (steps.isEmpty()) {
            refused(context, held);
            return;
        }
        laid(context, steps, false);
    }

    // shape what is on the board by hand.
    private void shape(StationContext context, Player player) {
        // A shaping step adds no item, so its stack is EMPTY.
        if (board.handson$shape(player)) laid(context, List.of(step(ItemStack.EMPTY)), false);
    }

    private void take(StationContext context, Player player) {
        ItemStack finished = board.handson$finished();
        if (finished.isEmpty()) return;
        // The finished stack is read before the take, so the effect shows what was taken.
        if (board.handson$take(player)) taken(context, finished, false);
    }

    // take the top item back off the board into the player's inventory.
    private void back(StationContext context, Player player) {
        // Read before takeBack so a refusal can name the item that stayed on top.
        List<ItemStack> on = board.handson$contents();
        ItemStack back = board.handson$takeBack(player);
        if (back == null) { // nothing could be taken back: refuse with the top item, if any.
            if (!on.isEmpty()) refused(context, on.get(on.size() - 1));
            return;
        }
        ItemStack given = back.copy(); // dropped at the player's feet when the inventory is full.
        // Only a non-empty copy is given; the board keeps no claim on it.
        if (!given.isEmpty() && !player.getInventory().add(given)) player.drop(given, false);
        CompoundTag data = new CompoundTag();
        data.put(STACK, back.saveOptional(context.level().registryAccess()));
        data.put(AFTER, contents());
        context.effect(CuisineBoardStation.EFFECT_BACK, "board", data);
    }

    // cut the finished dish: with the held tool, else with a fitting tool found in the inventory. Each
    // stroke must hit the next mark; the last mark (or any stroke with `all`) performs the cut, wears the
    // tool and gives the pieces to the player.
    private void cut(StationContext context, Player player, int slot, int mark, boolean all) {
        ItemStack finished = board.handson$finished();
        if (finished.isEmpty()) return;
        ItemStack tool = held(player, slot);
        // a held tool that does not cut this dish is refused; an empty hand falls back to the inventory.
        if (!CuisineBoardStation.cuts(context.level(), board, tool)) {
            if (!tool.isEmpty()) { refused(context, tool); return; }
            // With an empty hand the inventory is searched for a tool that fits, and its slot is
            // used from then on so the wear and putBack hit that stack.
            slot = Cutting.toolSlot(context.level(), finished, player.getInventory());
            tool = slot >= 0 ? player.getInventory().getItem(slot) : ItemStack.EMPTY;
        }
        if (tool.isEmpty()) return;
        // Number of strokes this dish needs, from its cutting plan.
        int marks = Cutting.plan(context.level(), finished).marks();
        // Example with 3 marks: strokes must arrive as mark 0, 1, 2 in turn; a repeated or skipped
        // mark is ignored with no effect sent.
        if (!all && mark != cuts) return; // only the next mark can be cut.
        // a single stroke before the last mark only advances the count.
        if (!all && cuts + 1 < marks) {
            setCuts(context, cuts + 1);
            CompoundTag chopped = new CompoundTag();
            chopped.putInt(MARK, mark);
            context.effect(CuisineBoardStation.EFFECT_CHOPPED, "board", chopped);
            return;
        }
        ItemStack knife = tool; // effectively final for the lambda.
        // The board's cut runs inside CaughtDrops.catching and returns the pieces, or null when it
        // could not cut.
        List<ItemStack> results = CaughtDrops.catching(false, () -> board.handson$cut(knife));
        if (results == null) { refused(context, knife); return; } // the finished dish cannot be cut.
        // Taken before the damage, so the effect still shows the tool even if this stroke breaks
        // it.
        ItemStack shown = knife.copyWithCount(1);
        // wear the tool unless in creative.
        if (!player.getAbilities().instabuild && knife.isDamageableItem() && player.level() instanceof ServerLevel server) {
            knife.hurtAndBreak(1, server, player instanceof ServerPlayer sp ? sp : null, b -> { });
        }
        // Writes the worn tool back, or clears the slot if it broke and the slot still holds it.
        putBack(player, slot, knife);
        // the pieces go to the inventory, or are dropped when it is full.
        net.minecraft.nbt.ListTag pieces = new net.minecraft.nbt.ListTag();
        for (ItemStack result : results) {
            pieces.add(result.saveOptional(context.level().registryAccess()));
            ItemStack given = result.copy();
            if (!player.getInventory().add(given)) player.drop(given, false);
        }
        CompoundTag data = new CompoundTag();
        data.put(STACK, finished.saveOptional(context.level().registryAccess()));
        data.put(TOOL, shown.saveOptional(context.level().registryAccess()));
        data.put(RESULTS, pieces);
        // Reported as the last mark, so clients see the final stroke even when `all` cut in one
        // go.
        data.putInt(MARK, marks - 1);
        context.effect(CuisineBoardStation.EFFECT_CUT, "board", data);
    }

    // lay a named dish from the inventory. A finished dish, or one that does not fit this dish, is taken
    // first. With `all`, as many of the dish as the inventory holds are laid, taking each finished one off
    // the board to start the next, up to MOST.
    private void fill(StationContext context, Player player, String dishId, boolean all) {
        ResourceLocation id = ResourceLocation.tryParse(dishId);
        KitchenCuisine.Dish dish = board.handson$dishes().stream()
                .filter(it -> it.id().equals(id))
                .findFirst()
                .orElse(null);
        if (dish == null) return;
        // lay only on top of a matching partial dish; anything else must come off first.
        int done = done(dish, board.handson$contents());
        // A foreign board, or a finished one, must be emptied by taking the finished dish; if
        // there is none to take, the fill is refused.
        if (done < 0 || done == dish.steps().size()) {
            ItemStack finished = board.handson$finished();
            if (finished.isEmpty() || !board.handson$take(player)) {
                List<ItemStack> on = board.handson$contents();
                // The refusal shows the top item, or the dish's result when the board is empty.
                refused(context, on.isEmpty() ? dish.result() : on.get(on.size() - 1));
                return;
            }
            taken(context, finished, false);
            // After the take the board is empty, so laying starts at the first step.
            done = 0;
        }
        List<CompoundTag> steps = new ArrayList<>();
        ItemStack lastMade = ItemStack.EMPTY;
        int made = 0;
        int took = 0;
        while (true) {
            // Only the first pass records its steps; later passes in an `all` sweep lay silently.
            boolean fell = lay(player, dish, done, made == 0 ? steps : null);
            if (!fell) break;
            made++;
            done = 0;
            // with `all`, take the finished dish and lay another while the inventory holds a full set.
            if (!all || made >= MOST || !hasSet(player, dish, board.handson$contents())) break;
            ItemStack finished = board.handson$finished();
            if (finished.isEmpty() || !board.handson$take(player)) break;
            // Remembers the latest dish taken mid-sweep; its count scales the single batch effect
            // below.
            lastMade = finished;
            took++;
        }
        if (!steps.isEmpty()) laid(context, steps, true); // only the first dish's steps are reported.
        // Example: three dishes laid with result count 2 reports one taken stack of 4, for the two
        // dishes taken between passes.
        if (!lastMade.isEmpty()) taken(context, lastMade.copyWithCount(lastMade.getCount() * took), true); // the dishes taken during the sweep.
    }

    // lay the dish's steps from `from` on, using the inventory; false when a step cannot be laid. When
    // `told` is non-null each laid step is recorded into it.
    private boolean lay(Player player, KitchenCuisine.Dish dish, int from, List<CompoundTag> told) {
        var inventory = player.getInventory();
        // Stops at the first step that cannot be laid, leaving the board partly built with the
        // steps already placed.
        for (int i = from; i < dish.steps().size(); i++) {
            var step = dish.steps().get(i);
            // A shaping step fails when the board cannot be shaped at that point.
            if (step.isEmpty()) { // an empty step is a shaping step.
                if (!board.handson$shape(player)) return false;
                if (told != null) told.add(step(ItemStack.EMPTY));
                continue;
            }
            int slot = slotFor(inventory, step);
            if (slot < 0) return false; // no matching stack left in the inventory.
            // The live inventory stack is handed to the board, and setChanged marks the inventory
            // changed afterwards.
            int laid = board.handson$put(player, inventory.getItem(slot));
            if (laid <= 0) return false;
            inventory.setChanged();
            if (told != null) told.add(step(lastOn()));
        }
        return true;
    }

    private int slotFor(Inventory inventory, Ingredient step) {
        // the first inventory slot holding a stack that matches the step and that the board takes.
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            ItemStack stack = inventory.items.get(slot);
            if (!stack.isEmpty() && step.test(stack) && board.handson$takes(stack) > 0) return slot;
        }
        return -1;
    }

    // whether the inventory holds a full set of the dish's steps, each needing as many items as the
    // matching stack already laid on the board (at least one), taken from a copy of the inventory.
    private static boolean hasSet(Player player, KitchenCuisine.Dish dish, List<ItemStack> laid) {
        List<ItemStack> left = new ArrayList<>();
        // Works on copies so the check never changes the real inventory.
        for (ItemStack stack : player.getInventory().items) left.add(stack.copy());
        for (int i = 0; i < dish.steps().size(); i++) {
            var step = dish.steps().get(i);
            if (step.isEmpty()) continue; // a shaping step needs no items.
            // Example: if step 1 matches a stack of 2 already on the board, the next set needs a
            // single inventory stack of at least 2; a step with nothing matching laid needs 1.
            int need = (i < laid.size() && step.test(laid.get(i))) ? Math.max(1, laid.get(i).getCount()) : 1;
            // Each step must be met by one stack on its own; counts split across stacks are not
            // added together.
            ItemStack found = left.stream().filter(stack -> step.test(stack) && stack.getCount() >= need).findFirst().orElse(null);
            if (found == null) return false;
            found.shrink(need);
        }
        return true;
    }

    // how many of the dish's steps stand on the board, each item matched to a distinct step, or -1 when
    // something on the board does not fit the dish.
    public static int done(KitchenCuisine.Dish dish, List<ItemStack> on) {
        // More items than steps can never fit the dish.
        if (on.size() > dish.steps().size()) return -1;
        boolean[] used = new boolean[on.size()];
        for (ItemStack laid : on) {
            boolean matched = false;
            // Only the first on.size() steps are candidates, so items must cover a prefix of the
            // dish, in any order.
            for (int i = 0; i < on.size() && !matched; i++) {
                var step = dish.steps().get(i);
                if (used[i]) continue;
                // An empty item on the board only matches a shaping (empty) step, and a real item
                // only matches a non-empty step. Example: steps [A, B, shape] with [B, A] on the
                // board gives 2.
                if (laid.isEmpty() ? step.isEmpty() : (!step.isEmpty() && step.test(laid))) {
                    used[i] = true;
                    matched = true;
                }
            }
            if (!matched) return -1;
        }
        // On success the count equals the number of items on the board.
        return on.size();
    }

    // the top item on the board, or EMPTY when there is none.
    private ItemStack lastOn() {
        List<ItemStack> on = board.handson$contents();
        return on.isEmpty() ? ItemStack.EMPTY : on.get(on.size() - 1);
    }

    private CompoundTag step(ItemStack laid) {
        CompoundTag step = new CompoundTag();
        // Saved with the board level's registries, so step() can be called without a
        // StationContext.
        step.put(STACK, laid.saveOptional(board.handson$blockEntity().getLevel().registryAccess()));
        step.put(AFTER, contents());
        return step;
    }

    // everything the board holds, in lay order.
    private ListTag contents() {
        ListTag list = new ListTag();
        for (ItemStack stack : board.handson$contents()) {
            list.add(stack.saveOptional(board.handson$blockEntity().getLevel().registryAccess()));
        }
        return list;
    }

    // send the laid steps to the clients; fromBook marks steps laid by a fill.
    private void laid(StationContext context, List<CompoundTag> steps, boolean fromBook) {
        // Effect data: the step list under STEPS and the fill flag under BOOK.
        ListTag list = new net.minecraft.nbt.ListTag();
        list.addAll(steps);
        CompoundTag data = new CompoundTag();
        data.put(STEPS, list);
        data.putBoolean(BOOK, fromBook);
        context.effect(CuisineBoardStation.EFFECT_LAID, "board", data);
    }

    // send the taken stack to the clients; a batch also carries what is left on the board.
    private void taken(StationContext context, ItemStack dish, boolean batch) {
        CompoundTag data = new CompoundTag();
        data.put(STACK, dish.saveOptional(context.level().registryAccess()));
        // Only the batch report from fill carries AFTER; single takes send just the stack.
        if (batch) data.put(AFTER, contents());
        context.effect(CuisineBoardStation.EFFECT_TAKEN, "board", data);
    }

    private static void refused(StationContext context, ItemStack offered) {
        CompoundTag data = new CompoundTag();
        // A single item is sent, whatever the offered count.
        data.put(STACK, offered.copyWithCount(1).saveOptional(context.level().registryAccess()));
        context.effect(CuisineBoardStation.EFFECT_REFUSED, "board", data);
    }

    // the stack to use: the carried cursor stack for -1, else the given inventory slot.
    private static ItemStack held(Player player, int slot) {
        if (slot >= Inventory.INVENTORY_SIZE) return ItemStack.EMPTY; // only the main inventory slots are accepted.
        // Any negative slot reads the carried cursor stack of the player's inventory menu.
        return slot >= 0 ? player.getInventory().getItem(slot) : player.inventoryMenu.getCarried();
    }

    // return what is left of the used stack to its slot, or to the cursor for -1. An emptied stack only
    // clears the slot when the slot still holds that same stack.
    private static void putBack(Player player, int slot, ItemStack left) {
        // An empty remainder is stored as ItemStack.EMPTY instead of a zero-count stack.
        ItemStack kept = left.isEmpty() ? ItemStack.EMPTY : left;
        if (slot >= 0) {
            // Compares by identity: if the slot now holds a different stack, an emptied remainder
            // leaves that slot untouched.
            if (!left.isEmpty() || player.getInventory().getItem(slot) == left) player.getInventory().setItem(slot, kept);
        }
        else player.inventoryMenu.setCarried(kept);
    }
}
