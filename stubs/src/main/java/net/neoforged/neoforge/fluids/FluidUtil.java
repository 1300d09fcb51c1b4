// Stand-in for NeoForge's FluidUtil: only what this project calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Containers fill and empty through their item fluid handlers, and no item has one here, so each try fails. */
public final class FluidUtil {
    private FluidUtil() {
    }

    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int maxAmount, Player player, boolean doFill) {
        return FluidActionResult.FAILURE;
    }

    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler destination, int maxAmount, Player player, boolean doDrain) {
        return FluidActionResult.FAILURE;
    }
}
