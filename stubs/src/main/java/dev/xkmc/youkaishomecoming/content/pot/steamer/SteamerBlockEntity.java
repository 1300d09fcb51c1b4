// Stand-in for Youkai's Homecoming's SteamerBlockEntity: what this project's mixin shadows and reads (racks, checkRack, cook) on a heatable block entity.
package dev.xkmc.youkaishomecoming.content.pot.steamer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.entity.HeatableBlockEntity;

/**
 * A steamer pot or rack block with its racks. Steam rises from a pot holding water over a fire into
 * the racks of the tower above it; under a lid on the tower's top it steams what they hold, a tick at
 * a time, into the steaming recipes' results.
 */
public class SteamerBlockEntity extends BlockEntity implements HeatableBlockEntity {
    public final List<RackData> racks = new ArrayList<>();

    public SteamerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** As many racks as the block's state holds. */
    public void checkRack() {
        BlockState state = getBlockState();
        int count = state.hasProperty(SteamerBlock.POT_RACKS) ? state.getValue(SteamerBlock.POT_RACKS) : state.getValue(SteamerBlock.RACKS);
        while (racks.size() < count) racks.add(new RackData());
        while (racks.size() > count) racks.removeLast();
    }

    /** One tick of steam through this block's racks; true when something steamed. */
    public boolean cook(Level level) {
        checkRack();
        BlockPos pot = getBlockPos();
        while (!level.getBlockState(pot).hasProperty(SteamerBlock.POT_RACKS) && level.getBlockState(pot.below()).getBlock() instanceof SteamerBlock) {
            pot = pot.below();
        }
        BlockPos top = getBlockPos();
        while (level.getBlockState(top.above()).getBlock() instanceof SteamerBlock) top = top.above();
        BlockState under = level.getBlockState(pot);
        boolean steam = under.hasProperty(SteamerBlock.WATER) && under.getValue(SteamerBlock.WATER) && isHeated(level, pot);
        boolean capped = steam && RackInfo.isCapped(level, top);
        boolean steamed = false;
        for (RackData rack : racks) {
            rack.upwardHeat = steam ? 100 : 0;
            rack.downwardHeat = capped ? 100 : 0;
            for (RackData.Place place : rack.list) {
                if (!capped || place.id == null) continue;
                SteamingRecipe recipe = (SteamingRecipe) level.getRecipeManager().byKey(place.id).map(RecipeHolder::value).orElse(null);
                if (recipe == null) continue;
                steamed = true;
                if (++place.progress < recipe.getCookingTime()) continue;
                place.stack = recipe.getResultItem(level.registryAccess()).copyWithCount(place.stack.getCount());
                place.id = null;
                place.progress = 0;
                setChanged();
            }
        }
        return steamed;
    }
}
