// Stand-in for Minecraft's ServerRecipeBook: only what this project calls.
package net.minecraft.stats;

import java.util.Collection;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundRecipePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

public class ServerRecipeBook extends RecipeBook {
    /** Learns the recipes; the count is of those not known before. */
    public int addRecipes(Collection<RecipeHolder<?>> recipes, ServerPlayer player) {
        int added = 0;
        for (RecipeHolder<?> recipe : recipes) {
            if (known.add(recipe.id())) added++;
        }
        return added;
    }

    /** The known recipes' ids, as the player's save keeps them. */
    public CompoundTag toNbt() {
        ListTag recipes = new ListTag();
        known.forEach(id -> recipes.add(StringTag.valueOf(id.toString())));
        CompoundTag tag = new CompoundTag();
        tag.put("recipes", recipes);
        return tag;
    }

    /** Learns the saved recipes that the manager still holds. */
    public void fromNbt(CompoundTag tag, RecipeManager recipes) {
        ListTag saved = tag.getList("recipes", Tag.TAG_STRING);
        for (int i = 0; i < saved.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(saved.getString(i));
            if (id != null && recipes.byKey(id).isPresent()) known.add(id);
        }
    }

    /** Sends the whole book to the player's client, as it joins. */
    public void sendInitialRecipeBook(ServerPlayer player) {
        player.connection.send(new ClientboundRecipePacket(ClientboundRecipePacket.State.INIT, List.copyOf(known)));
    }
}
