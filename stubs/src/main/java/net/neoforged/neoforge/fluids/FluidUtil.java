// Stand-in for NeoForge's FluidUtil: only what this project calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** Containers fill and empty through their item fluid handlers (NeoForge gives buckets one); an item with none fails. */
public final class FluidUtil {
    private FluidUtil() {
    }

    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int maxAmount, Player player, boolean doFill) {
        IFluidHandlerItem item = container.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM);
        return item == null ? FluidActionResult.FAILURE : transfer(item, source, item, maxAmount, doFill);
    }

    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler destination, int maxAmount, Player player, boolean doDrain) {
        IFluidHandlerItem item = container.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM);
        return item == null ? FluidActionResult.FAILURE : transfer(item, item, destination, maxAmount, doDrain);
    }

    /**
     * Moves up to {@code maxAmount} that {@code to} takes whole from {@code from}, one of them the
     * container's handler; the container's copy always changes (so the result is the container it
     * becomes), the other side only when {@code execute}.
     */
    private static FluidActionResult transfer(IFluidHandlerItem item, IFluidHandler from, IFluidHandler to, int maxAmount, boolean execute) {
        FluidStack moved = from.drain(to.fill(from.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE), IFluidHandler.FluidAction.SIMULATE),
                IFluidHandler.FluidAction.SIMULATE);
        if (moved.isEmpty()) return FluidActionResult.FAILURE;
        IFluidHandler.FluidAction action = execute ? IFluidHandler.FluidAction.EXECUTE : IFluidHandler.FluidAction.SIMULATE;
        from.drain(moved.getAmount(), from == item ? IFluidHandler.FluidAction.EXECUTE : action);
        to.fill(moved, to == item ? IFluidHandler.FluidAction.EXECUTE : action);
        return new FluidActionResult(true, item.getContainer());
    }
}
