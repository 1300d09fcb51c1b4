/*
 * Writes three recipe holders through KitchenRecipes.Payload's stream codec into one buffer and
 * reads them back. The middle recipe's serializer is known to no registry. The checks are that it
 * is dropped, that the others keep their order, and that their ingredient and result survive the
 * round trip.
 */
package com.galtaria.handson_delight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.junit.jupiter.api.Test;

class KitchenRecipesTest {
    @Test
    void theRecipesReachTheClientWithoutTheOneThatCannotBeSent() {
        // All three recipes share this one-ingredient list, so the serializer is the only thing
        // that sets the middle recipe apart.
        NonNullList<Ingredient> bottle = NonNullList.create();
        bottle.add(Ingredient.of(Items.GLASS_BOTTLE));
        RecipeHolder<?> first = new RecipeHolder<>(HandsOnDelight.id("first"), new ShapelessRecipe(new ItemStack(Items.ICE), bottle));
        // The anonymous subclass changes nothing but the serializer it reports.
        RecipeHolder<?> unsent = new RecipeHolder<>(HandsOnDelight.id("unsent"), new ShapelessRecipe(new ItemStack(Items.ICE), bottle) {
            @Override
            public RecipeSerializer<?> getSerializer() {
                // A serializer no registry knows, like one of a mod the client lacks.
                return new RecipeSerializer<ShapelessRecipe>() {
                    @Override
                    public Codec<ShapelessRecipe> codec() {
                        // Both codecs are null, so encoding would fail if the payload tried to
                        // write this recipe through them.
                        return null;
                    }

                    @Override
                    public StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> streamCodec() {
                        return null;
                    }
                };
            }
        });
        // Two bowls instead of one ice, so the count checked below can only come from this recipe.
        RecipeHolder<?> last = new RecipeHolder<>(HandsOnDelight.id("last"), new ShapelessRecipe(new ItemStack(Items.BOWL, 2), bottle));

        // The same heap buffer is written and then read, so decoding starts where encoding began;
        // the empty registry access is enough for these vanilla items.
        ByteBuf bytes = Unpooled.buffer();
        KitchenRecipes.Payload.CODEC.encode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY),
                new KitchenRecipes.Payload(List.of(first, unsent, last)));
        List<RecipeHolder<?>> read = KitchenRecipes.Payload.CODEC.decode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY)).recipes();

        // The ids show both that the unsent recipe is gone and that first still comes before last.
        assertEquals(List.of(first.id(), last.id()), read.stream().map(RecipeHolder::id).toList());
        // Index 1 is last once the middle recipe has been dropped.
        ShapelessRecipe bowls = (ShapelessRecipe) read.get(1).value();
        // A 1x1 grid holding one glass bottle must still match the decoded ingredient; no level is
        // needed for the check.
        assertTrue(bowls.matches(CraftingInput.of(1, 1, List.of(new ItemStack(Items.GLASS_BOTTLE))), null));
        // The count of 2 proves the result stack came through intact.
        assertEquals(2, bowls.getResultItem(RegistryAccess.EMPTY).getCount());
    }
}
