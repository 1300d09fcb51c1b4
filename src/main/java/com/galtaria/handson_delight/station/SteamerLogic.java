/*
 * Handles every steamer action sent from the screen. onCustomAction reads the rack, place, source
 * slot and flags from the data tag and hands them to one handler. Each handler rebuilds a
 * SteamerTower view, changes the blocks through it, writes the player's stack back and reports a
 * success or refused effect. The shared OPEN control picks the rack when none is given. A
 * per-player stack of recent placements lets a player take back their latest item, and every take
 * clears that position from every player's stack.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Drives one steamer tower: putting items on its racks and taking them off, adding racks and
 * the lid, and filling the pot with water. Each change is reported to the screen as an effect.
 */
public final class SteamerLogic implements StationLogic {
    /** How many placements each player can take back. */
    private static final int REMEMBERED = 72;

    /**
     * For each player, the rack and place of their recent placements, newest first, capped at
     * REMEMBERED. One position is held by at most one player, because remember and take forget it
     * everywhere first.
     */
    private final Map<UUID, Deque<int[]>> laid = new HashMap<>();

    public SteamerLogic(StationContext station) {}

    /**
     * Built fresh for each action, so it reflects the blocks as they stand at that moment. It is
     * null when the station's position holds no pot.
     */
    private static SteamerTower tower(StationContext station) {
        return SteamerTower.of(station.level(), station.pos());
    }

    @Override
    public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        return false; // everything goes through onCustomAction
    }

    @Override
    public boolean mayTake(StationContext station, Player player, SlotRef slot) {
        // Taking through slots is closed as well, so items leave the racks only through take and
        // back.
        return false;
    }

    @Override
    public void onOpen(StationContext station, Player player) {
        // The first user resets the drawer to the top and clears what everyone could take back.
        if (!station.isClientSide() && station.users().size() <= 1) {
            station.state().setControl(SteamerStation.OPEN, SteamerStation.TOP);
            laid.clear();
        }
        // Whoever opens the station starts with no placements to take back, even when others are
        // still using it.
        laid.remove(player.getUUID());
    }

    @Override
    public void onClose(StationContext station, Player player) {
        // Once no one else is left, the drawer goes back to the top.
        if (!station.isClientSide() && station.users().stream().noneMatch(u -> u != player)) {
            station.state().setControl(SteamerStation.OPEN, SteamerStation.TOP);
        }
    }

    @Override
    public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
        SteamerTower tower = tower(station);
        if (tower == null) return;
        // Missing keys become -1, which the handlers treat as not given: put and take fall back to
        // the open rack, and held reads the carried stack.
        int rack = data.contains(SteamerStation.RACK) ? data.getInt(SteamerStation.RACK) : -1;
        int place = data.contains(SteamerStation.PLACE) ? data.getInt(SteamerStation.PLACE) : -1;
        int from = data.contains(SteamerStation.FROM) ? data.getInt(SteamerStation.FROM) : -1;
        boolean all = data.getBoolean(SteamerStation.ALL);
        switch (action) {
            case SteamerStation.ACTION_PUT -> put(station, tower, player, rack, place, from, all, false);
            // Any negative rack makes take use the rack the drawer is open at.
            case SteamerStation.ACTION_TAKE -> take(station, tower, player,
                    rack >= 0 ? rack : openRack(station, tower), place, all);
            case SteamerStation.ACTION_BACK -> back(station, tower, player);
            case SteamerStation.ACTION_OPEN -> open(station, tower, rack);
            case SteamerStation.ACTION_RACK -> rack(station, tower, player, from);
            case SteamerStation.ACTION_LID -> lid(station, tower, player, from);
            case SteamerStation.ACTION_WATER -> water(station, tower, player, from);
            case SteamerStation.ACTION_FILL -> fill(station, tower, player,
                    data.getString(SteamerStation.DISH), all);
            default -> {}
        }
    }

    /** The rack the drawer is open at, or the top rack. */
    public static int openRack(StationContext station, SteamerTower tower) {
        // The control is a float, rounded to a rack number. TOP or any value past the last rack
        // falls to the top rack: with 5 racks, an OPEN of 18 gives rack 4. With no racks this
        // returns -1.
        int open = Math.round(station.state().getControl(SteamerStation.OPEN));
        return open >= 0 && open < tower.racks() ? open : tower.racks() - 1;
    }

    private void put(StationContext station, SteamerTower tower, Player player, int rack, int place, int from, boolean all, boolean book) {
        ItemStack held = held(player, from);
        // Nothing happens for an empty hand or a tower without racks. The pot's block decides
        // whether the steamer accepts the item at all.
        if (held.isEmpty() || tower.racks() == 0) return;
        if (!tower.potBlock().handson$takes(held)) {
            refused(station, held);
            return;
        }
        // An out-of-range rack falls back to the open rack.
        int at = rack >= 0 && rack < tower.racks() ? rack : openRack(station, tower);
        ListTag went = new ListTag();
        // A single put with a valid place tries only that place. Otherwise places 0 to 3 are tried
        // in order, stopping after the first success unless all is set, so all fills every free
        // place while the held stack lasts.
        boolean aimed = !all && place >= 0 && place < 4;
        for (int spot : aimed ? new int[]{place} : new int[]{0, 1, 2, 3}) {
            // Occupied places are skipped, and so is every place once the held stack runs out.
            if (held.isEmpty() || !tower.item(at, spot).isEmpty()) continue;
            // One item is copied before the put call, so the record sent to the screen holds the
            // item as it was.
            ItemStack one = held.copyWithCount(1);
            int target = spot;
            boolean on = tower.blockOf(at).handson$put(tower.localOf(at), spot, held, player);
            if (!on && aimed && spot != 0 && tower.isEmpty(at)) {
                // On an empty rack, an item refused at the aimed place goes to the first place.
                target = 0;
                on = tower.blockOf(at).handson$put(tower.localOf(at), 0, held, player);
            }
            if (on) {
                went.add(laid(station, at, target, one));
                remember(player, at, target);
                if (!all) break;
            }
        }
        // The held stack is written back to its source even when nothing was placed, so the slot
        // keeps whatever count is left.
        putBack(player, from, held);
        if (went.isEmpty()) {
            // When no place took the item, the screen gets a refusal naming the held item.
            refused(station, held.isEmpty() ? ItemStack.EMPTY : held);
            return;
        }
        CompoundTag data = new CompoundTag();
        data.put(SteamerStation.LAID, went);
        data.putBoolean(SteamerStation.BOOK, book);
        // Each LAID entry gives a rack, a place and an item, so one effect shows everything that
        // went on. BOOK carries the caller's flag, which only fill sets.
        station.effect(SteamerStation.EFFECT_IN, "tower", data);
    }

    private static CompoundTag laid(StationContext station, int rack, int place, ItemStack stack) {
        CompoundTag one = new CompoundTag();
        one.putInt(SteamerStation.RACK, rack);
        one.putInt(SteamerStation.PLACE, place);
        // The stack is saved with the level's registry access, which item data needs when written
        // to a tag.
        one.put(SteamerStation.STACK, stack.saveOptional(station.level().registryAccess()));
        return one;
    }

    private void remember(Player player, int rack, int place) {
        // Clearing the position from every player first means only the latest placer can take it
        // back.
        forget(rack, place);
        Deque<int[]> own = laid.computeIfAbsent(player.getUUID(), u -> new ArrayDeque<>());
        // The newest entry goes on the front, and the oldest drop off the end past 72, so back
        // never reaches further than that.
        own.push(new int[]{rack, place});
        while (own.size() > REMEMBERED) own.removeLast();
    }

    private void forget(int rack, int place) {
        laid.values().forEach(own -> own.removeIf(it -> it[0] == rack && it[1] == place));
    }

    private void take(StationContext station, SteamerTower tower, Player player, int rack, int place, boolean all) {
        // When a single take aims at an empty place other than 0, and the rack's block gives the
        // first item a clearance of zero or more, the take moves to place 0.
        if (!all && place != 0 && rack >= 0 && rack < tower.racks() && tower.item(rack, place).isEmpty()
                && tower.blockOf(rack).handson$clearance(tower.item(rack, 0)) >= 0) {
            // An empty place on a rack whose first item has clearance takes from the first place.
            place = 0;
        }
        ListTag went = new ListTag();
        // Every rack and place is visited, but only the chosen rack matches. In single mode that
        // is just the given place. In all mode it is every occupied place whose steamed value is
        // below zero: with items at places 0 and 3 and a steamed value of 0.5 at place 3, only
        // place 0 comes off.
        for (int at = 0; at < tower.racks(); at++) {
            for (int spot = 0; spot < 4; spot++) {
                boolean wanted = at == rack
                        && (all ? !tower.item(at, spot).isEmpty() && tower.steamed(at, spot) < 0
                        : spot == place);
                if (!wanted) continue;
                ItemStack taken = tower.blockOf(at).handson$take(tower.localOf(at), spot, player);
                // An empty result adds no entry and leaves the record of that position alone.
                if (!taken.isEmpty()) {
                    went.add(laid(station, at, spot, taken));
                    forget(at, spot);
                }
            }
        }
        // No effect is sent when nothing came off.
        if (!went.isEmpty()) {
            CompoundTag data = new CompoundTag();
            data.put(SteamerStation.LAID, went);
            station.effect(SteamerStation.EFFECT_TAKEN, "tower", data);
        }
    }

    private void back(StationContext station, SteamerTower tower, Player player) {
        // A player with no record gets an empty deque, so the loop does nothing.
        Deque<int[]> own = laid.getOrDefault(player.getUUID(), new ArrayDeque<>());
        // Entries are popped newest first. Those whose rack no longer exists or whose place is
        // already empty are dropped, and the first still-filled one is taken, so at most one item
        // comes off per call.
        while (!own.isEmpty()) {
            int[] last = own.pop();
            if (last[0] < tower.racks() && !tower.item(last[0], last[1]).isEmpty()) {
                take(station, tower, player, last[0], last[1], false);
                return;
            }
        }
    }

    private static void open(StationContext station, SteamerTower tower, int rack) {
        // Only racks below the top are stored as numbers. The top rack, or any out-of-range value,
        // is stored as TOP, which openRack turns back into the top rack.
        int open = rack >= 0 && rack < tower.racks() - 1 ? rack : SteamerStation.TOP;
        station.state().setControl(SteamerStation.OPEN, open);
    }

    private static void rack(StationContext station, SteamerTower tower, Player player, int from) {
        ItemStack held = held(player, from);
        // Refused when the hand holds no rack item, the tower already has 18 racks, or the top
        // block will not add one.
        if (!SteamerStation.isRack(held) || !tower.hasRoom() || !tower.top().handson$addRack()) {
            refused(station, held);
            return;
        }
        // Outside creative, one rack item is used up before the stack is written back.
        use(player, held);
        putBack(player, from, held);
        station.state().setControl(SteamerStation.OPEN, SteamerStation.TOP); // the new top is what you come to
        CompoundTag data = new CompoundTag();
        // The tower was read before the rack was added, so this sends the rack count from before
        // the add.
        data.putInt(SteamerStation.RACK, tower.racks());
        station.effect(SteamerStation.EFFECT_RACK, "tower", data);
    }

    private static void lid(StationContext station, SteamerTower tower, Player player, int from) {
        ItemStack held = held(player, from);
        // A lid needs at least one rack and no lid already on, and the top block has the last say.
        if (!SteamerStation.isLid(held) || tower.racks() == 0 || tower.isCapped()
                || !tower.top().handson$cap()) {
            refused(station, held);
            return;
        }
        use(player, held);
        putBack(player, from, held);
        station.effect(SteamerStation.EFFECT_LID, "tower", new CompoundTag());
    }

    private static void water(StationContext station, SteamerTower tower, Player player, int from) {
        ItemStack held = held(player, from);
        if (!held.is(Items.WATER_BUCKET) || !tower.potBlock().handson$fill()) {
            refused(station, held);
            return;
        }
        // In creative the water bucket stays; otherwise the slot gets an empty bucket in its
        // place.
        ItemStack bucket = player.getAbilities().instabuild ? held : new ItemStack(Items.BUCKET);
        putBack(player, from, bucket);
        station.effect(SteamerStation.EFFECT_WATER, "tower", new CompoundTag());
    }

    private void fill(StationContext station, SteamerTower tower, Player player, String id, boolean all) {
        // An id that cannot be parsed gives a null key, which equals no recipe id, so the action
        // then does nothing.
        ResourceLocation key = ResourceLocation.tryParse(id);
        SteamerStation.Steaming recipe = SteamerStation.recipes(station.level()).stream()
                .filter(it -> it.id().equals(key)).findFirst().orElse(null);
        // Nothing happens for an unknown recipe or a tower with no racks.
        if (recipe == null || tower.racks() == 0) return;
        // Find the first inventory stack the recipe takes.
        Inventory inventory = player.getInventory();
        int slot = -1;
        // The loop stops at the first match because slot becomes non-negative; until then, each
        // non-matching stack leaves it at -1.
        for (int i = 0; i < inventory.items.size() && slot < 0; i++) {
            ItemStack stack = inventory.items.get(i);
            slot = !stack.isEmpty() && recipe.ingredient().test(stack) ? i : -1;
        }
        if (slot < 0) {
            ItemStack[] options = recipe.ingredient().getItems();
            // With no matching stack, the screen shows the recipe's first input option, or its
            // result when the ingredient lists none.
            refused(station, options.length > 0 ? options[0] : recipe.result());
            return;
        }
        // A rack and place of -1 make put use the open rack and try places from 0. The found
        // inventory slot is the source, and book marks the effect as a recipe fill.
        put(station, tower, player, -1, -1, slot, all, true);
        inventory.setChanged();
    }

    private static void use(Player player, ItemStack held) {
        if (!player.getAbilities().instabuild) held.shrink(1);
    }

    private static void refused(StationContext station, ItemStack stack) {
        // Tells the screen which item was turned away.
        CompoundTag data = new CompoundTag();
        // A single item is sent, whatever the stack's count.
        data.put(SteamerStation.STACK, stack.copyWithCount(1).saveOptional(station.level().registryAccess()));
        station.effect(SteamerStation.EFFECT_REFUSED, "tower", data);
    }

    /** The stack in inventory slot {@code from}, or the carried stack when it is negative. */
    private static ItemStack held(Player player, int from) {
        // Slots 36 and up read as empty, so put, rack, lid and water refuse or do nothing for
        // them.
        if (from >= 36) return ItemStack.EMPTY;
        return from >= 0 ? player.getInventory().getItem(from) : player.inventoryMenu.getCarried();
    }

    private static void putBack(Player player, int from, ItemStack left) {
        ItemStack kept = left.isEmpty() ? ItemStack.EMPTY : left;
        // A non-negative source writes that inventory slot; a negative one replaces the stack
        // carried in the player's inventory menu.
        if (from >= 0) player.getInventory().setItem(from, kept);
        else player.inventoryMenu.setCarried(kept);
    }
}
