/*
 * Adapts the fermentation tank block entity to the KitchenKeg interface: items and fluid go
 * through the tank's own NeoForge block capabilities, progress comes through YoukaiTimedAccess,
 * and recipes are read from the level's fermentation recipes through YoukaiFermentRecipeAccess.
 * The keg's shape is fixed (eight ingredient slots, one item per slot, no output slot, no heat),
 * and the lid is the block's OPEN property. Fermentation recipes are turned into Fermenting
 * records once per recipe manager and cached, and handson$makes and handson$isVessel both work
 * from that list.
 */
package com.galtaria.handson_delight.neoforge.mixin;

/**
 * Makes a youkaisfeasts {@code FermentationTankBlockEntity} a {@code KitchenKeg}, working through the tank's item
 * and fluid capabilities and its fermentation recipes.
 */
@org.spongepowered.asm.mixin.Pseudo
@org.spongepowered.asm.mixin.Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.ferment.FermentationTankBlockEntity", remap = false)
abstract class YoukaiTankMixin implements com.galtaria.handson_delight.station.KitchenKeg {

    /**
     * If no recipe type is registered under this id, handson$recipes returns an empty list.
     */
    @org.spongepowered.asm.mixin.Unique
    private static final net.minecraft.resources.ResourceLocation HANDSON$FERMENTING = net.minecraft.resources.ResourceLocation.tryBuild("youkaisfeasts", "fermentation");

    /**
     * The recipe manager handson$fermenting was built from; a different instance makes
     * handson$recipes rebuild the list.
     */
    @org.spongepowered.asm.mixin.Unique
    private net.minecraft.world.item.crafting.RecipeManager handson$readFrom;

    /**
     * The recipe collection handson$fermenting was built from; a different instance makes
     * handson$recipes rebuild the list even when the manager stays the same.
     */
    @org.spongepowered.asm.mixin.Unique
    private java.util.Collection<?> handson$readRecipes;

    /**
     * Starts empty and is replaced by an unmodifiable copy each time the recipes are read.
     */
    @org.spongepowered.asm.mixin.Unique
    private java.util.List<com.galtaria.handson_delight.station.KitchenKeg.Fermenting> handson$fermenting = java.util.List.of();

    @org.spongepowered.asm.mixin.Unique
    private net.minecraft.world.level.block.entity.BlockEntity handson$self() {
        return (net.minecraft.world.level.block.entity.BlockEntity) (Object) this;
    }

    /**
     * Null without a level, or when the item capability is missing or cannot be written to; the
     * slot get and set methods then do nothing.
     */
    @org.spongepowered.asm.mixin.Unique
    private net.neoforged.neoforge.items.IItemHandlerModifiable handson$items() {
        var self = handson$self();
        var handler = self.getLevel() == null ? null
                : self.getLevel().getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                self.getBlockPos(), self.getBlockState(), self, null);
        return handler instanceof net.neoforged.neoforge.items.IItemHandlerModifiable modifiable ? modifiable : null;
    }

    /** The tank's own fluid capability, or null without a level. */
    @org.spongepowered.asm.mixin.Unique
    private net.neoforged.neoforge.fluids.capability.IFluidHandler handson$tank() {
        var self = handson$self();
        return self.getLevel() == null ? null : self.getLevel().getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
                self.getBlockPos(), self.getBlockState(), self, null);
    }

    /** The fluid in the tank, empty when it holds nothing. */
    @org.spongepowered.asm.mixin.Unique
    private net.neoforged.neoforge.fluids.FluidStack handson$inside() {
        var tank = handson$tank();
        return tank == null ? net.neoforged.neoforge.fluids.FluidStack.EMPTY : tank.getFluidInTank(0);
    }

    @Override
    public int handson$ingredients() {
        return 8;
    }

    @Override
    public int handson$perSlot() {
        return 1;
    }

    @Override
    public boolean handson$hasOutput() {
        return false;
    }

    @Override
    public boolean handson$feelsWarmth() {
        return false;
    }

    /**
     * False when the block has no OPEN property, so a tank without one always reads as lidded.
     */
    @Override
    public Boolean handson$lidOff() {
        var state = handson$self().getBlockState();
        return state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN);
    }

    /**
     * Only the server writes the block, and only when the OPEN value actually differs, so repeated
     * calls with the same value cause no block updates.
     */
    @Override
    public void handson$setLidOff(boolean off) {
        var level = handson$self().getLevel();
        var pos = handson$self().getBlockPos();
        if (level == null || level.isClientSide()) return;
        var state = level.getBlockState(pos);
        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN) != off) {
            level.setBlock(pos, state.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN, off),
                    net.minecraft.world.level.block.Block.UPDATE_ALL);
        }
    }

    /**
     * Example for a simple recipe: three stacks of its ingredient with five empty slots match,
     * while all empty slots or one foreign item do not.
     */
    @Override
    public boolean handson$makes(com.galtaria.handson_delight.station.KitchenKeg.Fermenting recipe,
                                 java.util.List<net.minecraft.world.item.ItemStack> items) {
        // A simple recipe ignores how many items there are, so any count from 1 to 8 of the
        // ingredient is accepted.
        if (handson$isSimple(recipe)) {
            // A simple recipe takes any non-empty set of items that all match its one ingredient.
            var there = items.stream().filter(stack -> !stack.isEmpty()).toList();
            return !there.isEmpty() && there.stream().allMatch(stack -> recipe.ingredients().get(0).test(stack));
        }
        // Otherwise the items have to match the recipe's ingredients.
        return com.galtaria.handson_delight.station.StationRecipes.matches(recipe.ingredients(), items);
    }

    /** Whether the recipe has a single ingredient and no fluid going in or coming out. */
    @org.spongepowered.asm.mixin.Unique
    private static boolean handson$isSimple(com.galtaria.handson_delight.station.KitchenKeg.Fermenting recipe) {
        return recipe.ingredients().size() == 1
                && recipe.base() == net.minecraft.world.level.material.Fluids.EMPTY
                && recipe.resultFluid() == net.minecraft.world.level.material.Fluids.EMPTY;
    }

    /**
     * Returns an empty stack when there is no writable handler or the slot is past its last slot.
     */
    @Override
    public net.minecraft.world.item.ItemStack handson$getItem(int slot) {
        var items = handson$items();
        return items != null && slot < items.getSlots() ? items.getStackInSlot(slot)
                : net.minecraft.world.item.ItemStack.EMPTY;
    }

    @Override
    public void handson$setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        var items = handson$items();
        if (items != null && slot < items.getSlots()) items.setStackInSlot(slot, stack);
    }

    @Override
    public net.minecraft.world.level.material.Fluid handson$fluid() {
        var inside = handson$inside();
        return inside.isEmpty() ? net.minecraft.world.level.material.Fluids.EMPTY : inside.getFluid();
    }

    @Override
    public int handson$amount() {
        return handson$inside().getAmount();
    }

    /**
     * With no tank capability the capacity reads as 1000 so callers never divide by or compare
     * against 0.
     */
    @Override
    public int handson$capacity() {
        var tank = handson$tank();
        return tank == null ? 1000 : tank.getTankCapacity(0);
    }

    /**
     * The view reads and writes the block entity's fields on each call: index 0 is recipe progress
     * and the only writable one, index 1 is total time, and index 2 is counted but always reads 0.
     */
    @Override
    public net.minecraft.world.inventory.ContainerData handson$data() {
        var timed = (com.galtaria.handson_delight.neoforge.mixin.YoukaiTimedAccess) this;
        return new net.minecraft.world.inventory.ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> timed.handson$recipeProgress();
                    case 1 -> timed.handson$totalTime();
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                if (index == 0) timed.handson$setRecipeProgress(value);
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
    }

    @Override
    public void handson$feelTemperature() {
        // Fermentation does not depend on heat.
    }

    @Override
    public int handson$wantedTemperature() {
        return 0;
    }

    /**
     * Takes up to most units, one at a time, stopping early when the held stack runs out or the
     * tank gives nothing back; each result is returned for the caller to hand out, except for
     * creative players, who get none.
     */
    @Override
    public java.util.List<net.minecraft.world.item.ItemStack> handson$use(net.minecraft.world.item.ItemStack held,
                                                                          int most, boolean creative) {
        var back = new java.util.ArrayList<net.minecraft.world.item.ItemStack>();
        var tank = handson$tank();
        for (int i = 0; i < most && !held.isEmpty(); i++) {
            // A creative player's stack is copied before use so the tank acts on the copy and the
            // real stack stays whole.
            var used = creative ? held.copy() : held;       // creative players keep their stack
            var got = com.galtaria.handson_delight.neoforge.YoukaiFluids.useOne(tank, used);
            if (got.isEmpty()) break;
            if (!creative) back.add(got);
        }
        return back;
    }

    @Override
    public boolean handson$canTap(net.minecraft.world.item.ItemStack stack) {
        return com.galtaria.handson_delight.neoforge.YoukaiFluids.canServe(handson$tank(), stack);
    }

    /**
     * A stack that can be served from the tank is never treated as something to pour in, so
     * filling wins over pouring.
     */
    @Override
    public boolean handson$canPour(net.minecraft.world.item.ItemStack stack) {
        return !com.galtaria.handson_delight.neoforge.YoukaiFluids.canServe(handson$tank(), stack)
                && com.galtaria.handson_delight.neoforge.YoukaiFluids.canPour(handson$tank(), stack);
    }

    @Override
    public boolean handson$isVessel(net.minecraft.world.item.ItemStack stack) {
        // Every fluid the fermentation recipes take in or give out.
        var liquids = new java.util.ArrayList<net.minecraft.world.level.material.Fluid>();
        // Empty fluid entries are added too for recipes with no fluid going in or out.
        for (var r : handson$recipes()) {
            liquids.add(r.base());
            liquids.add(r.resultFluid());
        }
        return com.galtaria.handson_delight.neoforge.YoukaiFluids.isVessel(stack, liquids);
    }

    @Override
    public net.minecraft.world.item.ItemStack handson$drinkOf(net.minecraft.world.level.material.Fluid fluid) {
        return com.galtaria.handson_delight.neoforge.YoukaiFluids.drinkOf(fluid);
    }

    @Override
    public int handson$tint(net.minecraft.world.level.material.Fluid fluid) {
        // Reads the tint through the client fluid extensions; an empty fluid has tint 0.
        return fluid == net.minecraft.world.level.material.Fluids.EMPTY ? 0
                : net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.of(fluid).getTintColor();
    }

    @Override
    public java.util.List<com.galtaria.handson_delight.station.KitchenKeg.Fermenting> handson$recipes() {
        var level = handson$self().getLevel();
        if (level == null) return java.util.List.of();
        var manager = level.getRecipeManager();
        var all = manager.getRecipes();
        // Compared by identity: the same manager instance holding the same recipe collection
        // returns the cached list without scanning the recipes again.
        if (manager == handson$readFrom && all == handson$readRecipes) return handson$fermenting;   // read again only when the recipes change
        var recipes = new java.util.ArrayList<com.galtaria.handson_delight.station.KitchenKeg.Fermenting>();
        var type = net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE.get(HANDSON$FERMENTING);
        for (var holder : all) {
            // If the fermentation type is not registered, type is null and every recipe is
            // skipped, so an empty list is cached for this manager.
            if (type == null || holder.value().getType() != type
                    || !(holder.value() instanceof com.galtaria.handson_delight.neoforge.mixin.YoukaiFermentRecipeAccess recipe)) continue;
            var grid = recipe.handson$ingredients() == null ? java.util.List.<net.minecraft.world.item.crafting.Ingredient>of()
                    : java.util.List.copyOf(recipe.handson$ingredients());
            var water = recipe.handson$inputFluid();
            var drink = recipe.handson$outputFluid();
            boolean wet = water != null && !water.isEmpty();
            boolean brews = drink != null && !drink.isEmpty();
            var made = handson$madeThing(recipe.handson$results());   // the item result, if any
            // A recipe needs items or a fluid going in and a fluid or an item coming out; anything
            // else is skipped.
            if ((grid.isEmpty() && !wet) || (!brews && made.isEmpty())) continue;   // a recipe this vessel cannot run
            // When a recipe gives a fluid, its item result is dropped, so a Fermenting has at most
            // one kind of output; the last field is always 0.
            recipes.add(new com.galtaria.handson_delight.station.KitchenKeg.Fermenting(
                    holder.id(), grid,
                    wet ? water.getFluid() : net.minecraft.world.level.material.Fluids.EMPTY,
                    wet ? water.getAmount() : 0,
                    brews ? drink.getFluid() : net.minecraft.world.level.material.Fluids.EMPTY,
                    brews ? net.minecraft.world.item.ItemStack.EMPTY : made,
                    recipe.handson$time(),
                    0));
        }
        handson$readFrom = manager;
        handson$readRecipes = all;
        handson$fermenting = java.util.List.copyOf(recipes);
        return handson$fermenting;
    }

    /**
     * The results gathered into one stack of the first result's kind: repeats of it add up, other kinds are left out.
     */
    @org.spongepowered.asm.mixin.Unique
    private static net.minecraft.world.item.ItemStack handson$madeThing(
            java.util.List<net.minecraft.world.item.ItemStack> results) {
        // Example: results A×2, B×1, A×3 give A×5; B is left out because it differs from the first
        // result.
        if (results == null || results.isEmpty() || results.get(0).isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        var first = results.get(0);
        int count = 0;
        for (var result : results) {
            if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(result, first)) count += result.getCount();
        }
        return first.copyWithCount(count);
    }

    @Override
    public void handson$awardRecipes(net.minecraft.world.entity.player.Player player) {
        // No recipes are awarded here.
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity handson$blockEntity() {
        return handson$self();
    }
}
