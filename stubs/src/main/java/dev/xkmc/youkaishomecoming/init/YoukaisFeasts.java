// Stand-in for Youkai's Feasts' entry class: as the loader constructs the mod, its blocks (and their items) that this project's stations name are registered.
package dev.xkmc.youkaishomecoming.init;

import dev.xkmc.youkaishomecoming.content.pot.cooking.core.CookingBlock;
import dev.xkmc.youkaishomecoming.content.pot.cooking.core.EmptyPotBlock;
import dev.xkmc.youkaishomecoming.content.pot.ferment.FermentationTankBlock;
import dev.xkmc.youkaishomecoming.content.pot.steamer.SteamerBlock;
import dev.xkmc.youkaishomecoming.content.pot.table.board.CuisineBoardBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.common.Mod;

@Mod("youkaisfeasts")
public final class YoukaisFeasts {
    public YoukaisFeasts() {
        block("fermentation_tank", new FermentationTankBlock());
        block("cuisine_board", new CuisineBoardBlock());
        for (String pot : new String[] {"small_iron_pot", "short_iron_pot", "stockpot"}) {
            String cooking = pot.equals("stockpot") ? "cooking_stockpot" : "cooking_" + pot;
            block(pot, new EmptyPotBlock(() -> get(cooking)));
            block(cooking, new CookingBlock(() -> get(pot)));
        }
        block("steamer_pot", new SteamerBlock(true));
        block("steamer_rack", new SteamerBlock(false));
        block("steamer_lid", new Block());
    }

    private static Block get(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /** The block and its item under the mod's id. */
    private static void block(String path, Block block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        block.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block)));
    }
}
