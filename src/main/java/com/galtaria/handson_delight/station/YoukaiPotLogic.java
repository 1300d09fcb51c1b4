/*
 * Runs a pot station on the server: player actions are carried out on the KitchenYoukaiPot behind
 * the block entity, and each outcome goes back out as a station effect. Every entry point re-reads
 * the pot first, since the block can turn from an empty pot into a cooking one, and while it is
 * empty there is no pot, so only pouring water works. One player at a time is the pot's cook: set
 * on open and on a pour, handed to another user when the cook closes, and taken by whoever acts
 * once the cook is gone. Items are taken from an inventory slot or the cursor, the pot uses up the
 * stack itself, and putBack writes what is left to where it came from. Stirring sets locked
 * controls, which tick returns to rest once STIR_TICKS have passed since the last stir.
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.YoukaiPotStation.*;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The logic of a Youkai's Feasts pot station: ingredients go in through
 * custom actions, come back out by taking back, and the pot can be stirred.
 *
 * <p>Nothing here may touch a slot of the station: placing into and taking
 * from one are both refused.
 */
public final class YoukaiPotLogic implements StationLogic {

    /** No more than this many items in one put of {@code "all"}. */
    private static final int MOST = 12;

    /** For how long a stir counts as going on. */
    private static final int STIR_TICKS = 40;

    /**
     * Null while the block entity is no pot, as with an empty pot block; onCustomAction and water
     * check for that.
     */
    private KitchenYoukaiPot pot;

    /**
     * Game time the pot was last stirred; not saved. Starts at
     * {@code -STIR_TICKS} so the pot does not read as stirring before its
     * first stir.
     */
    private long stirredAt = -STIR_TICKS;

    /** Who stirred last, so another player cannot take over a stir still going. */
    private UUID stirrer;

    /**
     * Reads the pot once here; every later entry point reads it again through lookUp.
     */
    public YoukaiPotLogic(StationContext station) {
        pot = KitchenYoukaiPot.of(station.blockEntity());
    }

    /** Re-read the pot from the block entity, which may have changed. */
    private void lookUp(StationContext station) {
        pot = KitchenYoukaiPot.of(station.blockEntity());
    }

    // The station's slots take nothing and give nothing: ingredients are
    // handed in through the custom actions.

    public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        return false;
    }

    public boolean mayTake(StationContext station, Player player, SlotRef slot) {
        return false;
    }

    /**
     * On the server the opener always becomes the cook, replacing any cook there was.
     */
    @Override
    public void onOpen(StationContext station, Player player) {
        lookUp(station);
        if (pot != null && !station.isClientSide()) pot.handson$setCook(cook(station, player));
    }

    /**
     * Client side does nothing; only the server hands the cook on.
     */
    public void onClose(StationContext station, Player player) {
        lookUp(station);
        if (pot == null || station.isClientSide()) return;

        // Only the cook's leaving matters: the part goes to another user
        // still at the station, or to no one.
        KitchenYoukaiPot.Cook cook = pot.handson$cook();
        // Compared by reference. With no cook at all, the leaving player still lets the cook go to
        // whoever remains.
        if (cook != null && cook.player() != player) return;
        // The leaving player is filtered out in case station.users() still lists them; the first
        // other user becomes the cook.
        Player next = station.users().stream().filter(u -> u != player).findFirst().orElse(null);
        pot.handson$setCook(next == null ? null : cook(station, next));
    }

    /**
     * The cook the pot reports to: the player, and the effects played when a
     * dish is done or served.
     */
    private static KitchenYoukaiPot.Cook cook(StationContext station, Player player) {
        // Both callbacks send EFFECT_DONE with the dish; only served adds SERVED, so done reads as
        // not served.
        return new KitchenYoukaiPot.Cook() {
            @Override public Player player() { return player; }

            @Override public void done(ItemStack dish) {
                CompoundTag data = new CompoundTag();
                // saveOptional also saves an empty stack, so a done with nothing still sends an
                // effect.
                data.put(STACK, dish.saveOptional(station.level().registryAccess()));
                station.effect(EFFECT_DONE, "pot", data);
            }

            @Override public void served(ItemStack dish) {
                CompoundTag data = new CompoundTag();
                data.put(STACK, dish.saveOptional(station.level().registryAccess()));
                data.putBoolean(SERVED, true);
                station.effect(EFFECT_DONE, "pot", data);
            }
        };
    }

    public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
        lookUp(station);
        if (pot == null) {
            // An empty pot: only pouring water in goes on, and filling is refused.
            if (ACTION_PUT.equals(action)) {
                // A missing FROM means -1, the cursor.
                water(station, player, data.contains(FROM) ? data.getInt(FROM) : -1);
            }
            else if (ACTION_FILL.equals(action)) {
                // The refusal shows a water bucket, what the empty pot takes first.
                refused(station, new ItemStack(Items.WATER_BUCKET));
            }
            return;
        }
        // The cook is taken over when there is none or when the cook is no longer among the
        // station's users.
        if (pot.handson$cook() == null || !station.users().contains(pot.handson$cook().player())) {
            pot.handson$setCook(cook(station, player));
        }
        int from = data.contains(FROM) ? data.getInt(FROM) : -1;
        // An action string that matches no case does nothing.
        switch (action) {
            case ACTION_PUT  -> put(station, player, from, data.getBoolean(ALL));
            case ACTION_BACK -> back(station, player);
            case ACTION_FILL -> fill(station, player, data.getString(DISH));
            case ACTION_STIR -> stir(station, player, data);
        }
    }

    /** Stir, with the spoon where the player points it; another player's stir waits for this one to run out. */
    private void stir(StationContext station, Player player, CompoundTag data) {
        long now = station.level().getGameTime();
        // Another player's stir is ignored while a stir runs; the same player may restart it.
        // Stirred at tick 100 by one player, another is ignored up to tick 139 and may stir from
        // 140.
        if (isStirring(now) && stirrer != null && !player.getUUID().equals(stirrer)) return;
        stirredAt = now;
        stirrer = player.getUUID();
        // The controls are set only here and in tick, always on the server side of the action.
        station.state().setControl(STIRRING, 1);
        station.state().setControl(SPOON_X, spoon(data.getFloat(STIR_X)));
        station.state().setControl(SPOON_Z, spoon(data.getFloat(STIR_Z)));
    }

    private boolean isStirring(long now) {
        // With stirredAt 100 this is true for ticks 100 through 139; the start value -STIR_TICKS
        // gives false at tick 0, since 0 - (-40) is 40.
        return now - stirredAt < STIR_TICKS;
    }

    /** A spoon coordinate clamped to −1…1; one that is not finite is 0. */
    private static float spoon(float coordinate) {
        // NaN and infinities become 0; 1.7 becomes 1 and -3 becomes -1. A key missing from the
        // data reads as 0 from getFloat.
        return Float.isFinite(coordinate) ? Math.max(-1, Math.min(1, coordinate)) : 0;
    }

    /**
     * The pot is re-read on both sides, though only the server resets the controls.
     */
    public void tick(StationContext station) {
        lookUp(station);
        if (station.isClientSide()) return;
        // Once a stir has run out, the stirring control and the spoon go back to rest.
        if (isStirring(station.level().getGameTime())) return;
        // Reset only when the control is on, so an idle pot is not written every tick; the negated
        // test also resets on NaN.
        if (!(station.state().getControl(STIRRING) <= 0.5f)) {
            station.state().setControl(STIRRING, 0);
            station.state().setControl(SPOON_X, 0);
            station.state().setControl(SPOON_Z, 0);
        }
    }

    /**
     * Works on the empty pot block, where there is no pot to put into.
     */
    private void water(StationContext station, Player player, int from) {
        ItemStack held = held(player, from);
        BlockState before = station.level().getBlockState(station.pos());

        // Holding nothing gives no refusal, only a quiet return.
        if (!isWater(held) || !isEmptyPot(before)) {
            if (!held.isEmpty()) refused(station, held);
            return;
        }

        // The mod does its own pouring: put the held stack in the main hand,
        // use it on the block, and take back what is left of it.
        ItemStack give = held.copyWithCount(1);
        // The player's own main-hand stack is kept aside and always restored after the use, so the
        // pour does not leave the poured stack in their hand.
        ItemStack own = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Used as a click at the block's centre from above.
        before.useItemOn(held, station.level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(station.pos()), Direction.UP, station.pos(), false));
        ItemStack left = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, own);
        // The use may leave a different stack in the hand than the one held, so both are passed to
        // decide the slot.
        putBack(player, from, held, left);

        // A pour that took turns the block into a pot; still no pot means the pour failed, and the
        // refusal shows the one-item copy made before the use.
        lookUp(station);
        if (pot == null) { refused(station, give); return; } // the pour did not take

        // Whoever pours becomes the cook of the new pot.
        pot.handson$setCook(cook(station, player));
        ListTag went = new ListTag();
        went.add(give.saveOptional(station.level().registryAccess()));
        in(station, went, false);
    }

    /**
     * handson$put takes from held itself, so the one-item copy is made before each put to record
     * what went in.
     */
    private void put(StationContext station, Player player, int from, boolean all) {
        ItemStack held = held(player, from);
        if (held.isEmpty()) return;

        ListTag went = new ListTag();
        // At most MOST items per put of all, one otherwise; with 20 in hand and all set, no more
        // than 12 go in, ending early when the hand runs out or the pot refuses.
        for (int i = 0; i < (all ? MOST : 1) && !held.isEmpty(); i++) {
            ItemStack one = held.copyWithCount(1);
            if (!pot.handson$put(player, held)) break;
            went.add(one.saveOptional(station.level().registryAccess()));
        }
        // Written back before the effect, even when nothing went in.
        putBack(player, from, held);

        // Nothing went in: the refusal shows what is still held.
        if (went.isEmpty()) { refused(station, held); return; }
        in(station, went, false);
    }

    /**
     * When nothing comes back, the refusal names the last item that went in; an empty pot gives no
     * effect at all.
     */
    private void back(StationContext station, Player player) {
        // The contents before the take-back, to name what is refused if nothing comes back.
        List<ItemStack> in = pot.handson$contents();
        ItemStack back = pot.handson$takeBack(player);
        if (back == null) {
            if (!in.isEmpty()) refused(station, in.get(in.size() - 1));
            return;
        }

        ItemStack give = back.copy();
        // What does not fit in the inventory is dropped at the player.
        if (!player.getInventory().add(give)) player.drop(give, false);

        CompoundTag data = new CompoundTag();
        data.put(STACK, back.saveOptional(station.level().registryAccess()));
        station.effect(EFFECT_BACK, "pot", data);
    }

    /**
     * An unparsable key gives a null id that matches no dish, and so does a dish of another pot
     * kind, both returning quietly.
     */
    private void fill(StationContext station, Player player, String key) {
        ResourceLocation id = ResourceLocation.tryParse(key);
        KitchenYoukaiPot.Dish dish = dishes(pot).stream()
                .filter(d -> d.id().equals(id))
                .findFirst().orElse(null);
        if (dish == null) return;

        // Null when the pot already holds something this dish does not use.
        List<Ingredient> left = missing(dish, pot.handson$contents());
        if (left == null) {
            // The pot holds something this dish does not use: refuse with the
            // last thing that went in.
            List<ItemStack> in = pot.handson$contents();
            refused(station, in.isEmpty() ? dish.result() : in.get(in.size() - 1));
            return;
        }

        Inventory inventory = player.getInventory();
        ListTag went = new ListTag();
        // One item per missing ingredient, so a dish needing two carrots looks for a carrot twice;
        // an ingredient with no fitting stack is skipped and the rest still go in.
        for (Ingredient ingredient : left) {
            int slot = slotFor(inventory, ingredient);
            if (slot < 0) continue;

            ItemStack stack = inventory.getItem(slot);
            ItemStack one = stack.copyWithCount(1);
            if (pot.handson$put(player, stack)) {
                // The stack was changed in place, so the inventory is marked changed.
                inventory.setChanged();
                went.add(one.saveOptional(station.level().registryAccess()));
            }
        }

        if (went.isEmpty()) {
            if (!left.isEmpty()) {
                // The refusal shows the first item that answers the first missing ingredient, or
                // the dish itself when that ingredient lists no items.
                refused(station, left.get(0).getItems().length > 0
                        ? left.get(0).getItems()[0] : dish.result());
            }
            return;
        }

        // True marks these items as put in by a fill.
        in(station, went, true);
    }

    /**
     * The first inventory slot with a stack that answers the ingredient and
     * that the pot takes, or -1.
     */
    private int slotFor(Inventory inventory, Ingredient ingredient) {
        // Only inventory.items is searched, the 36 main and hotbar slots, not armour or offhand.
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            ItemStack stack = inventory.items.get(slot);
            if (!stack.isEmpty() && ingredient.test(stack) && pot.handson$takes(stack)) return slot;
        }
        return -1;
    }

    /**
     * What the dish still needs beyond what is in the pot, or {@code null} if
     * something in the pot is no ingredient of it.
     */
    public static List<Ingredient> missing(KitchenYoukaiPot.Dish dish, List<ItemStack> in) {
        // A copy, so the dish's own list is left alone. Each stack in the pot uses up the first
        // ingredient it passes: dish rice, carrot, carrot with a carrot in the pot leaves rice,
        // carrot; a fish in the pot gives null; an empty pot leaves the whole list.
        List<Ingredient> left = new ArrayList<>(dish.ingredients());

        for (ItemStack stack : in) {
            Ingredient found = left.stream().filter(i -> i.test(stack)).findFirst().orElse(null);
            if (found == null) return null;
            left.remove(found);
        }
        return left;
    }

    // -- Effects --------------------------------------------------------------

    private void in(StationContext station, ListTag went, boolean fromBook) {
        // One effect for all the items a put, pour or fill moved, with BOOK telling a fill from
        // the rest.
        CompoundTag data = new CompoundTag();
        data.put(STACKS, went);
        data.putBoolean(BOOK, fromBook);
        station.effect(EFFECT_IN, "pot", data);
    }

    private static void refused(StationContext station, ItemStack stack) {
        CompoundTag data = new CompoundTag();
        // Reduced to one item, so a refusal shows a single item whatever the stack size.
        data.put(STACK, stack.copyWithCount(1).saveOptional(station.level().registryAccess()));
        station.effect(EFFECT_REFUSED, "pot", data);
    }

    // -- The hand -------------------------------------------------------------

    private static ItemStack held(Player player, int from) {
        // An inventory slot below 36, or the cursor for a negative index;
        // any other index holds nothing.
        if (from >= 36) return ItemStack.EMPTY;
        // getItem gives the slot's own stack, so a put that shrinks it changes the slot directly.
        return from >= 0 ? player.getInventory().getItem(from) : player.inventoryMenu.getCarried();
    }

    private static void putBack(Player player, int from, ItemStack left) {
        // The same stack stands for both what was taken and what is left.
        putBack(player, from, left, left);
    }

    /**
     * Puts what is left back where it was taken from. When nothing is left
     * and the slot now holds another stack, that stack is left alone.
     */
    private static void putBack(Player player, int from, ItemStack taken, ItemStack left) {
        // Any empty stack is written as ItemStack.EMPTY.
        ItemStack kept = left.isEmpty() ? ItemStack.EMPTY : left;
        if (from >= 0) {
            ItemStack now = player.getInventory().getItem(from);
            // Written when something is left, when the slot still holds the very stack taken, or
            // when it is empty. With three carrots held and two put in, the slot is set to the one
            // left.
            if ((!left.isEmpty() || now == taken) || now.isEmpty()) player.getInventory().setItem(from, kept);
        }
        else {
            // The cursor is always set to what is left.
            player.inventoryMenu.setCarried(kept);
        }
    }
}
