// Stand-in for Minecraft's AbstractContainerMenu: only what this project calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** The slots a player works with in a screen, and the stack on the cursor. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ItemStack> lastSent = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** Remembers what was last sent, as the client would now see it. */
    public void broadcastChanges() {
        lastSent.clear();
        slots.forEach(s -> lastSent.add(s.getItem().copy()));
    }

    public void sendAllDataToRemote() {
        broadcastChanges();
    }

    /** Packs a drag's stage (0 start, 1 add slot, 2 end) and type into one button number. */
    public static int getQuickcraftMask(int stage, int type) {
        return stage & 3 | (type & 3) << 2;
    }
}
