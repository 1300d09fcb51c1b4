/*
 * Plays board-dish scenarios inside a started game on the loader a subclass names, each scenario a
 * public Consumer of Start, and asserts on the lines it says. The scenarios cover the server's
 * dish book and its sending at join and at reload, laying a dish on a cutting board layer by
 * layer, and crafting the pie at a table. Those crafting scenarios run twice through
 * removedAndKept: first with the config as it comes, then with remove_crafting_recipes off. The
 * system property config.dir is restored after both runs.
 */
package com.galtaria.handson_delight.assembly;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.handson_delight.station.BoardLogic;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundRecipePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CraftingTableBlock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vectorwing.farmersdelight.common.block.CuttingBoardBlock;

/**
 * The board dishes from Farmer's Delight's recipe JSON (a shapeless beetroot soup and a shaped
 * pumpkin pie), played from the start of one loader.
 */
abstract class BoardDishesPlay {
    /** "fabric" or "neoforge". */
    abstract String loader();

    @Test
    void theBookHoldsTheJsonDishesAndGoesToThePlayerOnJoinAndReload() {
        List<String> lines = MixinHost.play(loader(), Book.class.getName());
        // Book itself never says this line, so it comes from the play around the scenario, when
        // the player joins.
        assertTrue(lines.contains("player was sent 2 board dishes"), lines::toString);
        assertTrue(lines.contains("book [farmersdelight:beetroot_soup, farmersdelight:pumpkin_pie]"), lines::toString);
        // After the reload, the two handson_delight payloads are expected ahead of the vanilla tag
        // and recipe updates. The dish count is then read from the last dish payload.
        assertTrue(lines.contains("reloaded: sent handson_delight:board_dishes, handson_delight:recipes, "
                + "ClientboundUpdateTagsPacket, ClientboundUpdateRecipesPacket, 2 board dishes"), lines::toString);
    }

    @Test
    void aDishIsLaidLayerByLayerAndAWrongLayerIsRefused() {
        List<String> lines = MixinHost.play(loader(), Layers.class.getName());
        // The apple is not a layer of the soup: the layers stay bowl and beetroot, and the apple
        // is left on the cursor.
        assertTrue(lines.contains("minecraft:apple: layers [1 minecraft:bowl, 1 minecraft:beetroot], carried 1 minecraft:apple"), lines::toString);
        // The carrot completes the dish: the layer list empties and the finished soup lies in the
        // board slot.
        assertTrue(lines.contains("minecraft:carrot: layers [], on the board 1 minecraft:beetroot_soup"), lines::toString);
        assertTrue(lines.contains("taken: the player has 1 minecraft:beetroot_soup"), lines::toString);
    }

    @Test
    void theCraftingGridGivesNoBoardDishUnlessTheConfigKeepsIt(@TempDir Path config) throws IOException {
        List<List<String>> played = removedAndKept(config, Grid.class);
        // With the default config, the grid's result slot holds an empty stack, shown as 0 air.
        assertTrue(played.getFirst().contains("the grid makes 0 minecraft:air"), played.getFirst()::toString);
        assertTrue(played.getLast().contains("the grid makes 1 minecraft:pumpkin_pie"), played.getLast()::toString);
    }

    @Test
    void aCraftedDishJoinsTheBookAndLeavesItAsThePlayerComesBackWithTheModsUnlessTheConfigKeepsIt(@TempDir Path config) throws IOException {
        List<List<String>> played = removedAndKept(config, Rejoin.class);
        // The first run uses the default config: the pie is added to the book as it is crafted,
        // yet it is missing from the book sent when the player comes back.
        assertTrue(played.getFirst().containsAll(List.of("crafted 1 minecraft:pumpkin_pie, the book holds it: true",
                "back with the mods, sent a book with it: false")), played.getFirst()::toString);
        assertTrue(played.getLast().contains("back with the mods, sent a book with it: true"), played.getLast()::toString);
    }

    /** The scenario's lines played with handson_delight's config as it comes, then with remove_crafting_recipes off. */
    private List<List<String>> removedAndKept(Path config, Class<?> scenario) throws IOException {
        // Kept so the property can be put back in the finally block, whatever either run does.
        String before = System.getProperty("config.dir");
        try {
            // Nothing is written to this directory, so the mod's own defaults apply.
            System.setProperty("config.dir", config.resolve("removed").toString());
            List<String> removed = MixinHost.play(loader(), scenario.getName());
            // The directory must exist before the file can be written into it.
            Files.createDirectories(config.resolve("kept"));
            Files.writeString(config.resolve("kept/handson_delight.properties"), "remove_crafting_recipes=false\n");
            System.setProperty("config.dir", config.resolve("kept").toString());
            // The second play starts only after config.dir points at the directory with the switch
            // off.
            return List.of(removed, MixinHost.play(loader(), scenario.getName()));
        } finally {
            System.setProperty("config.dir", before);
        }
    }

    /** The server's book, then a reload of the server's data. */
    public static class Book implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // Book entries are NBT tags, cast to read their id; sorting makes the expected list
            // independent of the book's order.
            start.say("book " + AssemblyRecipes.book().stream().map(entry -> ((CompoundTag) entry).getString("id")).sorted().toList());
            // The reload is what triggers the packets and payload inspected next.
            start.level().getServer().reloadResources();
            // The last dish payload is the one the reload sent, not the earlier one sent at the
            // join.
            start.say("reloaded: sent " + start.sent() + ", " + start.payloads(BoardDishes.Payload.class).getLast()
                    .book().getList("dishes", Tag.TAG_COMPOUND).size() + " board dishes");
        }
    }

    /** The soup laid on the board: its bowl, the beetroot, an apple it does not take, the carrot; then taken. */
    public static class Layers implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // The placed board is used, so it becomes the active station at AT that the actions
            // below act on.
            start.place(AT, "farmersdelight:cutting_board", new CuttingBoardBlock());
            start.say("used the board: " + start.use(AT));
            for (Item item : List.of(Items.BOWL, Items.BEETROOT, Items.APPLE, Items.CARROT)) {
                // Each item becomes the cursor stack before the "place" action, which takes its
                // layer from there.
                start.player().inventoryMenu.setCarried(new ItemStack(item));
                start.act(AT, new StationAction.Custom("place", new CompoundTag()));
                // The state is read back from the server's StationManager after each action, so
                // every line shows that step's result.
                var state = StationManager.get(start.level().getServer()).active(start.level(), AT).orElseThrow().state();
                start.say(BuiltInRegistries.ITEM.getKey(item) + ": layers " + BoardLogic.layers(state) + ", "
                        + (state.getItems("board")[0].isEmpty() ? "carried " + start.player().inventoryMenu.getCarried()
                        : "on the board " + state.getItems("board")[0]));
            }
            start.act(AT, new StationAction.Custom("take", new CompoundTag()));
            // The taken dish is expected in inventory slot 0.
            start.say("taken: the player has " + start.player().getInventory().getItem(0));
        }
    }

    /** The pie's pattern in the grid of a crafting table's menu, opened by its use: pumpkin, sugar / egg, wheat. */
    public static class Grid implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.place(AT, "minecraft:crafting_table", new CraftingTableBlock());
            // Using the table opens its menu, which becomes the player's containerMenu.
            start.use(AT);
            var table = start.player().containerMenu;
            // Slot 0 is the result; slots 1, 2, 4 and 5 are the top-left two-by-two of the
            // three-by-three grid, where the pie's pattern is laid.
            table.getSlot(1).set(new ItemStack(Items.PUMPKIN));
            table.getSlot(2).set(new ItemStack(Items.SUGAR));
            table.getSlot(4).set(new ItemStack(Items.EGG));
            table.getSlot(5).set(new ItemStack(Items.WHEAT));
            // The result slot shows whatever the grid's contents match at that moment.
            start.say("the grid makes " + table.getSlot(0).getItem());
        }
    }

    /**
     * A player without the mods crafts the pie at a table and takes it, leaves, and joins again
     * with the mods: the recipe book it is then sent.
     */
    public static class Rejoin implements Consumer<Start> {
        private static final ResourceLocation PIE = ResourceLocation.parse("farmersdelight:pumpkin_pie");

        @Override
        public void accept(Start start) {
            start.place(AT, "minecraft:crafting_table", new CraftingTableBlock());
            // A second player, joined without the mods; the rest of the scenario acts on this
            // player.
            ServerPlayer cook = start.joinWithoutTheMods();
            start.use(cook, AT);
            var table = cook.containerMenu;
            table.getSlot(1).set(new ItemStack(Items.PUMPKIN));
            table.getSlot(2).set(new ItemStack(Items.SUGAR));
            table.getSlot(4).set(new ItemStack(Items.EGG));
            table.getSlot(5).set(new ItemStack(Items.WHEAT));
            // Picking up from the result slot with a left click crafts the pie onto the cursor, as
            // a real click would.
            table.clicked(0, 0, ClickType.PICKUP, cook);
            start.say("crafted " + table.getCarried() + ", the book holds it: " + cook.getRecipeBook().contains(PIE));
            start.quit(cook);
            // Joining again with the same profile brings the same player back, now with the mods.
            ServerPlayer back = start.join(cook.getGameProfile());
            // The first recipe packet on the new connection is checked for the pie; orElseThrow
            // fails the scenario if none was sent.
            start.say("back with the mods, sent a book with it: " + back.connection.sent().stream()
                    .filter(ClientboundRecipePacket.class::isInstance).map(packet -> ((ClientboundRecipePacket) packet).recipes())
                    .findFirst().orElseThrow().contains(PIE));
        }
    }
}
