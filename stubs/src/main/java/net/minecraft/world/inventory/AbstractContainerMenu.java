// Stand-in for Minecraft's AbstractContainerMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    /** A drag in progress: its kind (0 left, 1 right, 2 middle) and the slots added so far. */
    private boolean dragging;
    private int dragKind;
    private final Set<Slot> dragSlots = new LinkedHashSet<>();
    /** What the menu's player's client was last sent: each slot's stack and the carried one. */
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public boolean stillValid(Player player) {
        return true;
    }

    /** A menu at a block stays valid while that block is there and the player within 8 blocks of it; one with no level always. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.level() == null || access.level().getBlockState(access.pos()).is(block)
                && player.distanceToSqr(Vec3.atCenterOf(access.pos())) <= 64;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /**
     * A click on a slot, by kind: PICKUP takes, puts, merges or swaps (a right click takes half or
     * puts one; outside the menu, -999, it drops the carried stack or one of it), QUICK_MOVE moves
     * the slot's stack to the menu's other part as often as it refills, QUICK_CRAFT spreads the
     * carried stack over the slots dragged across, SWAP trades with a hotbar slot or the off hand
     * (the button), THROW drops one or the whole stack, PICKUP_ALL gathers the carried item from
     * the other slots and CLONE (creative) takes a full stack of the slot's item.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (type == ClickType.QUICK_CRAFT) {
            spread(slotId, button, player);
            return;
        }
        dragging = false;
        if (slotId == -999 && type == ClickType.PICKUP && !carried.isEmpty()) {
            player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        switch (type) {
            case PICKUP -> pickup(slot, here, button, player);
            case QUICK_MOVE -> {
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> swap(slot, here, player.getInventory(), button, player);
            case THROW -> {
                if (carried.isEmpty() && !here.isEmpty()) {
                    ItemStack thrown = slot.remove(button == 0 ? 1 : here.getCount());
                    slot.onTake(player, thrown);
                    player.drop(thrown, true);
                }
            }
            case PICKUP_ALL -> {
                for (int pass = 0; pass < 2; pass++) {
                    for (Slot other : slots) {
                        ItemStack there = other.getItem();
                        int room = carried.getMaxStackSize() - carried.getCount();
                        // Full stacks are gathered only after the others, and never from a slot that takes nothing.
                        if (carried.isEmpty() || room <= 0 || !other.mayPlace(carried) || there.isEmpty()
                                || !ItemStack.isSameItemSameComponents(there, carried)
                                || (pass == 0) == (there.getCount() >= there.getMaxStackSize())) continue;
                        carried.grow(other.remove(Math.min(room, there.getCount())).getCount());
                    }
                }
            }
            case CLONE -> {
                if (player.getAbilities().instabuild && carried.isEmpty() && !here.isEmpty()) {
                    carried = here.copyWithCount(here.getMaxStackSize());
                }
            }
            default -> {
            }
        }
    }

    private void pickup(Slot slot, ItemStack here, int button, Player player) {
        if (carried.isEmpty()) {
            if (!here.isEmpty()) {
                carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
                slot.onTake(player, carried);
            }
        } else if (!slot.mayPlace(carried)) {
            // A slot that takes nothing, such as a result, hands its stack over when the hand has room.
            if (ItemStack.isSameItemSameComponents(here, carried) && carried.getCount() + here.getCount() <= carried.getMaxStackSize()) {
                ItemStack taken = slot.remove(here.getCount());
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            }
        } else if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) {
            int moved = Math.min(carried.getMaxStackSize() - here.getCount(), button == 0 ? carried.getCount() : 1);
            ItemStack placed = carried.copyWithCount(here.getCount() + moved);
            carried.shrink(moved);
            slot.set(placed);
        } else {
            slot.set(carried);
            carried = here;
        }
    }

    /** Trades the slot's stack with the inventory's at {@code index} (a hotbar slot, or 40 for the off hand). */
    private void swap(Slot slot, ItemStack here, Inventory inventory, int index, Player player) {
        ItemStack held = inventory.getItem(index);
        if (!(index >= 0 && index < 9 || index == Inventory.SLOT_OFFHAND) || held.isEmpty() && here.isEmpty()
                || !held.isEmpty() && !slot.mayPlace(held)) {
            return;
        }
        ItemStack taken = here.isEmpty() ? ItemStack.EMPTY : slot.remove(here.getCount());
        slot.set(held);
        inventory.setItem(index, taken);
        if (!taken.isEmpty()) slot.onTake(player, taken);
    }

    /**
     * A drag's three steps (the mask's stage): the start with the button, each slot added (one
     * empty or of the carried item, while the carried stack has an item for each), and the end,
     * which lays the carried stack out: shared evenly (left), one each (right) or a full stack
     * each in creative (middle), the rest staying in the hand.
     */
    private void spread(int slotId, int mask, Player player) {
        int stage = mask & 3;
        int kind = mask >> 2 & 3;
        if (stage == 0) {
            dragKind = kind;
            dragSlots.clear();
            dragging = !carried.isEmpty() && (kind < 2 || kind == 2 && player.getAbilities().instabuild);
        } else if (dragging && stage == 1 && slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            ItemStack here = slot.getItem();
            if ((here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) && slot.mayPlace(carried)
                    && (dragKind == 2 || carried.getCount() > dragSlots.size())) dragSlots.add(slot);
        } else if (dragging && stage == 2) {
            dragging = false;
            if (dragSlots.isEmpty()) return;
            ItemStack source = carried.copy();
            int each = dragKind == 0 ? source.getCount() / dragSlots.size() : dragKind == 1 ? 1 : source.getMaxStackSize();
            for (Slot slot : dragSlots) {
                ItemStack here = slot.getItem();
                int put = Math.min(each, source.getMaxStackSize() - here.getCount());
                if (dragKind != 2) put = Math.min(put, carried.getCount());
                if (put <= 0) continue;
                slot.set(source.copyWithCount(here.getCount() + put));
                if (dragKind != 2) carried.shrink(put);
            }
        }
    }

    /**
     * Moves as much of the stack as fits into the slots from {@code start} to before {@code end}
     * (from the end when {@code reverse}): onto stacks of the same item first, then into empty
     * slots that take it. Whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (pass == 0 ? here.isEmpty() || !ItemStack.isSameItemSameComponents(here, stack)
                        : !here.isEmpty() || !slot.mayPlace(stack)) continue;
                int put = Math.min(stack.getMaxStackSize() - here.getCount(), stack.getCount());
                if (put <= 0) continue;
                slot.set(stack.copyWithCount(here.getCount() + put));
                stack.shrink(put);
                moved = true;
            }
        }
        return moved;
    }

    /**
     * A quick move of the slot's stack along the menu's {@code route} (which moves what fits and
     * says whether anything moved): the slot keeps what is left and tells of what was taken; the
     * stack as it was before, or nothing when nothing moved.
     */
    protected ItemStack quickMoved(Player player, int index, Predicate<ItemStack> route) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (stack.isEmpty() || !route.test(stack)) return ItemStack.EMPTY;
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        slot.onTake(player, before.copyWithCount(before.getCount() - stack.getCount()));
        return before;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Closing hands the carried stack back to a server player's inventory (a client's comes from the server's slots). */
    public void removed(Player player) {
        if (player instanceof ServerPlayer) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public MenuType<?> getType() {
        return menuType;
    }

    /** Where the menu's slots go: its player's client. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /** Sends the menu's player each slot and the carried stack that changed since its client was last sent them. */
    public void broadcastChanges() {
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (ItemStack.matches(stack, remoteSlots.get(i))) continue;
            remoteSlots.set(i, stack.copy());
            synchronizer.sendSlotChange(this, i, stack.copy());
        }
        if (!ItemStack.matches(carried, remoteCarried)) {
            remoteCarried = carried.copy();
            synchronizer.sendCarriedChange(this, carried.copy());
        }
    }

    /** Takes what {@code other} last sent its player's client for each slot that stands for the same container slot as one of this menu's. */
    public void transferState(AbstractContainerMenu other) {
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            for (int j = 0; j < other.slots.size(); j++) {
                Slot there = other.slots.get(j);
                if (there.container == slot.container && there.getContainerSlot() == slot.getContainerSlot()) remoteSlots.set(i, other.remoteSlots.get(j));
            }
        }
    }

    /** Sends the menu's player every slot and the carried stack. */
    public void sendAllDataToRemote() {
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        remoteCarried = carried.copy();
        synchronizer.sendInitialData(this, remoteSlots.stream().map(ItemStack::copy).toList(), carried.copy());
    }

    /** The client's side: the server sent one slot. */
    public void setItem(int slot, ItemStack stack) {
        slots.get(slot).set(stack);
    }

    /** The client's side: the server sent every slot and the carried stack. */
    public void initializeContents(List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) setItem(i, items.get(i));
        this.carried = carried;
    }

    /** Packs a drag's stage (0 start, 1 add slot, 2 end) and type into one button number. */
    public static int getQuickcraftMask(int stage, int type) {
        return stage & 3 | (type & 3) << 2;
    }

    /** A container of this menu changed. */
    public void slotsChanged(Container container) {
    }
}
