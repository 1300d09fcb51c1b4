// Stand-in for Youkai's Feasts' @Mod class: constructed as NeoForge loads the mod, it registers the mod's blocks (with their items) this project names.
package dev.xkmc.youkaishomecoming.init;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.common.Mod;

import dev.xkmc.youkaishomecoming.content.pot.cooking.core.CookingBlock;
import dev.xkmc.youkaishomecoming.content.pot.cooking.core.EmptyPotBlock;
import dev.xkmc.youkaishomecoming.content.pot.ferment.FermentationTankBlock;
import dev.xkmc.youkaishomecoming.content.pot.kettle.KettleBlock;
import dev.xkmc.youkaishomecoming.content.pot.steamer.SteamerBlock;
import dev.xkmc.youkaishomecoming.content.pot.table.board.CuisineBoardBlock;

/**
 * Registers each block named here, with a block item under the same youkaisfeasts id, as the mod
 * is constructed; each pot and its cooking pot reach each other through suppliers, since the
 * second is created after the first.
 */
@Mod("youkaisfeasts")
public final class YoukaisFeasts {
    public YoukaisFeasts() {
        block("cuisine_board", new CuisineBoardBlock());
        block("fermentation_tank", new FermentationTankBlock());
        block("kettle", new KettleBlock());
        block("steamer_pot", new SteamerBlock(true));
        block("steamer_rack", new SteamerBlock(false));
        block("steamer_lid", new Block());
        // Each pot turns into its cooking pot with water and back once emptied.
        for (String pot : new String[] {"small_iron_pot", "short_iron_pot", "stockpot"}) {
            Block[] pair = new Block[2];
            pair[0] = block(pot, new EmptyPotBlock(() -> pair[1]));
            pair[1] = block("cooking_" + pot, new CookingBlock(() -> pair[0]));
        }
    }

    private static Block block(String name, Block block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("youkaisfeasts", name);
        block.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(Registry.register(BuiltInRegistries.BLOCK, id, block))));
        return block;
    }
}
