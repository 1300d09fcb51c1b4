// Stand-in for Minecraft's Ingredient: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    /** {"item": id}, {"tag": id}, or a list of those for several items. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Ingredient ingredient, DynamicOps<T> ops, T prefix) {
            if (ingredient.tag != null) return DataResult.success(entry(ops, "tag", ingredient.tag.location()));
            // A custom ingredient has no tag and no items, so it encodes as an empty list, unlike
            // NeoForge, which writes it with its own type.
            List<T> items = ingredient.items.stream().map(item -> entry(ops, "item", BuiltInRegistries.ITEM.getKey(item))).toList();
            return DataResult.success(items.size() == 1 ? items.getFirst() : ops.createList(items.stream()));
        }

        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(ingredient -> Pair.of(ingredient, ops.empty()));
        }

        private <T> DataResult<Ingredient> read(DynamicOps<T> ops, T input) {
            DataResult<Stream<T>> list = ops.getStream(input);
            if (list.isSuccess()) {
                List<Item> items = new ArrayList<>();
                for (T entry : list.getOrThrow().toList()) {
                    DataResult<Ingredient> one = read(ops, entry);
                    // A tag entry inside a list is rejected here, whereas Minecraft's codec takes
                    // lists that mix item and tag entries.
                    if (one.isError() || one.getOrThrow().tag != null) return DataResult.error(() -> "Bad ingredient list: " + input);
                    items.addAll(one.getOrThrow().items);
                }
                return DataResult.success(of(items.toArray(Item[]::new)));
            }
            return ops.getMap(input).flatMap(map -> {
                if (map.get("tag") != null) {
                    return ResourceLocation.CODEC.parse(ops, map.get("tag")).map(id -> of(TagKey.create(Registries.ITEM, id)));
                }
                return BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").decode(ops, map).map(item -> of(item));
            });
        }

        private <T> T entry(DynamicOps<T> ops, String key, ResourceLocation id) {
            return ops.createMap(Map.of(ops.createString(key), ops.createString(id.toString())));
        }
    };
    /** A tag as -1 and its id, or the count of items and their ids. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buffer, ingredient) -> {
                // Minecraft sends the ingredient as its resolved item stacks, and NeoForge sends a
                // custom ingredient through its own type. Here a custom one writes as zero items
                // and reads back as EMPTY.
                buffer.writeVarInt(ingredient.tag != null ? -1 : ingredient.items.size());
                if (ingredient.tag != null) buffer.writeResourceLocation(ingredient.tag.location());
                else ingredient.items.forEach(item -> buffer.writeResourceLocation(BuiltInRegistries.ITEM.getKey(item)));
            },
            buffer -> {
                int count = buffer.readVarInt();
                if (count < 0) return of(TagKey.create(Registries.ITEM, buffer.readResourceLocation()));
                Item[] items = new Item[count];
                for (int i = 0; i < count; i++) items[i] = BuiltInRegistries.ITEM.get(buffer.readResourceLocation());
                return of(items);
            });

    private final List<Item> items;
    private final TagKey<Item> tag;
    private final ICustomIngredient custom;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
        this.custom = null;
    }

    /** NeoForge's custom ingredient: it tests stacks and lists its items itself. */
    public Ingredient(ICustomIngredient custom) {
        this.items = List.of();
        this.tag = null;
        this.custom = custom;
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
        if (custom != null) return custom.getItems().toArray(ItemStack[]::new);
        List<Item> all = tag == null ? items
                : BuiltInRegistries.ITEM.stream().filter(item -> BuiltInRegistries.ITEM.isIn(tag, item)).toList();
        return all.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (custom != null) return custom.test(stack);
        // A null stack matches the empty ingredient here, while Minecraft's test returns false for
        // null.
        if (stack == null || stack.isEmpty()) return isEmpty();
        return tag != null ? stack.is(tag) : items.contains(stack.getItem());
    }

    public boolean isEmpty() {
        return custom == null && tag == null && items.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient ingredient && ingredient.items.equals(items) && Objects.equals(ingredient.tag, tag)
                && Objects.equals(ingredient.custom, custom);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, tag, custom);
    }
}
