// Stand-in for Minecraft's ItemStack: only what this project calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;

/** An item with a count and its own components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    /** {"id": item, "count": n}, the count left out when it is 1; an empty stack fails. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) return DataResult.error(() -> "Item must not be empty");
            Map<T, T> map = new LinkedHashMap<>();
            // Only id and count are written and read, so a stack's components are dropped;
            // Minecraft's codec carries the component patch as well.
            map.put(ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            if (stack.getCount() != 1) map.put(ops.createString("count"), ops.createNumeric(stack.getCount()));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").decode(ops, map).flatMap(item -> {
                int count = map.get("count") == null ? 1 : ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(0);
                if (count < 1 || count > 99) return DataResult.error(() -> "Bad count " + count);
                return DataResult.success(Pair.of(new ItemStack(item, count), ops.empty()));
            }));
        }
    };
    /** As CODEC, with an empty stack written as an empty value and read back from one. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return stack.isEmpty() ? DataResult.success(ops.empty()) : CODEC.encode(stack, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            boolean empty = input.equals(ops.empty()) || ops.getMap(input).result().map(map -> map.entries().findAny().isEmpty()).orElse(false);
            return empty ? DataResult.success(Pair.of(EMPTY, ops.empty())) : CODEC.decode(ops, input);
        }
    };
    /** The item's id and count, a count of 0 for an empty stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                // Count and id only; Minecraft's stream codec also sends the component patch, so
                // components set on a stack do not cross the buffer here.
                buffer.writeVarInt(stack.getCount());
                if (!stack.isEmpty()) buffer.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            },
            buffer -> {
                int count = buffer.readVarInt();
                return count <= 0 ? EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(buffer.readResourceLocation()), count);
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) components.putAll(this.item.components());
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    /** The item's name, as a key the language would look up. */
    public Component getHoverName() {
        // Built from the registry id alone; a custom name component set on the stack is ignored,
        // where Minecraft shows it first.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        return Component.translatable(id == null ? "item.unknown" : "item." + id.getNamespace() + "." + id.getPath());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack split = copyWithCount(taken);
        shrink(taken);
        return split;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.isIn(tag, getItem());
    }

    public int getMaxStackSize() {
        // Read from the item alone, so a max stack size component set on this stack has no effect,
        // unlike Minecraft, which reads the stack's component.
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked")
        T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    public DataComponentPatch getComponentsPatch() {
        Map<Object, Object> patch = new LinkedHashMap<>(components);
        patch.entrySet().removeIf(entry -> Objects.equals(getItem().components().get(entry.getKey()), entry.getValue()));
        return patch.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(patch);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    /** Equal for stacks of the same item and components, whatever their counts; 0 for an empty stack. */
    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE);
    }

    /** Wears the stack by the amount; at its max damage it breaks and is used up. */
    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        // Level and player go unused here, so neither enchantments nor a creative player spare the
        // stack from wear as they do in Minecraft.
        if (!isDamageableItem()) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        } else {
            setDamageValue(damage);
        }
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    /** Counts the craft in the player's stats. */
    public void onCraftedBy(Level level, Player player, int amount) {
        // Only the stat is awarded; Minecraft also calls the item's own crafted hook, which this
        // stub skips.
        player.awardStat(Stats.ITEM_CRAFTED.get(getItem()), amount);
    }

    /** The stack's item id and count, or an empty tag for an empty stack. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        // A tag with no "count" reads as count 0, so the stack comes back empty, while Minecraft's
        // codec takes 1 by default; components are never read.
        return id == null || !BuiltInRegistries.ITEM.containsKey(id) ? EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id), tag.getInt("count"));
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }

    /** Writes id and count into {@code into}; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries, CompoundTag into) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        into.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        into.putInt("count", count);
        return into;
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public int getDamageValue() {
        return has(DataComponents.DAMAGE) ? this.<Integer>get(DataComponents.DAMAGE) : 0;
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, damage);
    }

    public int getMaxDamage() {
        return has(DataComponents.MAX_DAMAGE) ? this.<Integer>get(DataComponents.MAX_DAMAGE) : 0;
    }

    public boolean hasCraftingRemainingItem() {
        return !getCraftingRemainingItem().isEmpty();
    }

    /** What crafting leaves of this stack: its item's remainder, or nothing. */
    public ItemStack getCraftingRemainingItem() {
        Item left = isEmpty() ? null : item.getCraftingRemainingItem();
        return left == null ? EMPTY : new ItemStack(left);
    }

    /** A capability of this stack: NeoForge's fluid handler of a bucket; no other provider is registered here. */
    @SuppressWarnings("unchecked")
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) {
        return capability == net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.ITEM
                && net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper.isBucket(this)
                ? (T) new net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper(this) : null;
    }
}
