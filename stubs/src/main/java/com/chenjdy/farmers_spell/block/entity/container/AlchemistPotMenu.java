// Stand-in for Farmer's Spell's AlchemistPotMenu: only what this project calls.
package com.chenjdy.farmers_spell.block.entity.container;

import com.chenjdy.farmers_spell.block.entity.AlchemistPotBlockEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class AlchemistPotMenu extends AbstractContainerMenu {
    public final AlchemistPotBlockEntity blockEntity;

    public AlchemistPotMenu(MenuType<?> type, int containerId, AlchemistPotBlockEntity blockEntity) {
        // No slots are added here, unlike the mod's menu.
        super(type, containerId);
        this.blockEntity = blockEntity;
    }
}
