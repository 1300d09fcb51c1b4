// Stand-in for Youkai's Homecoming's CuisineBoardBlockEntity: what this project's mixin shadows (contents, model, addItem, addToPlayer, performToolAction, notifyTile, getModel), its contents saved and sent to the clients.
package dev.xkmc.youkaishomecoming.content.pot.table.board;

import dev.xkmc.youkaishomecoming.content.pot.table.item.TableItem;
import dev.xkmc.youkaishomecoming.content.pot.table.item.TableItemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/** A board a dish is laid on step by step; the finished dish is taken off whole, or cut with a tool. */
public class CuisineBoardBlockEntity extends BlockEntity {
    private final List<ItemStack> contents = new ArrayList<>();
    private TableItem model;

    public CuisineBoardBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The table the contents make, found again when it was cleared. */
    public TableItem getModel() {
        if (model == null) {
            model = TableItemManager.TABLE.find(level, contents).map(table -> table, rest -> rest.getFirst());
        }
        return model;
    }

    /** Lays the next step (an empty stack shapes by hand) and returns how many items it takes, 0 when it is no next step; the stack itself is left to the caller. */
    public int addItem(ItemStack in) {
        TableItem now = getModel();
        Optional<TableItem> next = now.find(level, in);
        if (next.isEmpty()) return 0;
        int cost = next.get().getCost(now);
        contents.add(in.isEmpty() ? ItemStack.EMPTY : in.copyWithCount(cost));
        model = next.get();
        notifyTile();
        return cost;
    }

    /** Hands the finished dish to the player and clears the board. */
    public boolean addToPlayer(Player player) {
        Optional<ItemStack> dish = getModel().complete(level);
        if (dish.isEmpty()) return false;
        if (!player.getInventory().add(dish.get())) player.drop(dish.get(), false);
        clear();
        return true;
    }

    /** Cuts the finished dish with the tool by the first cutting recipe that takes both, its pieces dropped above the board. */
    public boolean performToolAction(ItemStack in) {
        Optional<ItemStack> dish = getModel().complete(level);
        if (dish.isEmpty()) return false;
        SingleRecipeInput input = new SingleRecipeInput(dish.get());
        Optional<CuttingBoardRecipe> recipe = level.getRecipeManager().getAllRecipesFor(ModRecipeTypes.CUTTING.get()).stream()
                .map(RecipeHolder::value).filter(cutting -> cutting.matches(input, level) && cutting.getTool().test(in)).findFirst();
        if (recipe.isEmpty()) return false;
        for (ItemStack piece : recipe.get().getResults()) Block.popResource(level, getBlockPos().above(), piece.copy());
        clear();
        return true;
    }

    private void clear() {
        contents.clear();
        model = null;
        notifyTile();
    }

    public void notifyTile() {
        setChanged();
        if (level != null) level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }

    /** Each step laid, a shaping by hand as an empty entry. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag laid = new ListTag();
        for (ItemStack step : contents) laid.add(step.saveOptional(registries));
        tag.put("Contents", laid);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag laid = tag.getList("Contents", Tag.TAG_COMPOUND);
        contents.clear();
        for (int i = 0; i < laid.size(); i++) contents.add(ItemStack.parseOptional(registries, laid.getCompound(i)));
        model = null;
    }

    /** What the board holds, as the clients are sent it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
