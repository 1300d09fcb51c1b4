/*
 * Handles station actions reported by the client on the server. apply sends each action kind to
 * its own handler, which checks the schema and the StationLogic hooks before it changes station
 * state, the player's inventory or the cursor stack. Item moves go through a small Slot
 * abstraction. StationSlot writes into station state and fires onSlotChanged and updateOutputs on
 * every set, while InventorySlot writes straight into the player's 36 main slots. TAKEN_FROM is
 * the only shared state: pickup records the inventory slot that a taken stack emptied, and putAway
 * and returnItems consume that record. Hand-placed groups also keep poses, which place, pose and
 * bringDown keep in step with the items they stand on.
 */
package com.galtaria.diegesis.impl.action;

import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Applies a client-reported {@link StationAction} to a station,
 * checking the station logic's hooks before every change.
 *
 * <p>When a stack is picked up out of an inventory slot and leaves
 * it empty, that slot is remembered ({@link #TAKEN_FROM}). A later
 * {@link StationAction.ClickKind#PUT_AWAY} hands the carried stack
 * back to that slot if it is still free, and otherwise goes
 * through {@link Inventory#add}.
 */
public final class ActionHandler {

    /** Upper bound on takes for one shift-click on an output. */
    private static final int MAX_TAKE_ALL = 64;

    /** Inventory home of a carried stack, per player (weak — gone with the player). */
    private static final Map<Player, Integer> TAKEN_FROM = new WeakHashMap<>();

    /**
     * Static-only helper, so the private constructor prevents instances.
     */
    private ActionHandler() {}

    /**
     * Applies a client action server-side.
     *
     * @return whether the action was actually applied
     */
    public static boolean apply(StationContext station, StationLogic logic, Player player,
                                StationAction action) {
        // Each action subtype goes to its own handler, and the first matching instanceof wins. A
        // subtype not listed here falls through to false.
        if (action instanceof StationAction.Click click) {
            return click(station, logic, player, click);
        }
        if (action instanceof StationAction.Spread spread) {
            return spread(station, logic, player, spread);
        }
        if (action instanceof StationAction.SetControl set) {
            return setControl(station, logic, player, set);
        }
        if (action instanceof StationAction.Press press) {
            return press(station, logic, player, press);
        }
        if (action instanceof StationAction.Pour pour) {
            return pour(station, logic, player, pour);
        }
        if (action instanceof StationAction.Place place) {
            return place(station, logic, player, place);
        }
        if (action instanceof StationAction.Pose pose) {
            return pose(station, logic, player, pose);
        }
        if (action instanceof StationAction.Custom custom) {
            // Custom actions go straight to the logic with no checks here, and they are always
            // reported as applied.
            logic.onCustomAction(station, player, custom.action(), custom.data());
            return true;
        }
        return false;
    }

    /** Whether {@code action} can move items. */
    public static boolean movesItems(StationAction action) {
        // Pose only moves the pose of an item already in place, so only Click, Spread and Place
        // count as moving items.
        return action instanceof StationAction.Click
            || action instanceof StationAction.Spread
            || action instanceof StationAction.Place;
    }

    /** The stack the player is carrying with the cursor. */
    public static ItemStack carried(Player player) {
        // The cursor stack lives on inventoryMenu. Handlers that change it work on a copy and
        // write the result back through setCarried.
        return player.inventoryMenu.getCarried();
    }

    private static void setCarried(Player player, ItemStack stack) {
        // Stores any empty stack, such as a count-zero leftover after split or shrink, as the
        // ItemStack.EMPTY constant.
        player.inventoryMenu.setCarried(stack.isEmpty() ? ItemStack.EMPTY : stack);
    }

    // --- Clicks --------------------------------------------------------------

    private static boolean click(StationContext station, StationLogic logic, Player player,
                                 StationAction.Click click) {
        // Only button 0 (left) and button 1 (right) are accepted. Any other button is rejected
        // before the kind is looked at.
        if (click.button() != 0 && click.button() != 1) {
            return false;
        }
        if (click.kind() == StationAction.ClickKind.PUT_AWAY) {
            return putAway(player);
        }
        // Output targets are not slots. They are taken through logic.takeOutput, so they skip slot
        // resolution entirely.
        if (click.target() instanceof StationAction.Target.Output out) {
            return clickOutput(station, logic, player, out.output(), click.kind());
        }
        // slot returns null for an unknown group, an index at or past the group size, or an
        // inventory index outside 0..35, and the click is then rejected.
        Slot slot = slot(station, logic, player, click.target());
        if (slot == null) {
            return false;
        }
        // The button only matters for PICKUP; the other kinds ignore it.
        return switch (click.kind()) {
            case PICKUP -> pickup(slot, player, click.button());
            case QUICK_MOVE -> quickMove(station, logic, player, slot);
            case PICKUP_ALL -> pickupAll(station, logic, player);
            // Handled above, before a slot could be resolved for it.
            case PUT_AWAY -> putAway(player);
            case SPILL -> spill(station, player, slot);
        };
    }

    /**
     * Empties a station slot into the player's inventory; whatever
     * does not fit is dropped in front of the station.
     */
    private static boolean spill(StationContext station, Player player, Slot slot) {
        // Works on a copy, so the slot is cleared only after the stack has gone to the inventory
        // or the ground.
        ItemStack moved = slot.get().copy();
        // Only station slots can be spilled, so a spill aimed at an inventory slot is rejected.
        if (moved.isEmpty() || !slot.inStation() || !slot.mayPickup()) {
            return false;
        }
        // expected keeps the full count for the onTaken hook, because add shrinks moved down to
        // whatever did not fit.
        ItemStack expected = moved.copy();
        player.getInventory().add(moved);
        // The leftover is dropped only on the server. The drop sits 0.7 out from the block centre
        // in the facing direction, so a station facing east (step x 1) drops at x + 1.2, 0.3 above
        // the block's base.
        if (!moved.isEmpty() && !station.level().isClientSide()) {
            Direction facing = station.facing();
            double x = station.pos().getX() + 0.5 + facing.getStepX() * 0.7;
            double y = station.pos().getY() + 0.3;
            double z = station.pos().getZ() + 0.5 + facing.getStepZ() * 0.7;
            ItemEntity entity = new ItemEntity(station.level(), x, y, z, moved.copy(),
                facing.getStepX() * 0.08, 0.10, facing.getStepZ() * 0.08);
            // Gives the drop the standard pickup delay before it can be collected.
            entity.setDefaultPickUpDelay();
            station.level().addFreshEntity(entity);
            moved.setCount(0);
        }
        // The slot is always emptied here. onTaken receives the full original count, including any
        // part that was dropped.
        slot.set(ItemStack.EMPTY);
        slot.taken(expected);
        return true;
    }

    /** A normal click against one slot. */
    private static boolean pickup(Slot slot, Player player, int button) {
        // Both stacks are copied so that split, grow and shrink never touch the live stacks. The
        // results are written back through slot.set and setCarried.
        ItemStack carried = carried(player).copy();
        ItemStack here = slot.get().copy();
        if (here.isEmpty()) {
            if (carried.isEmpty() || !slot.mayPlace(carried)) {
                return false;
            }
            // A left click places as many as the slot allows, and a right click places one.
            // Carrying 40 into a slot with limit 16 puts 16 in the slot and leaves 24 on the
            // cursor.
            int take = Math.min(button == 0 ? carried.getCount() : 1, slot.limit(carried));
            slot.set(carried.split(take));
            setCarried(player, carried);
            return true;
        }
        // Every branch below removes or swaps the slot's item, so take permission is checked
        // first.
        if (!slot.mayPickup()) {
            return false;
        }
        if (carried.isEmpty()) {
            // A right click takes the larger half. For 7 items, (7+1)/2 = 4 go to the cursor and 3
            // stay in the slot.
            int take = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
            ItemStack taken = here.split(take);
            setCarried(player, taken);
            slot.set(here);
            slot.taken(taken);
            // Remember the inventory slot this stack emptied, for PUT_AWAY.
            if (slot instanceof InventorySlot inv && here.isEmpty()) {
                TAKEN_FROM.put(player, inv.index());
            } else {
                // Any other pickup clears the record, so an old home cannot be reused by a later
                // PUT_AWAY.
                TAKEN_FROM.remove(player);
            }
            return true;
        }
        // The same item is already there, so carried items merge into the slot up to its limit.
        if (ItemStack.isSameItemSameComponents(here, carried)) {
            if (!slot.mayPlace(carried)) {
                return false;
            }
            // Room comes from the slot limit for the stack already there. With limit 64 and 60
            // present, room is 4, so a left click carrying 10 adds 4 and keeps 6.
            int room = slot.limit(here) - here.getCount();
            int add = Math.min(button == 0 ? carried.getCount() : 1, room);
            // A full slot makes this a no-op, and the click is reported as not applied.
            if (add <= 0) {
                return false;
            }
            here.grow(add);
            carried.shrink(add);
            slot.set(here);
            setCarried(player, carried);
            return true;
        }
        // Different items: swap, if the carried stack fits the slot.
        if (!slot.mayPlace(carried) || carried.getCount() > slot.limit(carried)) {
            return false;
        }
        // The carried stack is written into the slot first. onTaken then reports the whole former
        // stack as taken.
        slot.set(carried);
        setCarried(player, here);
        slot.taken(here);
        return true;
    }

    /** Moves a slot's stack from the station to the inventory, or the other way. */
    private static boolean quickMove(StationContext station, StationLogic logic, Player player,
                                     Slot slot) {
        // moved is a copy that add or moveIntoStation shrink down to the leftover, and the slot is
        // then set to that leftover.
        ItemStack moved = slot.get().copy();
        if (moved.isEmpty() || !slot.mayPickup()) {
            return false;
        }
        int before = moved.getCount();
        if (slot.inStation()) {
            player.getInventory().add(moved);
        } else {
            moveIntoStation(station, logic, player, moved);
        }
        // If nothing moved because there was no room anywhere, the click is not applied and the
        // slot is left untouched.
        if (moved.getCount() == before) {
            return false;
        }
        slot.set(moved);
        // The hook gets only the count that actually left: 32 before with 10 left over reports 22
        // taken. For inventory slots taken is the no-op default.
        slot.taken(moved.copyWithCount(before - moved.getCount()));
        return true;
    }

    /**
     * Player slot → station: tops up the matching stacks already
     * there, then fills empty slots. Hand-placed slots are skipped.
     */
    private static void moveIntoStation(StationContext station, StationLogic logic,
                                        Player player, ItemStack moved) {
        // stationSlots builds a fresh list, so removing hand-placed entries here changes no other
        // caller's list.
        List<Slot> targets = stationSlots(station, logic, player);
        targets.removeIf(Slot::isPlaced);
        // The first pass (empties false) only tops up matching stacks and the second fills empty
        // slots, so items merge into existing stacks before new slots are opened.
        for (boolean empties : new boolean[]{false, true}) {
            for (Slot target : targets) {
                if (moved.isEmpty()) {
                    return;
                }
                ItemStack here = target.get();
                // A slot is skipped when its emptiness does not match the current pass, or when
                // the group rules or the logic refuse the item.
                if (here.isEmpty() != empties || !target.mayPlace(moved)) {
                    continue;
                }
                if (!empties && !ItemStack.isSameItemSameComponents(here, moved)) {
                    continue;
                }
                // The amount is capped by the target's limit for this item. With limit 16, 10
                // present and 20 moving, 6 are added and 14 are left for later slots.
                int add = Math.min(target.limit(moved) - here.getCount(), moved.getCount());
                if (add <= 0) {
                    continue;
                }
                // Each write goes through StationSlot.set, so the hooks fire once for every slot
                // that is filled.
                target.set(empties ? moved.copyWithCount(add) : here.copyWithCount(here.getCount() + add));
                moved.shrink(add);
            }
        }
    }

    /** Double-click: the matching item streams into the carried stack. */
    private static boolean pickupAll(StationContext station, StationLogic logic, Player player) {
        // Works on a copy, and the copy is written to the cursor at the end whether or not
        // anything changed.
        ItemStack carried = carried(player).copy();
        if (carried.isEmpty()) {
            return false;
        }
        // Station slots come first, so matching items are drawn from the station before the
        // inventory.
        List<Slot> sources = new ArrayList<>(stationSlots(station, logic, player));
        // Hand-placed slots are left alone.
        sources.removeIf(Slot::isPlaced);
        // These are the same 36 indices that slot and canFitWhole accept.
        for (int i = 0; i < 36; i++) { // main inventory + hotbar
            sources.add(new InventorySlot(player.getInventory(), i));
        }
        boolean changed = false;
        // Partial stacks first, full stacks second.
        for (boolean fullOnly : new boolean[]{false, true}) {
            for (Slot source : sources) {
                // Stops once the cursor holds a full stack. The break only leaves the current
                // pass, and the next pass hits the same check at once.
                if (carried.getCount() >= carried.getMaxStackSize()) {
                    break;
                }
                ItemStack here = source.get();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, carried)
                    || !source.mayPickup()
                    || here.getCount() >= here.getMaxStackSize() != fullOnly) {
                    continue;
                }
                // Carrying 50 of a 64-max item and finding 20 takes 14 and leaves 6 in the source.
                int take = Math.min(here.getCount(), carried.getMaxStackSize() - carried.getCount());
                carried.grow(take);
                source.set(here.getCount() > take ? here.copyWithCount(here.getCount() - take) : ItemStack.EMPTY);
                // onTaken gets the amount removed. This has an effect only for station sources,
                // because inventory slots ignore it.
                source.taken(here.copyWithCount(take));
                changed = true;
            }
        }
        setCarried(player, carried);
        return changed;
    }

    /** Drag-distribute: equal shares (button 0) or one each (button 1). */
    private static boolean spread(StationContext station, StationLogic logic, Player player,
                                  StationAction.Spread spread) {
        // Works on a copy of the cursor, and the remainder is written back at the end.
        ItemStack carried = carried(player).copy();
        if (carried.isEmpty() || spread.targets().isEmpty()
            || (spread.button() != 0 && spread.button() != 1)) {
            return false;
        }
        // A duplicate target or one that does not resolve, including any output target, aborts the
        // whole spread rather than only that entry.
        Set<StationAction.Target> seen = new HashSet<>();
        List<Slot> slots = new ArrayList<>();
        for (StationAction.Target target : spread.targets()) {
            Slot slot = target instanceof StationAction.Target.Output ? null
                : slot(station, logic, player, target);
            if (slot == null || !seen.add(target)) {
                return false;
            }
            ItemStack here = slot.get();
            // Slots that refuse the item or hold a different item are skipped without failing the
            // spread; the && binds tighter than the ||.
            if (!slot.mayPlace(carried)
                || !here.isEmpty() && !ItemStack.isSameItemSameComponents(here, carried)) {
                continue;
            }
            slots.add(slot);
        }
        if (slots.isEmpty()) {
            return false;
        }
        // A left drag shares evenly, rounding down but giving at least one. 10 over 3 slots gives
        // 3 each and leaves 1 on the cursor, while 2 over 5 slots gives 1 each to the first two
        // only.
        int perSlot = spread.button() == 0
            ? Math.max(1, carried.getCount() / slots.size())
            : 1;
        boolean changed = false;
        for (Slot slot : slots) {
            if (carried.isEmpty()) {
                break;
            }
            ItemStack here = slot.get();
            // Each share is further capped by what is left on the cursor and by the slot's
            // remaining room.
            int add = Math.min(Math.min(perSlot, carried.getCount()), slot.limit(carried) - here.getCount());
            if (add <= 0) {
                continue;
            }
            slot.set(here.isEmpty() ? carried.copyWithCount(add) : here.copyWithCount(here.getCount() + add));
            carried.shrink(add);
            changed = true;
        }
        setCarried(player, carried);
        return changed;
    }

    /**
     * Puts the carried stack back to its remembered inventory
     * home when that slot is still free, to {@link Inventory#add}
     * otherwise. Returns whether anything moved.
     */
    private static boolean putAway(Player player) {
        // No copy is made here: carried is either stored directly with the cursor cleared, or
        // copied before add.
        ItemStack carried = carried(player);
        if (carried.isEmpty()) {
            return false;
        }
        // The home record is consumed either way, so it serves at most one put-away.
        Integer home = TAKEN_FROM.remove(player);
        // The home slot is used only while it is still empty. An occupied home falls back to add.
        if (home != null && player.getInventory().getItem(home).isEmpty()) {
            player.getInventory().setItem(home, carried);
            setCarried(player, ItemStack.EMPTY);
            return true;
        }
        int before = carried.getCount();
        ItemStack rest = carried.copy();
        // add shrinks rest by what fit, and the remainder stays on the cursor. The result is true
        // only if some count moved.
        player.getInventory().add(rest);
        setCarried(player, rest);
        return rest.getCount() < before;
    }

    private static boolean clickOutput(StationContext station, StationLogic logic, Player player,
                                       String outputId, StationAction.ClickKind kind) {
        // Output ids the schema does not declare are rejected.
        if (!station.type().schema().outputs().contains(outputId)) {
            return false;
        }
        StationState state = station.state();
        if (kind == StationAction.ClickKind.QUICK_MOVE) {
            // Take the output straight into the inventory, again and
            // again, while the inventory has room for it.
            boolean moved = false;
            // MAX_TAKE_ALL bounds the loop even if the logic keeps putting the same item back into
            // the output.
            for (int guard = 0; guard < MAX_TAKE_ALL; guard++) {
                ItemStack shown = state.getOutput(outputId);
                // The displayed stack is checked with canFitWhole before every take, so a take
                // starts only when all of it should fit.
                if (shown.isEmpty() || !canFitWhole(player, shown)) {
                    break;
                }
                // takeOutput decides what is really handed over. Any part of it the inventory
                // cannot hold is dropped at the player.
                ItemStack taken = logic.takeOutput(station, player, outputId);
                if (taken.isEmpty()) {
                    break;
                }
                moved = true;
                ItemStack rest = taken.copy();
                player.getInventory().add(rest);
                if (!rest.isEmpty()) {
                    // Inventory filled up inside the take loop.
                    player.drop(rest, false);
                }
                // Outputs are recomputed after each take so the next check sees the new result.
                logic.updateOutputs(station);
                // If the recomputed output is now a different item, the loop stops instead of
                // taking it too.
                if (!ItemStack.isSameItemSameComponents(state.getOutput(outputId), shown)) {
                    break; // stop once the output changes
                }
            }
            return moved;
        }
        // Only QUICK_MOVE and PICKUP apply to outputs. SPILL, PICKUP_ALL and PUT_AWAY return false
        // here.
        if (kind != StationAction.ClickKind.PICKUP) {
            return false;
        }
        ItemStack shown = state.getOutput(outputId);
        ItemStack carried = carried(player);
        // Pickup needs an empty cursor, or the same item with room for the whole displayed stack.
        // Carrying 60 of a 64-max item refuses an output of 5.
        if (shown.isEmpty() || !carried.isEmpty() && (!ItemStack.isSameItemSameComponents(carried, shown)
            || carried.getCount() + shown.getCount() > carried.getMaxStackSize())) {
            return false;
        }
        ItemStack taken = logic.takeOutput(station, player, outputId);
        if (taken.isEmpty()) {
            return false;
        }
        // The cursor becomes the taken stack, or the carried stack grown by the count that was
        // actually taken.
        setCarried(player, carried.isEmpty() ? taken.copy() : carried.copyWithCount(carried.getCount() + taken.getCount()));
        logic.updateOutputs(station);
        return true;
    }

    // --- Hand-placed items ---------------------------------------------------

    /** Places a hand-carried stack onto a hand-placed group slot. */
    private static boolean place(StationContext station, StationLogic logic, Player player,
                                 StationAction.Place action) {
        // placedGroup returns null unless the group is hand-placed and the index is below its
        // size. A null sanitized pose also rejects the action.
        StationSchema.SlotGroup group = placedGroup(station, action.slot());
        ItemPose pose = action.pose().sanitized();
        ItemStack carried = carried(player).copy();
        if (group == null || pose == null || carried.isEmpty()) {
            return false;
        }
        // Only an empty slot can be placed into, so placing never merges stacks.
        if (!station.state().getItem(action.slot()).isEmpty()) {
            return false; // slot already occupied
        }
        Slot slot = new StationSlot(station, logic, player, group, action.slot());
        if (!slot.mayPlace(carried)) {
            return false;
        }
        // The pose is written before the item, so the hooks fired by slot.set already see it. The
        // support it names is checked against the current occupants.
        station.state().setPose(action.slot(), checkedSupport(station, group, action.slot(), pose));
        // Only up to the slot limit is placed, and the rest stays on the cursor.
        slot.set(carried.split(slot.limit(carried)));
        setCarried(player, carried);
        return true; // slot.set fires onSlotChanged + updateOutputs
    }

    /** Moves a placed item to a new pose. Needs take permission. */
    private static boolean pose(StationContext station, StationLogic logic, Player player,
                                StationAction.Pose action) {
        StationSchema.SlotGroup group = placedGroup(station, action.slot());
        ItemPose pose = action.pose().sanitized();
        // Moving a pose needs an occupied slot and the same take permission that picking it up
        // would need.
        if (group == null || pose == null || station.state().getItem(action.slot()).isEmpty()
            || !logic.mayTake(station, player, action.slot())) {
            return false;
        }
        // The claimed support is checked again, so a moved item that names an empty or invalid
        // holder ends up standing on nothing.
        pose = checkedSupport(station, group, action.slot(), pose);
        station.state().setPose(action.slot(), pose);
        logic.onPoseChanged(station, player, action.slot(), pose);
        return true;
    }

    private static StationSchema.SlotGroup placedGroup(StationContext station, SlotRef slot) {
        // An unknown group, a group that is not hand-placed, or an index at or past the group size
        // gives null.
        StationSchema.SlotGroup group = station.type().schema().slotGroups().get(slot.group());
        return group == null || !group.rules().handPlaced() ? null
            : slot.index() >= group.size() ? null : group;
    }

    /**
     * The reported stand-on is client-claimed: trust it only when
     * the named holder is in the group and not empty right now;
     * otherwise the pose stands on nothing.
     */
    private static ItemPose checkedSupport(StationContext station, StationSchema.SlotGroup group, SlotRef slot,
                                           ItemPose pose) {
        int on = pose.on();
        // on must name another in-range slot that holds an item right now. In a group of 4, on = 2
        // with slot 2 empty becomes standingOn(-1), and any negative on already means nothing.
        boolean honest = on >= 0 && on < group.size() && on != slot.index()
            && !station.state().getItem(group.ref(on)).isEmpty();
        return honest ? pose : pose.standingOn(-1);
    }

    /**
     * Removes an item's pose; whatever stood on it is lowered to
     * its height and now stands on what the removed item stood on.
     */
    private static void bringDown(StationState state, StationSchema.SlotGroup group, SlotRef lifted) {
        // The lifted pose is cleared first, and only then are the items on it rehomed.
        ItemPose pose = state.getPose(lifted);
        state.setPose(lifted, null);
        if (pose == null) {
            return;
        }
        // Each item directly on the lifted one drops by the height difference. With the lifted
        // item at y 0.2 and one on it at 0.5, that one and its pile drop by 0.3 and now stand on
        // whatever the lifted item stood on.
        for (int i = 0; i < group.size(); i++) {
            SlotRef ref = group.ref(i);
            ItemPose up = state.getPose(ref);
            if (up != null && up.on() == lifted.index()) {
                lower(state, group, ref, up.y() - pose.y());
                // The pose is read again because lower has already replaced it.
                state.setPose(ref, state.getPose(ref).standingOn(pose.on()));
            }
        }
    }

    /** Lowers an item and everything standing on it by {@code by}. */
    private static void lower(StationState state, StationSchema.SlotGroup group, SlotRef slot, float by) {
        ItemPose pose = state.getPose(slot);
        // raised with a negative amount lowers the item. The recursion below moves everything on
        // it by the same amount, so a whole pile drops together.
        state.setPose(slot, pose.raised(-by));
        for (int i = 0; i < group.size(); i++) {
            SlotRef ref = group.ref(i);
            ItemPose up = state.getPose(ref);
            if (up != null && up.on() == slot.index()) {
                lower(state, group, ref, by);
            }
        }
    }

    // --- Controls & tanks ----------------------------------------------------

    private static boolean setControl(StationContext station, StationLogic logic, Player player,
                                      StationAction.SetControl action) {
        ControlSpec control = station.type().schema().controls().get(action.control());
        // Buttons and locked controls cannot be set, and NaN or infinite values are rejected.
        if (control == null || control.isButton() || control.isLocked() || !Float.isFinite(action.value())) {
            return false;
        }
        StationState state = station.state();
        // The value is read back after writing, so the hook sees what the state actually stored
        // and fires only when that differs from the old value.
        float before = state.getControl(action.control());
        state.setControl(action.control(), action.value());
        float after = state.getControl(action.control());
        if (after != before) {
            logic.onControlChanged(station, player, action.control(), after);
        }
        // Still reports applied when the value did not change.
        return true;
    }

    private static boolean press(StationContext station, StationLogic logic, Player player,
                                 StationAction.Press action) {
        // Only unlocked button controls can be pressed; what a press does is up to the logic.
        ControlSpec control = station.type().schema().controls().get(action.control());
        if (control == null || !control.isButton() || control.isLocked()) {
            return false;
        }
        logic.onButton(station, player, action.control());
        return true;
    }

    private static boolean pour(StationContext station, StationLogic logic, Player player,
                                StationAction.Pour action) {
        TankSpec from = station.type().schema().tanks().get(action.from());
        TankSpec to = station.type().schema().tanks().get(action.to());
        // Both tanks must exist and differ, and at least 1 unit must be requested.
        if (from == null || to == null || action.from().equals(action.to()) || action.amount() < 1) {
            return false;
        }
        StationState state = station.state();
        TankContents source = state.getTank(action.from());
        TankContents target = state.getTank(action.to());
        // Clamp to what the source holds and what the target can take.
        int amount = Math.min(Math.min(action.amount(), source.amount()), to.capacity() - target.amount());
        if (amount <= 0) {
            return false;
        }
        // The move is committed only by the two setTank calls below, after every portion passes
        // the target's filter and mayPour agrees.
        TankContents moved = source.take(amount);
        for (TankContents.Portion portion : moved.portions()) {
            // One rejected liquid in a mixed source refuses the whole pour.
            if (!to.accepts().test(portion.liquid())) {
                return false; // target tank rejects this liquid
            }
        }
        if (!logic.mayPour(station, player, action.from(), action.to(), moved)) {
            return false;
        }
        // Source and target are both written before onPoured, so the hook sees the finished
        // transfer.
        state.setTank(action.from(), source.minus(moved));
        state.setTank(action.to(), target.plus(moved));
        logic.onPoured(station, player, action.from(), action.to(), moved);
        return true;
    }

    // --- Return-on-close -----------------------------------------------------

    /**
     * Returns the closing user's carried stack and — when they were
     * the last one at the station — the contents of every
     * return-on-close slot group. Tanks not marked to keep their
     * contents are reset to their initial contents.
     */
    public static void returnItems(StationContext station, StationLogic logic,
                                   Player player, boolean lastUser) {
        // Whether items can go into the player's inventory instead of onto the ground.
        boolean inWorld = player != null && player.isAlive()
            && !(player instanceof ServerPlayer sp && sp.hasDisconnected());
        // With no player nothing is carried. When lastUser is set, station contents are still
        // dropped at the station because inWorld is false.
        if (player != null) {
            ItemStack carried = carried(player);
            // The home record is removed even when nothing is carried, so it never lasts beyond
            // the session.
            Integer home = TAKEN_FROM.remove(player);
            if (!carried.isEmpty()) {
                // The cursor is cleared before the stack is handed on, so the stack is never both
                // carried and stored.
                setCarried(player, ItemStack.EMPTY);
                // Uses the same home rule as putAway, but only while the player is still in the
                // world.
                if (inWorld && home != null && player.getInventory().getItem(home).isEmpty()) {
                    player.getInventory().setItem(home, carried);
                } else {
                    give(station, player, carried, inWorld);
                }
            }
        }
        // Station contents stay put while others are still using the station.
        if (!lastUser) {
            return;
        }
        StationState state = station.state();
        // Slots are emptied through state.setItem directly rather than StationSlot.set, so the
        // per-slot hooks and bringDown shown there are not called from here. updateOutputs runs
        // once at the end instead.
        station.type().schema().slotGroups().values().stream()
            .filter(group -> group.rules().returnOnClose())
            .forEach(group -> {
                for (int i = 0; i < group.size(); i++) {
                    SlotRef ref = group.ref(i);
                    ItemStack stack = state.getItem(ref);
                    if (!stack.isEmpty()) {
                        state.setItem(ref, ItemStack.EMPTY);
                        give(station, player, stack, inWorld);
                    }
                }
            });
        // Tanks marked keep are left as they are, and every other tank is reset to its initial
        // contents.
        station.type().schema().tanks().forEach((id, tank) -> {
            if (!tank.keep()) {
                state.setTank(id, tank.initial());
            }
        });
        // Outputs depend on the inputs that were just emptied.
        logic.updateOutputs(station);
    }

    private static void give(StationContext station, Player player, ItemStack stack,
                             boolean inWorld) {
        if (inWorld) {
            // Puts the stack back into the inventory through the vanilla helper, which drops
            // whatever does not fit at the player.
            player.getInventory().placeItemBackInInventory(stack);
        } else {
            // With no usable player, the stack is dropped one block above the station's centre.
            Containers.dropItemStack(station.level(),
                station.pos().getX() + 0.5, station.pos().getY() + 1, station.pos().getZ() + 0.5, stack);
        }
    }

    // --- Slot resolution -----------------------------------------------------

    /** One concrete place an item can be pointed at. */
    private interface Slot {
        ItemStack get();

        void set(ItemStack stack);

        /**
         * Maximum count this slot holds for the given stack.
         */
        int limit(ItemStack stack);

        boolean mayPlace(ItemStack stack);

        boolean mayPickup();

        /**
         * True for station slots. It decides which way quick-move sends a stack and whether spill
         * is allowed.
         */
        boolean inStation();

        /** Whether this is a hand-placed slot; quick-move and take-all skip these. */
        default boolean isPlaced() {
            return false;
        }

        /** Bookkeeping hook after the item actually left this slot. */
        default void taken(ItemStack amount) {}
    }

    /** A station slot: hooks fire around every write. */
    private record StationSlot(StationContext station, StationLogic logic, Player player,
                               StationSchema.SlotGroup group, SlotRef ref) implements Slot {
        @Override
        public ItemStack get() {
            return station.state().getItem(ref);
        }

        @Override
        public void set(ItemStack stack) {
            station.state().setItem(ref, stack);
            // Emptying a hand-placed slot lowers whatever stood on its item.
            if (stack.isEmpty() && group.rules().handPlaced()) {
                bringDown(station.state(), group, ref);
            }
            // Every write fires both hooks, so a loop that fills several slots triggers them once
            // per slot.
            logic.onSlotChanged(station, ref);
            logic.updateOutputs(station);
        }

        @Override
        public int limit(ItemStack stack) {
            // The per-item cap comes from the group rules, not from the item's max stack size.
            return group.rules().limitFor(stack);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Both the group's filter and the logic must accept the stack.
            return group.rules().accepts().test(stack) && logic.mayPlace(station, player, ref, stack);
        }

        @Override
        public boolean mayPickup() {
            return logic.mayTake(station, player, ref);
        }

        @Override
        public boolean inStation() {
            return true;
        }

        @Override
        public boolean isPlaced() {
            return group.rules().handPlaced();
        }

        @Override
        public void taken(ItemStack stack) {
            // Called only after an item has actually left, with the amount that left.
            logic.onTaken(station, player, ref, stack);
        }
    }

    /** A player inventory slot; placement and limits are the inventory's own. */
    private record InventorySlot(Inventory inventory, int index) implements Slot {
        @Override
        public ItemStack get() {
            return inventory.getItem(index);
        }

        @Override
        public void set(ItemStack stack) {
            // Stores any empty stack as ItemStack.EMPTY.
            inventory.setItem(index, stack.isEmpty() ? ItemStack.EMPTY : stack);
        }

        @Override
        public int limit(ItemStack stack) {
            // The only cap is the item's own max stack size.
            return stack.getMaxStackSize();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Always accepts. taken stays the no-op default, so inventory moves fire no logic
            // hooks.
            return true;
        }

        @Override
        public boolean mayPickup() {
            return true;
        }

        @Override
        public boolean inStation() {
            return false;
        }
    }

    private static Slot slot(StationContext station, StationLogic logic, Player player,
                             StationAction.Target target) {
        if (target instanceof StationAction.Target.Station stationTarget) {
            SlotRef ref = stationTarget.slot();
            StationSchema.SlotGroup group = station.type().schema().slotGroups().get(ref.group());
            // A station target resolves only when its group exists and the index is below the
            // group size.
            return group != null && ref.index() < group.size()
                ? new StationSlot(station, logic, player, group, ref) : null;
        }
        if (target instanceof StationAction.Target.Inventory inventory) {
            int index = inventory.index();
            // Only indices 0..35 resolve; anything else gives null.
            return index >= 0 && index < 36 ? new InventorySlot(player.getInventory(), index) : null;
        }
        return null; // Output handled separately
    }

    /** Every station slot in declaration order. */
    private static List<Slot> stationSlots(StationContext station, StationLogic logic, Player player) {
        // Builds a fresh list on every call, with one StationSlot for each index of every group.
        List<Slot> slots = new ArrayList<>();
        for (StationSchema.SlotGroup group : station.type().schema().slotGroups().values()) {
            for (int i = 0; i < group.size(); i++) {
                slots.add(new StationSlot(station, logic, player, group, group.ref(i)));
            }
        }
        return slots;
    }

    /** Whether the 36 main inventory slots have room for all of {@code stack}. */
    private static boolean canFitWhole(Player player, ItemStack stack) {
        Inventory inventory = player.getInventory();
        // Each empty slot counts a full stack of the item, and each matching stack counts its free
        // space. Needing 20 with a matching stack of 50 out of 64 (room 14) followed by an empty
        // slot reaches 78 and returns true.
        int room = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack have = inventory.getItem(i);
            if (have.isEmpty()) {
                room += stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(have, stack)) {
                room += have.getMaxStackSize() - have.getCount();
            }
            if (room >= stack.getCount()) {
                return true;
            }
        }
        return false;
    }
}
