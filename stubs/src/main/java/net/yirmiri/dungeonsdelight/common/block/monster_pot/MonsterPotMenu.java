// Stand-in for Dungeons Delight's MonsterPotMenu: only what this project calls.
package net.yirmiri.dungeonsdelight.common.block.monster_pot;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MonsterPotMenu extends AbstractContainerMenu {
    public final MonsterPotBlockEntity blockEntity;

    public MonsterPotMenu(MenuType<?> type, int containerId, MonsterPotBlockEntity blockEntity) {
        super(type, containerId);
        this.blockEntity = blockEntity;
    }
}
