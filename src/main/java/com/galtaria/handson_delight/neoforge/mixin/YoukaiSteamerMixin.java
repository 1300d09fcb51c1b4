/*
 * Adapts the steamer block entity to the KitchenSteamer interface by reaching its rack list, rack
 * fields and rack-info helpers by field and method name through YoukaiSteamers. Reads go rack,
 * then place, then field: handson$rack picks an entry of racks, handson$place picks an entry of
 * that rack's "list" array, and the item, progress and id are read from that place. Steam times
 * come from the steaming recipe and are cached per item until the level's recipe manager changes.
 * A hook on the return of cook watches the whole tower and chimes once when steaming stops.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.station.KitchenSteamer;

/**
 * Makes a youkaisfeasts {@code SteamerBlockEntity} a {@link KitchenSteamer}, reading its racks and places through
 * {@code YoukaiSteamers}. Each item's steam time is its steaming recipe's cooking time, and its doneness is how far
 * its progress is through that.
 */
@org.spongepowered.asm.mixin.Pseudo
@org.spongepowered.asm.mixin.Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.steamer.SteamerBlockEntity", remap = false)
abstract class YoukaiSteamerMixin implements KitchenSteamer {

    /**
     * Resolved once; if no steaming recipe type is registered under this id, handson$recipe finds
     * nothing, so no item has a steam time.
     */
    @org.spongepowered.asm.mixin.Unique
    private static final net.minecraft.resources.ResourceLocation HANDSON$STEAMING = net.minecraft.resources.ResourceLocation.tryBuild("youkaisfeasts", "steaming");
    /** Weights of a rack's upward and downward heat in {@link #handson$heat}. */
    @org.spongepowered.asm.mixin.Unique
    private static final float HANDSON$UP = 0.01F;
    @org.spongepowered.asm.mixin.Unique
    private static final float HANDSON$DOWN = 0.05F;

    /**
     * The target's live rack list, entries untyped; the number of entries can lag behind the rack
     * count in the block state, which handson$rack accounts for.
     */
    @org.spongepowered.asm.mixin.Shadow
    @org.spongepowered.asm.mixin.Final
    public java.util.List<Object> racks;

    /** Steam times, cached by item and flushed when the recipes change. */
    @org.spongepowered.asm.mixin.Unique
    private final java.util.Map<net.minecraft.world.item.Item, Integer> handson$times = new java.util.HashMap<>();
    /**
     * The recipe manager the cached times were read from; compared by identity, so a new manager
     * instance clears handson$times.
     */
    @org.spongepowered.asm.mixin.Unique
    private net.minecraft.world.item.crafting.RecipeManager handson$timesOf;
    /**
     * The recipe collection the cached times were read from; the client's manager stays the same
     * object when the recipes are sent again, and refills with a new collection.
     */
    @org.spongepowered.asm.mixin.Unique
    private java.util.Collection<?> handson$timesFrom;
    /** Whether steaming was running last tick, for the done chime. */
    @org.spongepowered.asm.mixin.Unique
    private boolean handson$wasSteaming;

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity handson$blockEntity() {
        return (net.minecraft.world.level.block.entity.BlockEntity) (Object) this;
    }

    /**
     * Null until the block entity is placed in a level, which most methods check before doing
     * anything.
     */
    @org.spongepowered.asm.mixin.Unique
    private net.minecraft.world.level.Level handson$level() {
        return handson$blockEntity().getLevel();
    }

    @org.spongepowered.asm.mixin.Unique
    private net.minecraft.world.level.block.state.BlockState handson$state() {
        return handson$blockEntity().getBlockState();
    }

    @Override
    public boolean handson$isPot() {
        return com.galtaria.handson_delight.station.SteamerTower.isPot(handson$state());
    }

    /**
     * The block state stores the rack count under "pot_racks" on a pot and "racks" otherwise; a
     * block without an integer property of that name counts as 0 racks.
     */
    @Override
    public int handson$racks() {
        var state = handson$state();
        var racks = state.getBlock().getStateDefinition().getProperty(handson$isPot() ? "pot_racks" : "racks");
        return racks instanceof net.minecraft.world.level.block.state.properties.IntegerProperty property
                && state.hasProperty(property) ? state.getValue(property) : 0;
    }

    /** One rack's data from {@code racks}; on the server the racks are re-checked when their count is off. */
    @org.spongepowered.asm.mixin.Unique
    private Object handson$rack(int rack) {
        // Only the server asks the steamer to re-check its racks, so a client reading a mismatched
        // list just gets null for racks beyond it.
        var level = handson$level();
        if (racks.size() != handson$racks() && level != null && !level.isClientSide()) {
            com.galtaria.handson_delight.neoforge.YoukaiSteamers.call(this, "checkRack");
        }
        // The index must fall within both the list and the state's count, so a list longer than
        // the count never exposes extra racks.
        return rack >= 0 && rack < racks.size() && rack < handson$racks() ? racks.get(rack) : null;
    }

    /** One place from the rack's list. */
    @org.spongepowered.asm.mixin.Unique
    private Object handson$place(int rack, int place) {
        // A null rack or a missing or non-array "list" field gives null, which the callers treat
        // as an empty place.
        Object list = com.galtaria.handson_delight.neoforge.YoukaiSteamers.get(handson$rack(rack), "list");
        return list instanceof Object[] places && place >= 0 && place < places.length ? places[place] : null;
    }

    @Override
    public net.minecraft.world.item.ItemStack handson$item(int rack, int place) {
        return com.galtaria.handson_delight.neoforge.YoukaiSteamers.get(handson$place(rack, place), "stack")
                instanceof net.minecraft.world.item.ItemStack stack ? stack
                : net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** The steaming recipe for a stack, if there is one. */
    @org.spongepowered.asm.mixin.Unique
    private java.util.Optional<net.minecraft.world.item.crafting.AbstractCookingRecipe> handson$recipe(
            net.minecraft.world.item.ItemStack stack) {
        var level = handson$level();
        var type = net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE.getOptional(HANDSON$STEAMING);
        if (level == null || stack.isEmpty() || type.isEmpty()) return java.util.Optional.empty();
        @SuppressWarnings("unchecked")
        var steaming = (net.minecraft.world.item.crafting.RecipeType<net.minecraft.world.item.crafting.AbstractCookingRecipe>) type.get();
        return level.getRecipeManager().getRecipeFor(steaming, new net.minecraft.world.item.crafting.SingleRecipeInput(stack), level)
                .map(net.minecraft.world.item.crafting.RecipeHolder::value)
                .filter(net.minecraft.world.item.crafting.AbstractCookingRecipe.class::isInstance);
    }

    /**
     * Returns -1 when there is no item or no steam time, otherwise progress divided by time
     * clamped to 0..1; for example progress 150.0 against a time of 200 gives 0.75, and a progress
     * that is not a Double counts as 0.
     */
    @Override
    public float handson$steamed(int rack, int place) {
        var stack = handson$item(rack, place);
        var time = handson$steamTime(rack, place);
        if (stack.isEmpty() || time <= 0) return -1F;
        Object progress = com.galtaria.handson_delight.neoforge.YoukaiSteamers.get(handson$place(rack, place), "progress");
        double done = progress instanceof Double value ? value : 0.0;
        return (float) java.lang.Math.max(0.0, java.lang.Math.min(1.0, done / time));
    }

    /**
     * A place counts as steaming only when it exists, has a non-null "id" and holds an item.
     */
    @Override
    public boolean handson$isSteaming(int rack, int place) {
        Object at = handson$place(rack, place);
        return at != null
                && com.galtaria.handson_delight.neoforge.YoukaiSteamers.get(at, "id") != null
                && !handson$item(rack, place).isEmpty();
    }

    /**
     * Returns 0 for an empty place, no level, or an item with no steaming recipe, and that 0 is
     * cached too.
     */
    @Override
    public int handson$steamTime(int rack, int place) {
        var stack = handson$item(rack, place);
        var level = handson$level();
        if (stack.isEmpty() || level == null) return 0;
        // A reload swaps in a new recipe manager, so the cache is flushed before any time is read
        // from it.
        if (level.getRecipeManager() != handson$timesOf || level.getRecipeManager().getRecipes() != handson$timesFrom) {
            handson$timesOf = level.getRecipeManager();
            handson$timesFrom = handson$timesOf.getRecipes();
            handson$times.clear();
        }
        // Keyed by item alone, so the first stack of an item seen decides the time for every stack
        // of that item until the next flush.
        return handson$times.computeIfAbsent(stack.getItem(),
                item -> handson$recipe(stack).map(net.minecraft.world.item.crafting.AbstractCookingRecipe::getCookingTime).orElse(0));
    }

    /**
     * Sums the rack's upward heat times 0.01 and downward heat times 0.05, floored at 0; for
     * example up 100.0 and down 20.0 give 1.0 + 1.0 = 2.0. A missing or non-Double field adds
     * nothing.
     */
    @Override
    public float handson$heat(int rack) {
        Object data = handson$rack(rack);
        Object up = com.galtaria.handson_delight.neoforge.YoukaiSteamers.get(data, "upwardHeat");
        Object down = com.galtaria.handson_delight.neoforge.YoukaiSteamers.get(data, "downwardHeat");
        double heat = (up instanceof Double u ? u * HANDSON$UP : 0.0)
                + (down instanceof Double d ? d * HANDSON$DOWN : 0.0);
        return (float) java.lang.Math.max(0.0, heat);
    }

    /**
     * Only block items whose block is steamer content have a clearance; everything else returns
     * -1, which handson$put reads as "not a steamer-content block".
     */
    @Override
    public float handson$clearance(net.minecraft.world.item.ItemStack stack) {
        return stack.getItem() instanceof net.minecraft.world.item.BlockItem item
                && item.getBlock() instanceof dev.xkmc.youkaishomecoming.content.block.food.ISteamerContentBlock feast
                ? feast.clearance() : -1F;
    }

    @Override
    public boolean handson$takes(net.minecraft.world.item.ItemStack stack) {
        var level = handson$level();
        if (stack.isEmpty() || level == null) return false;
        // The rack class's own validity check decides when there is a rack; otherwise food or anything that steams.
        Object rackData = racks.isEmpty() ? null : racks.get(0);
        // The validity check is called on the class of the first rack, so it needs at least one
        // rack to exist.
        var valid = rackData == null ? null : com.galtaria.handson_delight.neoforge.YoukaiSteamers.call(rackData.getClass(),
                "isValid", level, stack);
        // When there are no racks or the call gives no Boolean, any food item or anything with a
        // steaming recipe is accepted.
        return valid instanceof Boolean bool ? bool
                : stack.has(net.minecraft.core.component.DataComponents.FOOD)
                        || handson$recipe(stack).isPresent();
    }

    /** The centre of the block quadrant for one of the four places, used as the click position for that place. */
    @org.spongepowered.asm.mixin.Unique
    private net.minecraft.world.phys.Vec3 handson$point(int place) {
        // Places 0 to 3 map to the quadrants: 0 is low x and low z, 1 high x, 2 high x and high z,
        // 3 high z, each at half block height.
        var pos = handson$blockEntity().getBlockPos();
        boolean east = place == 1 || place == 2;
        boolean south = place == 2 || place == 3;
        return new net.minecraft.world.phys.Vec3(
                pos.getX() + (east ? 0.75 : 0.25),
                pos.getY() + 0.5,
                pos.getZ() + (south ? 0.75 : 0.25));
    }

    /**
     * Returns false without calling the steamer when there is no rack, no level, nothing held, or
     * the held stack is not accepted.
     */
    @Override
    public boolean handson$put(int rack, int place, net.minecraft.world.item.ItemStack held,
                               net.minecraft.world.entity.player.Player player) {
        Object data = handson$rack(rack);
        var level = handson$level();
        if (data == null || level == null || held.isEmpty() || !handson$takes(held)) return false;
        // A steamer-content block in the first place leaves no room on the rack.
        if (handson$clearance(handson$item(rack, 0)) >= 0F) return false;
        // A negative place tries all four places in order and stops at the first that takes the
        // item; a place from 0 to 3 tries only that one, and any other value tries none.
        for (int at = 0; at < 4; at++) {
            if (place >= 0 && at != place) continue;
            Object result = com.galtaria.handson_delight.neoforge.YoukaiSteamers.call(data,
                    "tryAddItemAt", this, level, held, handson$point(at), player);
            if (Boolean.TRUE.equals(result)) return true;
        }
        return false;
    }

    /**
     * Returns the stack that sat at the place, or empty when the take call does not report true.
     */
    @Override
    public net.minecraft.world.item.ItemStack handson$take(int rack, int place,
                                                          net.minecraft.world.entity.player.Player player) {
        Object data = handson$rack(rack);
        var level = handson$level();
        // Copied before the take call so the returned stack still shows what was there even if the
        // call empties the place's own stack.
        var there = handson$item(rack, place).copy();
        if (data == null || level == null || there.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        Object taken = com.galtaria.handson_delight.neoforge.YoukaiSteamers.call(data, "tryTakeItemAt",
                this, level, handson$point(place), player, net.minecraft.world.InteractionHand.MAIN_HAND);
        return Boolean.TRUE.equals(taken) ? there : net.minecraft.world.item.ItemStack.EMPTY;
    }

    // Adding racks and capping go through youkaisfeasts' own RackInfo.

    @org.spongepowered.asm.mixin.Unique
    private Class<?> handson$rackInfo() {
        // The rack-info type is looked up by name relative to this steamer; isCapped and tryCap
        // are called on it directly, while tryAddRack goes through the instance getRackInfo
        // returns.
        return com.galtaria.handson_delight.neoforge.YoukaiSteamers.type(this, "dev.xkmc.youkaishomecoming.content.pot.steamer.RackInfo");
    }

    @Override
    public boolean handson$isCapped() {
        var level = handson$level();
        return level != null && Boolean.TRUE.equals(com.galtaria.handson_delight.neoforge.YoukaiSteamers.call(
                handson$rackInfo(), "isCapped", level, handson$blockEntity().getBlockPos()));
    }

    /**
     * getRackInfo is asked before the level check, so it also runs when there is no level; the add
     * is only attempted with a level.
     */
    @Override
    public boolean handson$addRack() {
        var level = handson$level();
        var state = handson$state();
        Object info = com.galtaria.handson_delight.neoforge.YoukaiSteamers.call(handson$rackInfo(), "getRackInfo", state);
        return level != null && Boolean.TRUE.equals(com.galtaria.handson_delight.neoforge.YoukaiSteamers.call(info,
                "tryAddRack", level, handson$blockEntity().getBlockPos(), state));
    }

    @Override
    public boolean handson$cap() {
        var level = handson$level();
        return level != null && Boolean.TRUE.equals(com.galtaria.handson_delight.neoforge.YoukaiSteamers.call(handson$rackInfo(),
                "tryCap", level, handson$blockEntity().getBlockPos(), handson$state()));
    }

    /**
     * Null when the block has no boolean "water" property, which makes handson$hasWater false and
     * handson$fill refuse.
     */
    @org.spongepowered.asm.mixin.Unique
    private net.minecraft.world.level.block.state.properties.BooleanProperty handson$water() {
        return handson$state().getBlock().getStateDefinition().getProperty("water")
                instanceof net.minecraft.world.level.block.state.properties.BooleanProperty water ? water : null;
    }

    @Override
    public boolean handson$hasWater() {
        var property = handson$water();
        return property != null && handson$state().hasProperty(property) && handson$state().getValue(property);
    }

    /**
     * Fills only a pot that has the water property and is dry; the server sets the block state and
     * plays the bucket sound, while the client changes nothing but still returns true so both
     * sides report the same outcome.
     */
    @Override
    public boolean handson$fill() {
        var property = handson$water();
        var level = handson$level();
        if (property == null || level == null || !handson$isPot() || handson$hasWater()) return false;
        if (!level.isClientSide()) {
            var pos = handson$blockEntity().getBlockPos();
            level.setBlockAndUpdate(pos, handson$state().setValue(property, true));
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        return true;
    }

    /**
     * Casts the target to HeatableBlockEntity, so this relies on the steamer implementing that
     * interface.
     */
    @Override
    public boolean handson$isHeated() {
        var level = handson$level();
        return level != null && ((vectorwing.farmersdelight.common.block.entity.HeatableBlockEntity) this)
                .isHeated(level, handson$blockEntity().getBlockPos());
    }

    /**
     * Runs after every cook call and compares the tower's steaming state with the one stored on
     * the previous call, so the chime plays only on a change from steaming to not steaming.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "cook", at = @org.spongepowered.asm.mixin.injection.At("RETURN"))
    private void handson$lastDone(net.minecraft.world.level.Level level,
                                  org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> info) {
        var tower = com.galtaria.handson_delight.station.SteamerTower.of(level, handson$blockEntity().getBlockPos());
        boolean steaming = tower != null && tower.isSteaming();
        // A null tower counts as not steaming, so losing the tower clears the flag without a
        // chime.
        if (handson$wasSteaming && !steaming && tower != null) {
            // Chime at the top of the tower once steaming has finished.
            var top = handson$blockEntity().getBlockPos().above(tower.blocks() - 1);
            level.playSound(null, top, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.26F);
            // A second, softer note at a higher pitch follows the first so the chime is heard as
            // two tones.
            level.playSound(null, top, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.4F, 1.5F);
        }
        handson$wasSteaming = steaming;
    }
}
