// Stand-in for NeoForge's Capabilities: only what this project calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        /**
         * The capability this stub's createSided gives ignores its name and type and is new on
         * each call, unlike NeoForge, which hands back the one capability already made for a name
         * and type.
         */
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);

        private ItemHandler() {
        }
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler"), IFluidHandler.class);
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM =
                ItemCapability.createVoid(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler"), IFluidHandlerItem.class);

        private FluidHandler() {
        }
    }
}
