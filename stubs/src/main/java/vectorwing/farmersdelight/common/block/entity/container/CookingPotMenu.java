// Stand-in for Farmer's Delight's CookingPotMenu: only what this project calls.
package vectorwing.farmersdelight.common.block.entity.container;

import net.minecraft.world.inventory.AbstractContainerMenu;

import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;

/** A player's view of one cooking pot. */
public class CookingPotMenu extends AbstractContainerMenu {
    public final CookingPotBlockEntity blockEntity;

    public CookingPotMenu(int containerId, CookingPotBlockEntity blockEntity) {
        super(null, containerId);
        this.blockEntity = blockEntity;
    }
}
