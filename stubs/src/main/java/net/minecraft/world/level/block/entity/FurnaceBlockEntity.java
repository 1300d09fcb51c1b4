// Stand-in for Minecraft's FurnaceBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A furnace's three slots: input, fuel, result. */
public class FurnaceBlockEntity extends BlockEntity implements MenuProvider {
    private final SimpleContainer items = new SimpleContainer(3) {
        @Override
        public boolean stillValid(Player player) {
            return Container.stillValidBlockEntity(FurnaceBlockEntity.this, player);
        }
    };

    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Only the slots go to the menu, without the burn and cook progress Minecraft's furnace
        // also passes.
        return new FurnaceMenu(containerId, inventory, items);
    }
}
