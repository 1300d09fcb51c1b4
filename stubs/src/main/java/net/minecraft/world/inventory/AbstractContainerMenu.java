// Stand-in for Minecraft's AbstractContainerMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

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

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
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
     * A click on a slot. Only PICKUP moves items here: a left click takes, puts, merges or swaps
     * the whole stack, a right click takes half or puts one.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (type != ClickType.PICKUP || slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            carried = here.split(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
        } else if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) {
            if (!slot.mayPlace(carried)) {
                return;
            }
            int room = carried.getMaxStackSize() - here.getCount();
            int moved = Math.min(room, button == 0 ? carried.getCount() : 1);
            ItemStack placed = carried.copyWithCount(here.getCount() + moved);
            carried.shrink(moved);
            slot.set(placed);
        } else if (slot.mayPlace(carried)) {
            slot.set(carried);
            carried = here;
        }
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Closing hands the carried stack back to the player's inventory. */
    public void removed(Player player) {
        carried = ItemStack.EMPTY;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    /** Sends changed slots to the client; no client listens here. */
    public void broadcastChanges() {}

    public void sendAllDataToRemote() {}

    /** Packs a drag's stage (0 start, 1 add slot, 2 end) and type into one button number. */
    public static int getQuickcraftMask(int stage, int type) {
        return stage & 3 | (type & 3) << 2;
    }

    /** A container of this menu changed. */
    public void slotsChanged(Container container) {
    }
}
