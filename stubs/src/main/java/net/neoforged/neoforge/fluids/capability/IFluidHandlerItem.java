// Stand-in for NeoForge's IFluidHandlerItem: only what this project calls.
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandlerItem extends IFluidHandler {
}
