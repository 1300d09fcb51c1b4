// Stand-in for Dungeons Delight's MonsterPotBlock: only what this project calls.
package net.yirmiri.dungeonsdelight.common.block.monster_pot;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MonsterPotBlock extends Block implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MonsterPotBlockEntity(pos, state);
    }

    /** The server cooks in the pot each tick; the client's pot bubbles. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        BlockEntityTicker<MonsterPotBlockEntity> ticker = level.isClientSide()
                ? MonsterPotBlockEntity::animationTick : MonsterPotBlockEntity::cookingTick;
        return (BlockEntityTicker<T>) ticker;
    }

    /** A held container of the meal's is served one meal into the player's inventory; anything else goes on to the game. */
    @Override
    public ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof MonsterPotBlockEntity pot) || !pot.isContainerValid(held) || pot.getMeal().isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide()) {
            ItemStack meal = pot.useHeldItemOnMeal(held);
            if (!player.getInventory().add(meal)) player.drop(meal, false);
        }
        return ItemInteractionResult.SUCCESS;
    }

    /** A heated pot's bubbling sound, played where the player hears it. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof MonsterPotBlockEntity pot && pot.isHeated()) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                    SoundSource.BLOCKS, 0.5f, 1f, false);
        }
    }
}
