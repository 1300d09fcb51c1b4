// Stand-in for Minecraft's ItemStack: only what this project calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** A count of one item with its components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** An item id and count; an empty stack is written as count 0. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.isEmpty() ? 0 : stack.count);
                if (!stack.isEmpty()) buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.item));
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                ResourceLocation id = buf.readResourceLocation();
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item == null) throw new IllegalStateException("Unknown item " + id);
                return new ItemStack(item, count);
            });

    private final Item item;
    private int count;
    private final Map<Object, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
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

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** Splits {@code amount} off into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    /** Writes id and count into {@code into}; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries, CompoundTag into) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        into.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        into.putInt("count", count);
        return into;
    }

    /** The stack saved in {@code tag}, or EMPTY when there is none or its item is unknown. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || tag.getInt("count") <= 0) return EMPTY;
        return new ItemStack(item, tag.getInt("count"));
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
