/*
 * Plans the vanilla slot clicks that perform a StationAction, without issuing any. Targets resolve
 * to menu slot ids through the MenuBinding, or by scanning the menu for a player-inventory slot.
 * Ordinary clicks map to one click and spreads to a quick-craft begin, per-slot, end sequence.
 * Putting away the cursor and off-hand clicks in menus that lack container slot 40 get dedicated
 * planners. Every sequence is derived from the menu and inventory state at call time, so the
 * caller must issue the clicks in the returned order.
 */
package com.galtaria.diegesis.impl.menu;

import com.galtaria.diegesis.api.station.MenuBinding;
import com.galtaria.diegesis.impl.action.StationAction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/**
 * Translates a {@link StationAction} into the sequence of vanilla menu slot clicks that reproduces it.
 *
 * <h3>Bulk drag</h3>
 * Vanilla quick-craft: a begin click outside the window, one click per destination slot, and an end click
 * outside the window.
 */
public final class MenuClicks {

	private MenuClicks() {
	}

	/** Slot id for a click outside the window. */
	public static final int OUTSIDE = -999;

	/** One slot click to issue: the menu {@code slot}, the numeric {@code button}, and its {@link ClickType}. */
	public record Click(int slot, int button, ClickType type) {
	}

	/** The menu slot id for {@code target} (a station / output / inventory handle), or -1 if unresolved. */
	public static int slotOf(final AbstractContainerMenu menu, final MenuBinding binding,
							 final Inventory inv, final StationAction.Target target) {
		if (target instanceof StationAction.Target.Station station) {
			final MenuBinding.SlotRange range = binding.slots().get(station.slot().group());
			final int offset = station.slot().index();
			// The index must fall inside its group; with first = 3 and count = 2, index 1 gives
			// slot 4 and index 2 gives -1, and the result is still checked against the menu size.
			return range == null || offset < 0 || offset >= range.count() ? -1 : checked(menu, range.first() + offset);
		}
		if (target instanceof StationAction.Target.Output output) {
			final Integer slot = binding.outputs().get(output.output());
			return slot == null ? -1 : checked(menu, slot);
		}
		if (target instanceof StationAction.Target.Inventory inventory) {
			// A player-inventory slot, looked up by its container index.
			return inventorySlot(menu, inv, inventory.index());
		}
		return -1;
	}

	/** The menu slot id showing container slot {@code containerSlot} of {@code inv}, or -1 if this menu does not show it. */
	public static int inventorySlot(final AbstractContainerMenu menu, final Inventory inv, final int containerSlot) {
		for (final var slot : menu.slots) {
			// Containers are compared by identity, and the first matching menu slot wins.
			if (slot.container == inv && slot.getContainerSlot() == containerSlot) return slot.index;
		}
		return -1;
	}

	private static int checked(final AbstractContainerMenu menu, final int slot) {
		// Rejects binding data that points outside this menu's slot list.
		return slot < 0 || slot >= menu.slots.size() ? -1 : slot;
	}

	/** The slot click sequence for a {@link StationAction}; empty when nothing can be done. */
	public static List<Click> of(final AbstractContainerMenu menu, final MenuBinding binding,
								 final Inventory inv, final StationAction action) {
		final List<Click> out = new ArrayList<>();
		if (action instanceof StationAction.Click click) {
			if (click.kind() == StationAction.ClickKind.PUT_AWAY) return putAway(menu, inv);
			// Container slot 40 is the off-hand; emulation is used only when the menu has no slot
			// showing it.
			if (click.target() instanceof StationAction.Target.Inventory inventory
					&& inventory.index() == 40 && inventorySlot(menu, inv, 40) < 0) {
				return offhand(menu, inv, click.kind(), click.button());
			}
			final int slot = slotOf(menu, binding, inv, click.target());
			// An unresolved target yields an empty list rather than a click on a wrong slot.
			if (slot < 0) return out;
			final ClickType type = switch (click.kind()) {
				// SPILL and QUICK_MOVE both become a shift-click.
				case QUICK_MOVE, SPILL -> ClickType.QUICK_MOVE;
				case PICKUP_ALL -> ClickType.PICKUP_ALL;
				default -> ClickType.PICKUP;
			};
			// PICKUP_ALL always uses button 0; other kinds pass the caller's button through.
			out.add(new Click(slot, click.kind() == StationAction.ClickKind.PICKUP_ALL ? 0 : click.button(), type));
		} else if (action instanceof StationAction.Spread spread) {
			// Any button other than 1 or 2 becomes 0.
			final int mouseButton = spread.button() == 1 || spread.button() == 2 ? spread.button() : 0;
			final List<Integer> slots = new ArrayList<>();
			for (final StationAction.Target target : spread.targets()) {
				final int slot = slotOf(menu, binding, inv, target);
				// Unresolved and repeated targets are dropped, keeping first-seen order.
				if (slot >= 0 && !slots.contains(slot)) slots.add(slot);
			}
			// No begin or end click is sent without at least one slot.
			if (slots.isEmpty()) return out;
			// Quick-craft stages are 0 to begin, 1 to add a slot and 2 to end, each combined with
			// the mouse button in the mask.
			out.add(new Click(OUTSIDE, AbstractContainerMenu.getQuickcraftMask(0, mouseButton), ClickType.QUICK_CRAFT));
			for (final int slot : slots) {
				out.add(new Click(slot, AbstractContainerMenu.getQuickcraftMask(1, mouseButton), ClickType.QUICK_CRAFT));
			}
			out.add(new Click(OUTSIDE, AbstractContainerMenu.getQuickcraftMask(2, mouseButton), ClickType.QUICK_CRAFT));
		}
		return out;
	}

	/**
	 * Off-hand emulation for menus that do not show the off-hand slot: a {@code SWAP} with button 40 exchanges
	 * a free inventory slot with the off-hand, the action is performed on that slot, and swaps restore the
	 * off-hand where needed. Empty when no free slot exists, or when both the off-hand and the cursor are empty.
	 */
	public static List<Click> offhand(final AbstractContainerMenu menu, final Inventory inv,
									  final StationAction.ClickKind kind, final int button) {
		final List<Click> out = new ArrayList<>();
		final int hotbar = freeSlot(menu, inv);
		final ItemStack held = inv.getItem(40);
		final ItemStack cursor = menu.getCarried();
		// Nothing to move in either direction; kinds other than QUICK_MOVE and PICKUP also fall
		// through to an empty list.
		if (hotbar < 0 || (held.isEmpty() && cursor.isEmpty())) return out;
		// Issued once, this exchanges the borrowed slot with the off-hand; issued again, it
		// restores both.
		final Click seat = new Click(hotbar, 40, ClickType.SWAP);
		if (kind == StationAction.ClickKind.QUICK_MOVE) {
			// An empty off-hand has nothing to shift-click, so no clicks are added.
			if (!held.isEmpty()) { out.add(seat); out.add(new Click(hotbar, 0, ClickType.QUICK_MOVE)); out.add(seat); }
		} else if (kind == StationAction.ClickKind.PICKUP) {
			if (cursor.isEmpty()) {
				// After the swap the borrowed slot holds the off-hand stack; a left-click picks it all
				// up and leaves both slots empty, while a right-click takes half and a swap back
				// returns the rest to the off-hand.
				out.add(seat); out.add(new Click(hotbar, button == 1 ? 1 : 0, ClickType.PICKUP));    // take the off-hand stack
				if (button == 1) out.add(seat);
			} else if (held.isEmpty()) {
				// The cursor (one item of it on a right-click) goes into the empty borrowed slot, and
				// the swap moves it into the empty off-hand, leaving the borrowed slot empty again.
				out.add(new Click(hotbar, button == 1 ? 1 : 0, ClickType.PICKUP)); out.add(seat);    // deposit the cursor into the off-hand
			} else if (ItemStack.isSameItemSameComponents(held, cursor)) {
				// Button 1 passes through so a right-click-style pickup can place a single item
				// instead of the whole cursor stack.
				out.add(seat); out.add(new Click(hotbar, button == 1 ? 1 : 0, ClickType.PICKUP)); out.add(seat); // add to the off-hand stack
			} else {
				// Different items: deposit the cursor, swap it into the off-hand, then pick up the old off-hand stack.
				out.add(new Click(hotbar, 0, ClickType.PICKUP)); out.add(seat); out.add(new Click(hotbar, 0, ClickType.PICKUP));
			}
		}
		return out;
	}

	/** A free (empty) player inventory menu slot to borrow as a swap partner; -1 if none. */
	public static int freeSlot(final AbstractContainerMenu menu, final Inventory inv) {
		// Main inventory (9..35) first, then the hotbar (0..8).
		for (int i = 9; i < 45; i++) {
			// i from 9 to 44 maps to container slots 9..35, then 0..8; for example i = 36 gives 0.
			final int containerSlot = i % 36;
			if (!inv.getItem(containerSlot).isEmpty()) continue;
			// The slot must be both empty and shown by this menu.
			final int menuSlot = inventorySlot(menu, inv, containerSlot);
			if (menuSlot >= 0) return menuSlot;
		}
		return -1;
	}

	/** Distribute the carried stack: top up every matching stack with room, then one empty slot for the rest. */
	public static List<Click> putAway(final AbstractContainerMenu menu, final Inventory inv) {
		final List<Click> clicks = new ArrayList<>();
		final ItemStack cursor = menu.getCarried();
		if (cursor.isEmpty()) return clicks;
		int remaining = cursor.getCount();
		final List<Integer> slots = new ArrayList<>();
		// Scans the hotbar (0..8), then the main inventory (9..35); the off-hand and armor slots
		// are not considered.
		for (int i = 0; i < 9; i++) slots.add(i);
		for (int i = 9; i < 36; i++) slots.add(i);
		for (final int container : slots) {
			final ItemStack stored = inv.getItem(container);
			if (remaining <= 0 || stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, cursor)) continue;
			// Room is capped by both the item and the inventory; a stack of 60 with a cap of 64
			// gives 4.
			final int space = Math.min(stored.getMaxStackSize(), inv.getMaxStackSize()) - stored.getCount();
			final int slot = inventorySlot(menu, inv, container);
			if (space > 0 && slot >= 0) {
				clicks.add(new Click(slot, 0, ClickType.PICKUP));
				// Each left-click is assumed to deposit up to the room left, so remaining can go
				// below zero, which stops further clicks.
				remaining -= space;
			}
		}
		for (final int container : slots) {
			if (remaining <= 0 || !inv.getItem(container).isEmpty()) continue;
			final int slot = inventorySlot(menu, inv, container);
			if (slot >= 0) {
				clicks.add(new Click(slot, 0, ClickType.PICKUP));
				// A single empty slot takes the whole remainder, so the second pass stops after
				// one click.
				remaining = 0;
			}
		}
		return clicks;
	}
}
