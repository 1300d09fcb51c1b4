// Stand-in for Farmer's Delight's AbstractStoveBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

public abstract class AbstractStoveBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    protected AbstractStoveBlock() {
        super(BlockStateProperties.HORIZONTAL_FACING, LIT);
    }

    /** Food with a campfire recipe is laid on the stove's first free place; anything else goes on to the game. */
    @Override
    public ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof AbstractStoveBlockEntity stove && !isStoveTopCovered(level, pos, state)) {
            Optional<RecipeHolder<CampfireCookingRecipe>> recipe = stove.getCookingRecipe(held);
            if (recipe.isPresent() && stove.getNextEmptySlot() >= 0) {
                if (!level.isClientSide()) stove.placeFood(player, held, recipe.get());
                return ItemInteractionResult.SUCCESS;
            }
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Whether something stands on the stove's top, so nothing can be grilled there. */
    public static boolean isStoveTopCovered(Level level, BlockPos pos, BlockState state) {
        return !level.getBlockState(pos.above()).isAir();
    }
}
