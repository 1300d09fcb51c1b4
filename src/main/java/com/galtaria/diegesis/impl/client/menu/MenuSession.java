/*
 * Runs as a singleton driven by its own tick counter. arm stores one pending expectation;
 * onOpenScreen either closes a late menu for a stale arm, leaves the menu to vanilla, refuses it,
 * or builds a client menu that becomes the player's container and binds MenuStorage views into the
 * station's state. tick advances time, expires stale arms, refuses pending arms that wait too
 * long, polls output slots and runs queued quick-moves one at a time. The write methods turn
 * requests into Click lists, send them through the game mode and report a change by comparing
 * snapshots taken before and after. leave, onServerClose and drop end the session.
 */
package com.galtaria.diegesis.impl.client.menu;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.client.MenuAccess;
import com.galtaria.diegesis.api.client.MenuRefusal;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.station.MenuBinding;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.menu.MenuClicks;
import com.galtaria.diegesis.impl.menu.MenuClicks.Click;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Client side of a station's menu: takes over the real server menu opened for an armed station,
 * mirrors its slots into the station's state and sends clicks on the player's behalf.
 *
 * {@link #arm} records which station the next menu is expected for; a menu of the binding's type
 * opening before the binding's timeout becomes the session. An arm that was replaced or left
 * becomes stale, and a late menu of its type is closed on arrival. Without an arm a menu opening
 * is left to vanilla. At most one session exists at a time.
 */
public final class MenuSession implements MenuAccess {

    /**
     * The only instance, reached through get.
     */
    private static final MenuSession INSTANCE = new MenuSession();

    /**
     * armedAt is in this session's own tick count and is compared against the binding's
     * openTimeoutTicks.
     */
    private record Expect(ClientStation station, MenuBinding binding, int armedAt) {}

    /** An abandoned arm, kept until its timeout so a late menu for it can be closed. */
    private record Stale(MenuBinding binding, int armedAt) {}

    /**
     * At most one pending arm; it is cleared when a menu arrives, when it times out, or by leave
     * and reset.
     */
    private Expect expect;
    /**
     * Kept in the order arms were abandoned; onOpenScreen uses the oldest entry that accepts the
     * menu.
     */
    private final Deque<Stale> stale = new ArrayDeque<>();
    private ClientStation station;
    private MenuBinding desc;
    private AbstractContainerMenu menu;
    /**
     * Set when the server closed the menu or opened another over it; leave then sends no close
     * packet and reports CLOSED_BY_SERVER.
     */
    private boolean dead;
    /**
     * Tick at which the session started, used by ticksOpen and by the delay before queued moves.
     */
    private int openedAt;
    /**
     * Advanced only by tick.
     */
    private int ticks;
    /** Inventory slots queued for quick-moving into the menu. */
    private final Deque<Integer> moves = new ArrayDeque<>();
    /** Tick of the last queued move: at most one runs per tick. */
    private int lastMoveTick = -1;

    private MenuSession() {}

    public static MenuSession get() {
        return INSTANCE;
    }

    /** Announces that {@code station} is about to be opened. */
    public void arm(ClientStation station) {
        if (expect != null) {
            // The previous arm's menu may still arrive late: keep it as stale so it gets closed.
            stale.add(new Stale(expect.binding(), expect.armedAt()));
        }
        // Records the current tick so tick and expireStale can measure the open timeout from here.
        expect = new Expect(station, station.type().menuBinding(), ticks);
        // Queued moves belonged to the previous arm.
        moves.clear();
    }

    /** True while a menu is open for this station. */
    public boolean isOpenAt(ClientStation station) {
        return this.station == station && menu != null;
    }

    /** Called when the server opens a menu; returns true if it was handled here. */
    public boolean onOpenScreen(MenuType<?> type, int containerId) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        // Expiring first keeps an abandoned arm past its timeout from swallowing a newly arriving
        // menu.
        expireStale();
        // The oldest stale arm accepting the type is used. Example: stale arms for a furnace then a
        // chest and a chest menu arrives: the furnace entry does not accept it, so the chest entry
        // takes it and the menu is closed.
        for (Iterator<Stale> it = stale.iterator(); it.hasNext(); ) {
            Stale stolen = it.next();
            if (stolen.binding().accepts(type)) {
                // A late menu for an abandoned arm: close it.
                it.remove();
                player.connection.send(new ServerboundContainerClosePacket(containerId));
                return true;
            }
        }

        Expect pending = expect;
        if (menu != null) {
            // A new menu from the server replaces the open one, so the current session is marked
            // dead even if this new menu is not taken.
            dead = true;
        }
        if (pending == null) {
            return false; // not ours: vanilla handles it
        }
        // The pending arm is used up whether or not the type matches.
        expect = null;
        if (!pending.binding().accepts(type)) {
            // A mismatched menu notifies the station, aborts focus and is still left to vanilla.
            refuse(pending.station(), MenuRefusal.OTHER_MENU);
            return false;
        }

        if (menu != null) {
            // The old session is dropped before the new one is built, so its station re-polls
            // storages without the menu.
            drop();
        }
        // Builds the client-side menu for the given container id over the player's inventory.
        menu = type.create(containerId, player.getInventory());
        dead = false;
        // Slot updates from the server only reach the player's current container menu.
        player.containerMenu = menu;
        station = pending.station();
        desc = pending.binding();
        openedAt = ticks;
        // Resetting to -1 lets the first queued move run on any tick once the delay has passed.
        lastMoveTick = -1;
        // Every slot group of the binding gets a view onto the open menu.
        for (Map.Entry<String, MenuBinding.SlotRange> group : desc.slots().entrySet()) {
            // Each group name gets a read view; reads go through slotItem and turn empty once the
            // session belongs to another station.
            station.state().bindSlots(group.getKey(), new MenuStorage(this, station, group.getValue()));
        }
        // Polled before confirm and menuOpened so the station's outputs are current when it is
        // told.
        poll();
        FocusController.get().confirm(station);
        station.menuOpened();
        return true;
    }

    /**
     * The station no longer wants its menu: a pending arm becomes stale, so its late menu is
     * closed on arrival, and an open session is closed.
     */
    public void leave(ClientStation station) {
        // Only this station's pending arm is abandoned; another station's arm is left pending.
        if (expect != null && expect.station() == station) {
            stale.add(new Stale(expect.binding(), expect.armedAt()));
            expect = null;
        }
        if (this.station == station && menu != null) {
            LocalPlayer player = Minecraft.getInstance().player;
            // No close packet when dead, since the server has already closed the menu.
            if (player != null && !dead) {
                player.connection.send(new ServerboundContainerClosePacket(menu.containerId));
            }
            if (player != null && player.containerMenu == menu) {
                menu.removed(player); // vanilla returns whatever is carried
                player.containerMenu = player.inventoryMenu;
            }
            // The station hears of the server close only here, when it leaves.
            if (dead) {
                station.menuRefused(MenuRefusal.CLOSED_BY_SERVER);
            }
            drop();
        }
    }

    /** Called when the server closes the current menu. */
    public void onServerClose() {
        // Only marks the session; cleanup waits for leave or the next menu opening.
        if (menu != null) {
            dead = true;
        }
    }

    /** Drops every handle without notifying anyone. */
    public void reset() {
        // Neither the station nor the server is told, and ticks, openedAt and dead keep their
        // values.
        expect = null;
        stale.clear();
        menu = null;
        station = null;
        desc = null;
        moves.clear();
    }

    private void drop() {
        ClientStation ended = station;
        menu = null;
        station = null;
        desc = null;
        moves.clear();
        if (ended != null) {
            // Let the station's state re-read its storages now that the menu is gone.
            ended.state().pollStorages();
        }
    }

    public void tick() {
        // Incremented first, so timeouts below compare against the new tick.
        ticks++;
        expireStale();
        // Strictly greater: with armedAt 100 and a timeout of 20 the arm survives tick 120 and is
        // refused at 121.
        if (expect != null && ticks - expect.armedAt() > expect.binding().openTimeoutTicks()) {
            Expect timedOut = expect;
            expect = null;
            refuse(timedOut.station(), MenuRefusal.TIMEOUT);
        }
        if (menu == null) {
            return;
        }
        poll();
        // Queued moves wait for the binding's delay after opening, then run one per tick.
        if (!moves.isEmpty() && ticks - openedAt >= desc.autoDelayTicks() && lastMoveTick != ticks) {
            lastMoveTick = ticks;
            Inventory inv = Minecraft.getInstance().player.getInventory();
            // The move is removed even when no menu slot maps to it, so an unmapped inventory
            // index is dropped without a click.
            int menuSlot = MenuClicks.inventorySlot(menu, inv, moves.removeFirst());
            if (menuSlot >= 0) {
                send(new Click(menuSlot, 0, ClickType.QUICK_MOVE));
            }
        }
    }

    private void expireStale() {
        Iterator<Stale> it = stale.iterator();
        while (it.hasNext()) {
            Stale s = it.next();
            // Same strict comparison as the pending-arm timeout in tick.
            if (ticks - s.armedAt() > s.binding().openTimeoutTicks()) {
                it.remove();
            }
        }
    }

    private void refuse(ClientStation station, MenuRefusal why) {
        station.menuRefused(why);
        // Focus is aborted at the station's position as well as the station being notified.
        FocusController.get().abort(station.pos());
    }

    /** Refreshes the station's storages and copies changed output slots into its state. */
    private void poll() {
        if (station == null || menu == null) {
            return;
        }
        station.state().pollStorages();
        // Each output name maps to a menu slot index; the state is written only when the stacks
        // differ and gets a copy rather than the menu's own stack.
        for (Map.Entry<String, Integer> out : desc.outputs().entrySet()) {
            ItemStack now = menu.getSlot(out.getValue()).getItem();
            if (!ItemStack.matches(station.state().getOutput(out.getKey()), now)) {
                station.state().setOutput(out.getKey(), now.copy());
            }
        }
    }

    /** An item in a menu slot, only while that station's menu is open. */
    ItemStack slotItem(ClientStation station, int menuSlot) {
        // Any station but the session's own sees empty stacks, as does an index at or past the
        // menu's slot count.
        return menu == null || station != this.station || menuSlot >= menu.slots.size()
                ? ItemStack.EMPTY
                : menu.getSlot(menuSlot).getItem();
    }

    // -----------------------------------------------------------------------------------------
    // Writes. Each sends real clicks and reports whether anything in the menu changed.
    // -----------------------------------------------------------------------------------------

    public boolean perform(ClientStation station, StationAction action) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The session must belong to this station and its menu must still be the player's current
        // container, or nothing is sent.
        if (this.station != station || menu == null || player == null || player.containerMenu != menu) {
            return false;
        }
        // MenuClicks plans the clicks; the result is true only if the snapshot changed.
        List<Click> plan = MenuClicks.of(menu, desc, player.getInventory(), action);
        return sendAll(plan);
    }

    /**
     * One click on a target; a null target clicks outside the menu (-999). The offhand
     * (inventory index 40) has no menu slot and goes through {@link #offhandKey}.
     */
    public boolean click(
        ClientStation station,
        StationAction.Target target,
        int button,
        ClickType type
    ) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (this.station != station || menu == null || player == null || player.containerMenu != menu) {
            return false;
        }
        // A null target uses -999, the slot number vanilla treats as a click outside the menu.
        int slot = target == null ? -999 : MenuClicks.slotOf(menu, desc, player.getInventory(), target);
        // Inventory index 40 is the offhand, which has no menu slot and is handled by key clicks
        // instead.
        if (slot < 0 && slot != -999
            && target instanceof StationAction.Target.Inventory inv && inv.index() == 40) {
            return sendAll(offhandKey(player, button, type));
        }
        if (slot < 0 && slot != -999) {
            return false; // target not present in this menu
        }
        return sendAll(List.of(new Click(slot, button, type)));
    }

    /**
     * Keys aimed at the offhand (40), which has no slot in the menu. SWAP exchanges it with the
     * numbered hotbar slot; THROW swaps it into a free slot, throws from there and swaps back.
     * Anything else is not supported.
     */
    private List<Click> offhandKey(LocalPlayer player, int button, ClickType type) {
        Inventory inv = player.getInventory();
        int offhand = 40;
        // Buttons 0 to 8 are hotbar number keys; the click swaps that hotbar slot's menu slot with
        // the offhand by using button 40.
        if (type == ClickType.SWAP && button >= 0 && button < 9) {
            int source = MenuClicks.inventorySlot(menu, inv, button);
            // An unmapped hotbar slot gives an empty plan, which sendAll reports as no change.
            return source < 0 ? List.of() : List.of(new Click(source, offhand, ClickType.SWAP));
        }
        // Without a free slot the THROW case cannot stash the offhand and falls through to the
        // empty plan.
        int proxy = MenuClicks.freeSlot(menu, inv);
        if (type == ClickType.THROW && proxy >= 0) {
            // Stash, throw, restore.
            return List.of(
                new Click(proxy, offhand, ClickType.SWAP),
                new Click(proxy, button, ClickType.THROW),
                new Click(proxy, offhand, ClickType.SWAP)
            );
        }
        return List.of();
    }

    /**
     * Mouse wheel over a slot: scrolling down moves one item of the hovered stack to the other
     * side, scrolling up pulls one matching item from the other side onto it. Done with the
     * cursor: pick the stack up, place one, put the rest back.
     */
    public boolean wheel(
        ClientStation station,
        StationAction.Target hovered,
        double delta
    ) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Refused while the cursor holds anything, because the move itself goes through the
        // cursor.
        if (
            this.station != station
                || menu == null
                || player == null
                || player.containerMenu != menu
                || !menu.getCarried().isEmpty()
                || delta == 0.0
        ) {
            return false;
        }
        Inventory inv = player.getInventory();
        int at = MenuClicks.slotOf(menu, desc, inv, hovered);
        // Output slots are never moved one item at a time.
        if (at < 0 || desc.outputs().containsValue(at)) {
            return false;
        }
        ItemStack here = menu.getSlot(at).getItem();
        if (here.isEmpty()) {
            return false;
        }
        boolean inInv = hovered instanceof StationAction.Target.Inventory;
        // Scrolling down (negative delta) finds a place on the other side for one item; scrolling
        // up finds a matching source on the other side.
        int other = delta < 0 ? placeFor(here, !inInv, at, inv) : sourceOf(here, !inInv, at, inv);
        if (other < 0) {
            return false;
        }
        // Example scrolling down on a stack of 10 with a matching chest slot: pick up all 10,
        // right-click the chest slot to drop one, then put the 9 back. Scrolling up reverses from
        // and to, so the source is picked up and one item lands on the hovered stack.
        int from = delta < 0 ? at : other;
        int to = delta < 0 ? other : at;
        return sendAll(
            List.of(
                new Click(from, 0, ClickType.PICKUP),
                new Click(to, 1, ClickType.PICKUP),
                new Click(from, 0, ClickType.PICKUP)
            )
        );
    }

    /** Where one item can go on a side: a matching stack with room, else the first empty slot. */
    private int placeFor(ItemStack stack, boolean invSide, int exclude, Inventory inv) {
        int gap = -1;
        // A matching stack with room is returned at once; among empty slots only the first
        // acceptable one is remembered.
        for (int slot : side(invSide, inv)) {
            ItemStack there = menu.getSlot(slot).getItem();
            // Slots that refuse this item, and the hovered slot itself, are never chosen.
            if (slot == exclude || !menu.getSlot(slot).mayPlace(stack)) {
                continue;
            }
            if (there.isEmpty()) {
                gap = gap < 0 ? slot : gap;
            } else if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < there.getMaxStackSize()) {
                return slot;
            }
        }
        return gap;
    }

    /** A slot on a side holding the same item, or -1 if none or the stack is already full. */
    private int sourceOf(ItemStack stack, boolean invSide, int exclude, Inventory inv) {
        // A full hovered stack cannot take another item, so no source is searched.
        if (stack.getCount() >= stack.getMaxStackSize()) {
            return -1;
        }
        for (int slot : side(invSide, inv)) {
            // The first slot holding the same item and components wins, whatever its count.
            if (slot != exclude && ItemStack.isSameItemSameComponents(menu.getSlot(slot).getItem(), stack)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The menu slots of one side: the player's inventory (main rows first, then the hotbar), or
     * every slot bound to the station.
     */
    private List<Integer> side(boolean invSide, Inventory inv) {
        List<Integer> out = new ArrayList<>();
        if (invSide) {
            for (int i = 0; i < 36; i++) {
                // (i + 9) % 36 visits inventory indices 9 to 35 first, then 0 to 8, so the hotbar
                // comes last; unmapped indices are skipped.
                int slot = MenuClicks.inventorySlot(menu, inv, (i + 9) % 36);
                if (slot >= 0) {
                    out.add(slot);
                }
            }
        } else {
            for (MenuBinding.SlotRange group : desc.slots().values()) {
                for (int i = 0; i < group.count(); i++) {
                    // Station slots are listed as each group's consecutive range starting at
                    // first.
                    out.add(group.first() + i);
                }
            }
        }
        return out;
    }

    /** Sends the clicks and reports whether the menu changed. */
    private boolean sendAll(List<Click> plan) {
        // An empty plan reports no change without taking snapshots.
        if (plan.isEmpty()) {
            return false;
        }
        String before = snapshot();
        for (Click click : plan) {
            send(click);
        }
        // Polled before the second snapshot so the station's outputs reflect the clicks as well.
        poll();
        return !before.equals(snapshot());
    }

    /** Everything a click can change: every slot item (count + item) and the cursor. */
    private String snapshot() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            sb.append(stack.getCount()).append(stack.getItem()).append(';');
        }
        return sb.append(menu.getCarried().getCount()).append(menu.getCarried().getItem()).toString();
    }

    private void send(Click click) {
        Minecraft minecraft = Minecraft.getInstance();
        // A click is skipped without error if the menu is no longer the player's container, which
        // also skips the rest of a plan.
        if (minecraft.gameMode == null || minecraft.player == null || minecraft.player.containerMenu != menu) {
            return;
        }
        try {
            // The game mode applies the click to the local menu and sends it to the server.
            minecraft.gameMode.handleInventoryMouseClick(
                menu.containerId,
                click.slot(),
                click.button(),
                click.type(),
                minecraft.player
            );
        } catch (RuntimeException e) {
            // Logged and not rethrown, so the remaining clicks of a plan are still attempted.
            DiegesisMod.LOGGER.error("Menu click {} failed in {}", click, menu, e);
        }
    }

    /** Access to the menu open for {@code station}; null while none is. */
    public MenuAccess accessFor(ClientStation station) {
        // Hands out this singleton only while the station's menu is open.
        return isOpenAt(station) ? this : null;
    }

    // -----------------------------------------------------------------------------------------
    // MenuAccess: every method acts on the current menu only.
    // -----------------------------------------------------------------------------------------

    @Override
    public AbstractContainerMenu handle() {
        return menu;
    }

    @Override
    public int ticksOpen() {
        // Zero when no menu is open.
        return menu == null ? 0 : ticks - openedAt;
    }

    @Override
    public void click(int menuSlot, int button, ClickType type) {
        if (menu != null) {
            // Goes through sendAll so outputs are polled after the click; the change flag is
            // discarded.
            sendAll(List.of(new Click(menuSlot, button, type)));
        }
    }

    @Override
    public void quickMoveFromInventory(int inventorySlot) {
        // Queued even without an open menu; the queue is cleared by arm, drop and reset, and
        // drained by tick.
        moves.add(inventorySlot);
    }

    @Override
    public void pressButton(int id) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (menu == null || player == null || player.containerMenu != menu) {
            return;
        }
        // Applied locally first; sent only if the menu accepts it.
        if (menu.clickMenuButton(player, id)) {
            player.connection.send(new ServerboundContainerButtonClickPacket(menu.containerId, id));
        }
    }

    @Override
    public void placeRecipe(ResourceLocation recipe, boolean oneOfEach) {
        Minecraft minecraft = Minecraft.getInstance();
        // Each handle is checked first, so a missing player, level or game mode makes this a
        // no-op.
        if (menu == null || minecraft.player == null || minecraft.level == null || minecraft.gameMode == null) {
            return;
        }
        if (minecraft.player.containerMenu != menu) {
            return;
        }
        // An unknown recipe id is ignored.
        minecraft.level.getRecipeManager()
            .byKey(recipe)
            .ifPresent(holder -> minecraft.gameMode.handlePlaceRecipe(menu.containerId, holder, oneOfEach));
    }

    /** A slot group of the open menu as a {@link SlotStorage} for the station's state. */
    private record MenuStorage(MenuSession session, ClientStation station, MenuBinding.SlotRange range)
        implements com.galtaria.diegesis.api.state.SlotStorage {

        @Override
        public int size() {
            return range.count();
        }

        @Override
        public ItemStack get(int index) {
            // Index is relative to the group, so it is offset by the range's first slot.
            return session.slotItem(station, range.first() + index);
        }

        @Override
        public void set(int index, ItemStack stack) {
            // read-only: the menu is the server's to change
        }
    }
}
