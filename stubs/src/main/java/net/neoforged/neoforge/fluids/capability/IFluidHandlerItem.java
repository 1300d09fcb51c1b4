// Stand-in for NeoForge's IFluidHandlerItem: only what this project calls.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container as the fluid moved so far left it (an empty bucket filled is a bucket of the fluid). */
    ItemStack getContainer();
}
