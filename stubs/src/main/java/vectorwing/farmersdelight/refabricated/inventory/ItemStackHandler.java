// Stand-in for Farmer's Delight Refabricated's ItemStackHandler: only what this project calls. It
// builds on NeoForge's handler stand-in, so one stand-in of Farmer's Delight serves both loaders' code.
package vectorwing.farmersdelight.refabricated.inventory;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.stream.IntStream;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler extends net.neoforged.neoforge.items.ItemStackHandler {
    public ItemStackHandler(int size) {
        super(size);
    }

    public ItemStackHandler(NonNullList<ItemStack> stacks) {
        super(stacks);
    }

    /** The slots a recipe reads: all of them, unless a block entity says otherwise. */
    public IntList getInputSlotIndexes() {
        return IntList.of(IntStream.range(0, getSlots()).toArray());
    }
}
