/*
 * Makes the youkai cooking block entity act as a kitchen station. It lists the pot's contents
 * through its item handler, adds a held ingredient through the pot's own tryAddItem and gives the
 * container back, and pulls the most recent ingredient out again in exchange for a matching
 * container. Cooking progress comes from the timed accessor, and soup state comes from the
 * SoupHolder. A cook is stored per pot by handson$setCook and read when finishRecipe places a
 * feast block or pops a bowl dish, so the dish goes to that cook when near and drops otherwise.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.station.KitchenYoukaiPot;
import com.galtaria.handson_delight.station.YoukaiPotDishes;

import dev.xkmc.youkaishomecoming.content.item.fluid.SlipBottleItem;
import dev.xkmc.youkaishomecoming.content.pot.cooking.soup.SoupHolder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import vectorwing.farmersdelight.common.block.entity.HeatableBlockEntity;

/**
 * One youkai pot becomes a kitchen station. The cook adds and removes ingredients
 * against the pot's own item handler, and finished dishes go to the cook when near.
 *
 * <p>Pseudo on purpose: the target class belongs to an optional mod.
 */
@Pseudo
@Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.cooking.core.CookingBlockEntity", remap = false)
abstract class YoukaiPotMixin implements KitchenYoukaiPot {

    /** Reach of the cook around the pot, in blocks. */
    @Unique
    private static final double HANDSON$REACH = 8.0;

    /**
     * The cook registered for this pot, kept per block entity. It is null until handson$setCook
     * sets it and is cleared once a feast block is placed.
     */
    @Unique
    private KitchenYoukaiPot.Cook handson$cook;

    @Shadow public abstract boolean tryAddItem(ItemStack inst, boolean simulate);

    @Shadow public abstract void setLastPlayer(Player player);

    @Shadow public abstract Item container();

    @Shadow public abstract SoupHolder getSoup();

    @Override
    public BlockEntity handson$blockEntity() {
        // The double cast is needed because the mixin class is not a BlockEntity at compile time,
        // though at runtime it is the target block entity.
        return (BlockEntity) (Object) this;
    }

    @Unique
    private Level handson$level() {
        return handson$blockEntity().getLevel();
    }

    // The pot's item handler, read through the block capability; null while the pot has no level.
    @Unique
    private IItemHandler handson$items() {
        BlockEntity self = handson$blockEntity();
        return self.getLevel() == null ? null
                : (IItemHandler) self.getLevel()
                .getCapability(Capabilities.ItemHandler.BLOCK, self.getBlockPos(), self.getBlockState(), self, null);
    }

    @Override
    public Item handson$pot() {
        return container();
    }

    @Override
    public List<ItemStack> handson$contents() {
        // Returns copies of every non-empty slot in slot order, so callers cannot change the pot
        // through the list; with no handler the list is empty.
        List<ItemStack> in = new ArrayList<>();
        IItemHandler items = handson$items();
        if (items == null) return in;
        for (int slot = 0; slot < items.getSlots(); slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            if (!stack.isEmpty()) in.add(stack.copy());
        }
        return in;
    }

    @Override
    public boolean handson$takes(ItemStack stack) {
        // Only simulates the add, so nothing moves; an empty stack or a pot without a level is
        // refused before the pot is asked.
        return !stack.isEmpty() && handson$level() != null && tryAddItem(stack, true);
    }

    @Override
    public boolean handson$put(Player player, ItemStack held) {
        Level level = handson$level();
        // The simulated add is checked first so the held stack is only touched when the pot
        // accepts it; a refused stack returns false on both sides.
        if (level == null || held.isEmpty() || !tryAddItem(held, true)) return false;
        if (level.isClientSide()) return true;      // the server adds
        tryAddItem(held, false);
        setLastPlayer(player);
        if (player.getAbilities().instabuild) return true; // creative cooks spend nothing
        // Each put costs one use: a durability point for a damageable item, one split-off slip
        // cup, or one item whose remainder is handed back.
        if (held.isDamageableItem()) {
            // Tools wear, never spend.
            if (level instanceof ServerLevel server) {
                held.hurtAndBreak(1, server, player instanceof ServerPlayer cook ? cook : null, broken -> {});
            }
        } else if (SlipBottleItem.isSlipContainer(held)) {
            // A slip cup steps to its drained form.
            handson$give(player, SlipBottleItem.drain(held.split(1)));
        } else {
            // Bowls, bottles and cups come back as the item's crafting remainder.
            ItemStack container = held.getCraftingRemainingItem();
            // The remainder is read before shrinking because the stack may be empty afterwards; a
            // held count of 1 becomes empty, but the bowl still comes back.
            held.shrink(1);
            if (!container.isEmpty()) handson$give(player, container.copyWithCount(1));
        }
        return true;
    }

    @Unique
    private static void handson$give(Player player, ItemStack stack) {
        // Drops the stack at the player when the inventory has no room; empty stacks are ignored.
        if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
    }

    @Override
    public ItemStack handson$takeBack(Player player) {
        IItemHandler items = handson$items();
        Level level = handson$level();
        // Null, rather than an empty stack, signals that nothing was taken.
        if (items == null || level == null) return null;
        // Last added comes out first.
        int last = -1;
        // Keeps the highest non-empty slot index; stacks in slots 0 and 2 give last = 2.
        for (int slot = 0; slot < items.getSlots(); slot++) if (!items.getStackInSlot(slot).isEmpty()) last = slot;
        if (last < 0) return null;
        ItemStack stack = items.getStackInSlot(last);
        // Tools and slip cups are not taken back.
        if (SlipBottleItem.isSlipContainer(stack) || stack.isDamageableItem()) return null;
        // The container the ingredient came in must be in the cook's inventory; it is spent on the way back.
        ItemStack container = stack.getCraftingRemainingItem();
        // Creative cooks skip the container check and keep their inventory.
        if (!container.isEmpty() && !player.getAbilities().instabuild) {
            int slot = -1;
            // The first main inventory slot holding the same item as the remainder wins.
            for (int i = 0; i < player.getInventory().items.size() && slot < 0; i++) {
                if (ItemStack.isSameItem(player.getInventory().items.get(i), container)) slot = i;
            }
            if (slot < 0) return null; // no matching container — take nothing
            // The client only predicts the result; the container is spent on the server alone.
            if (!level.isClientSide()) player.getInventory().getItem(slot).shrink(1);
        }
        // On the client a copy of the whole slot stack is returned, while the server really
        // extracts one item from the last slot.
        return level.isClientSide() ? stack.copy() : items.extractItem(last, 1, false);
    }

    @Override
    public ResourceLocation handson$cooking() {
        // A recipe id is reported only while a total cook time above zero marks an active recipe.
        return ((YoukaiTimedAccess) this).handson$totalTime() > 0 ? ((YoukaiTimedAccess) this).handson$recipeId() : null;
    }

    @Override
    public int handson$cooked() {
        YoukaiTimedAccess timed = (YoukaiTimedAccess) this;
        // Progress is capped at the total, so a progress of 130 against a total of 100 reports
        // 100.
        return timed.handson$totalTime() > 0 ? Math.min(timed.handson$recipeProgress(), timed.handson$totalTime()) : 0;
    }

    @Override
    public int handson$cookTime() {
        return ((YoukaiTimedAccess) this).handson$totalTime();
    }

    @Override
    public KitchenYoukaiPot.Soup handson$soup() {
        SoupHolder soup = getSoup();
        ResourceLocation now = soup.current.id();
        ResourceLocation next = soup.next.id();
        // Only report progress when the soup is actually changing to another one.
        float toNext = !now.equals(next) && soup.next.time() != soup.current.time() ? Math.max(0f, Math.min(1f, soup.getProgress(0f))) : 0f;
        return new KitchenYoukaiPot.Soup(now, next, toNext);
    }

    @Override
    public boolean handson$isHeated() {
        Level level = handson$level();
        // Heat is read through the block entity's HeatableBlockEntity side at its own position;
        // with no level the pot counts as unheated.
        return level != null && ((HeatableBlockEntity) this).isHeated(level, handson$blockEntity().getBlockPos());
    }

    @Override
    public void handson$setCook(KitchenYoukaiPot.Cook cook) {
        handson$cook = cook;
    }

    @Override
    public KitchenYoukaiPot.Cook handson$cook() {
        return handson$cook;
    }

    /** The cook, if still alive, in the pot's level and within reach; otherwise null. */
    @Unique
    private KitchenYoukaiPot.Cook handson$cookNear() {
        KitchenYoukaiPot.Cook cook = handson$cook;
        BlockPos pos = handson$blockEntity().getBlockPos();
        // A cook who died or moved to another level no longer counts as near.
        if (cook == null || !cook.player().isAlive() || cook.player().level() != handson$level()) return null;
        // 64 is the square of the 8-block reach, measured from the pot's block centre; a cook 9
        // blocks away gives 81 and is not near.
        if (cook.player().distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) return null;
        return cook;
    }

    @Redirect(method = "finishRecipe", at = @At(value = "INVOKE", remap = true,
            target = "Lnet/minecraft/world/level/Level;setBlockAndUpdate(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z"))
    private boolean handson$feastDone(Level level, BlockPos pos, BlockState state) {
        // Runs in place of the feast block placement in finishRecipe: a near cook is told first,
        // and then the block is still placed.
        Cook cook = handson$cookNear();
        // The reported stack is one item of the placed block.
        if (cook != null) cook.done(new ItemStack(state.getBlock()));
        // The cook is cleared whether or not they were near, so a later feast is not reported to
        // them unless they are set again.
        handson$cook = null;
        return level.setBlockAndUpdate(pos, state);
    }

    @Redirect(method = "finishRecipe", at = @At(value = "INVOKE", remap = true,
            target = "Lnet/minecraft/world/level/block/Block;popResource(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;)V"))
    private void handson$bowlDone(Level level, BlockPos pos, ItemStack dish) {
        // Replaces popResource in finishRecipe.
        Cook cook = handson$cookNear();
        if (cook == null) {
            Block.popResource(level, pos, dish);
            return;
        }
        // Hand it to the cook when they are near enough; otherwise it drops as usual.
        ItemStack given = dish.copy();
        // The inventory gets one copy and served gets another, so the callback never sees a stack
        // the inventory may merge. Unlike the feast path, the cook stays set.
        handson$give(cook.player(), given);
        cook.served(dish.copy());
    }

    @Override
    public List<Dish> handson$dishes() {
        // The dish list is built from the level alone, not from this pot's contents.
        return YoukaiPotDishes.of(handson$level());
    }
}
