// Stand-in for Minecraft's RecipeHolder: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Pairs an id with a recipe, and as a record it counts two holders equal only when both id and
 * recipe match, whereas Minecraft's holder compares by id alone.
 */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
    /** The recipe's id, its serializer's id, then what that serializer writes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeHolder<?>> STREAM_CODEC = StreamCodec.of(
            (buffer, holder) -> {
                RecipeSerializer serializer = holder.value().getSerializer();
                ResourceLocation kind = BuiltInRegistries.RECIPE_SERIALIZER.getKey(serializer);
                if (kind == null) throw new IllegalArgumentException("Unregistered serializer for " + holder.id());
                buffer.writeResourceLocation(holder.id());
                buffer.writeResourceLocation(kind);
                serializer.streamCodec().encode(buffer, holder.value());
            },
            buffer -> {
                ResourceLocation id = buffer.readResourceLocation();
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(buffer.readResourceLocation());
                if (serializer == null) throw new IllegalArgumentException("Unknown serializer for " + id);
                return new RecipeHolder<>(id, (Recipe<?>) serializer.streamCodec().decode(buffer));
            });
}
