// Stand-in for Minecraft's Bootstrap: only what this project calls.
package net.minecraft.server;

import java.util.List;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** Fills the built-in registries with the game's own content before anything reads them. */
public final class Bootstrap {
    private Bootstrap() {
    }

    /** Loads the classes that register the game's items, blocks, fluids, recipe types and recipe serializers. */
    public static void bootStrap() {
        for (Class<?> content : List.of(Items.class, Blocks.class, Fluids.class, RecipeType.class, RecipeSerializer.class)) {
            try {
                Class.forName(content.getName(), true, content.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
