// Stand-in for Miner's Delight's CopperPotMenu: only what this project calls.
package com.sammy.minersdelight.content.block.copper_pot;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class CopperPotMenu extends AbstractContainerMenu {
    public final CopperPotBlockEntity blockEntity;

    public CopperPotMenu(MenuType<?> type, int containerId, CopperPotBlockEntity blockEntity) {
        super(type, containerId);
        this.blockEntity = blockEntity;
    }
}
