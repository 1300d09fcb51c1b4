// Stand-in for Minecraft's Ingredient: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    /** A tag as -1 and its id, or the count of items and their ids. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buffer, ingredient) -> {
                buffer.writeVarInt(ingredient.tag != null ? -1 : ingredient.items.size());
                if (ingredient.tag != null) buffer.writeUtf(ingredient.tag.location().toString());
                else ingredient.items.forEach(item -> buffer.writeUtf(BuiltInRegistries.ITEM.getKey(item).toString()));
            },
            buffer -> {
                int count = buffer.readVarInt();
                if (count < 0) return of(TagKey.create(Registries.ITEM, ResourceLocation.parse(buffer.readUtf())));
                List<Item> items = new ArrayList<>();
                for (int i = 0; i < count; i++) items.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buffer.readUtf())));
                return items.isEmpty() ? EMPTY : new Ingredient(List.copyOf(items), null);
            });

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return items.length == 0 ? EMPTY : new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks).map(ItemStack::getItem).toArray(ItemLike[]::new));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        return of(stacks.toArray(ItemStack[]::new));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    public ItemStack[] getItems() {
        List<Item> all = tag == null ? items
                : BuiltInRegistries.ITEM.stream().filter(item -> BuiltInRegistries.ITEM.isIn(tag, item)).toList();
        return all.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return isEmpty();
        return tag != null ? stack.is(tag) : items.contains(stack.getItem());
    }

    public boolean isEmpty() {
        return tag == null && items.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient ingredient && ingredient.items.equals(items) && Objects.equals(ingredient.tag, tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, tag);
    }
}
