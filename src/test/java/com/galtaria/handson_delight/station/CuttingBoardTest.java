/*
 * Runs the Farmer's Delight cutting board as a station in a game hosted on Fabric's start, then
 * checks the lines the scenario said. The test hands the name of the Cuts class to MixinHost.play,
 * which runs it against a Start and returns every line passed to start.say. Cuts registers a knife
 * and a wheat recipe, sets the board down and opens it, and places two wheat on it. It then chops
 * once with a stick and, three ticks later, once with the knife, reporting the effect, the board
 * and the seeds after each stroke.
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import vectorwing.farmersdelight.common.block.CuttingBoardBlock;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/** Farmer's Delight's cutting board as a station, played on Fabric's start. */
@Tag("fabric")
public class CuttingBoardTest {
    @Test
    void twoItemsAreCutWithTheKnifeAndTheWrongToolIsRefused() {
        List<String> lines = MixinHost.play("fabric", Cuts.class.getName());
        // containsAll checks only that these lines are present, so other lines and their order do
        // not matter; the failure message prints every line said.
        assertTrue(lines.containsAll(List.of("opened: SUCCESS, sent ClientboundUpdateRecipesPacket, Effect, Opened", "placed: on the board 2 minecraft:wheat",
                "chopped with a stick: handson_delight:refused, on the board 2 minecraft:wheat, seeds 0",
                "chopped with the knife: handson_delight:chopped, on the board 0 minecraft:air, seeds 4")), lines::toString);
    }

    public static class Cuts implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // The recipe's tool ingredient is this one item, so any other carried item is the
            // wrong tool.
            Item knife = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("farmersdelight", "iron_knife"),
                    new Item(new Item.Properties().stacksTo(1)));
            // One wheat gives two seeds, so the two wheat on the board give the four seeds
            // expected after the knife's stroke.
            start.recipes(List.of(new RecipeHolder<>(ResourceLocation.parse("test:wheat_cut"),
                    new CuttingBoardRecipe(Ingredient.of(Items.WHEAT), Ingredient.of(knife), List.of(new ItemStack(Items.WHEAT_SEEDS, 2))))));
            start.place(AT, "farmersdelight:cutting_board", new CuttingBoardBlock());
            start.say("opened: " + start.use(AT));
            var player = start.player();
            // The block entity has to be a KitchenBoard for this cast to pass; its
            // handson$stored() feeds each "on the board" line.
            var board = (KitchenBoard) start.level().getBlockEntity(AT);
            player.inventoryMenu.setCarried(new ItemStack(Items.WHEAT, 2));
            // The carried stack goes onto the board whole: the expected line shows 2 wheat placed.
            start.act(AT, StationActions.plain(CuttingBoardStation.ACTION_PLACE));
            start.say("placed: on the board " + board.handson$stored());
            player.inventoryMenu.setCarried(new ItemStack(Items.STICK));
            chop(start);
            start.say("chopped with a stick: " + effect(start) + ", on the board " + board.handson$stored()
                    + ", seeds " + player.getInventory().countItem(Items.WHEAT_SEEDS));
            // The refused stroke still counts towards the pause between two strokes.
            start.tick(3);
            // The knife replaces the stick as the carried stack; the wheat stays on the board from
            // the refused stroke.
            player.inventoryMenu.setCarried(new ItemStack(knife));
            chop(start);
            start.say("chopped with the knife: " + effect(start) + ", on the board " + board.handson$stored()
                    + ", seeds " + player.getInventory().countItem(Items.WHEAT_SEEDS));
        }

        /** A stroke at the first mark, as the client sends it. */
        static void chop(Start start) {
            CompoundTag stroke = new CompoundTag();
            // Both values go in one tag, under the keys that the station reads from a chop.
            stroke.putInt(CuttingBoardStation.MARK, 0);
            stroke.putFloat(CuttingBoardStation.AT, 8);
            start.act(AT, new StationAction.Custom(CuttingBoardStation.ACTION_CHOP, stroke));
        }

        /** The last effect the station showed the player. */
        static ResourceLocation effect(Start start) {
            // Every payload sent to the client is scanned for Effect packets, and the last one is
            // taken; getLast throws if the station sent no effect.
            return start.payloads(DiegesisNetwork.ToClient.class).stream().map(DiegesisNetwork.ToClient::packet)
                    .filter(Packets.Effect.class::isInstance)
                    .map(effect -> ((Packets.Effect) effect).effect()).toList().getLast();
        }
    }
}
