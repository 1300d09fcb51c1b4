/*
 * Runs block-use menu station scenarios in a game started for the "fabric" loader. Each test hands
 * the name of a nested Consumer<Start> to MixinHost.play, which runs it and returns the lines it
 * reported with start.say; the test then looks for the expected lines. Each scenario registers a
 * station at AT, opens it with start.use, and either drives clicks through the client-side
 * ClientStation or reads the menu. It then compares what the server's player holds with what
 * Minecraft's client player holds.
 */
package com.galtaria.diegesis.impl.client.menu;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.station.MenuBinding;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Menu stations whose menus the block's own use opens on the server, played on Fabric's start. */
@Tag("fabric")
public class MenuUseTest {
    @Test
    void escClosesTheTablesMenuOnTheServerAndGivesTheGridBack() {
        // containsAll ignores order and any other lines; lines::toString only builds the failure
        // message when the assertion fails.
        List<String> lines = MixinHost.play("fabric", Table.class.getName());
        // Two logs go into the grid and one is consumed for the 4 planks, which leaves 1 log in
        // the grid. After Esc the server must be back on the inventory menu, the grid's log must
        // be back with the player, and the client must count the same.
        assertTrue(lines.containsAll(List.of("crafted: 4 minecraft:oak_planks, the grid holds 1 minecraft:oak_log",
                "escaped: the server's menu is the inventory's true, the player has 1 oak log and 4 planks, its client 1 and 4")), lines::toString);
    }

    @Test
    void afterEscWithBreadInHandAndInTheGridTheClientShowsTheServersInventory() {
        List<String> lines = MixinHost.play("fabric", Bread.class.getName());
        // Five bread stay in hand and one sits in the grid, so both must come back for the server
        // and client to count 6 each.
        assertTrue(lines.contains("escaped: the player has 6 bread, its client 6"), lines::toString);
    }

    @Test
    void theFurnacesUseOpensItsBlockEntitysMenu() {
        List<String> lines = MixinHost.play("fabric", Furnace.class.getName());
        // Fuel set directly on the block entity appears in slot 1 of the server's menu only when
        // the open menu reads that block entity's own container.
        assertTrue(lines.contains("opened: true, the server's menu shows the fuel 3 minecraft:coal"), lines::toString);
    }

    /** Two logs laid in the table's grid, one crafted into planks, then Esc. */
    public static class Table implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // Registers the station with this id at AT through MenuStationTest's helper.
            MenuStationTest.station(start, ResourceLocation.parse("test:esc_table"));
            // Slot 9 is where the first click below picks the logs up from.
            MenuClicksPlay.Table.give(start, 9, Items.OAK_LOG, 2);
            start.use(AT);
            // After use opens the menu on the server, this is the client's station at the same
            // spot, through which the clicks are sent.
            ClientStation station = ClientStations.get().at(AT);
            // Each click is button 0, a left-click pickup. In order they take the logs from slot
            // 9, drop them on grid slot 0, take the crafted result, and drop it into slot 10.
            station.perform(new StationAction.Click(new StationAction.Target.Inventory(9), 0, StationAction.ClickKind.PICKUP));
            station.perform(new StationAction.Click(new StationAction.Target.Station(SlotRef.of("grid", 0)), 0, StationAction.ClickKind.PICKUP));
            station.perform(new StationAction.Click(new StationAction.Target.Output("result"), 0, StationAction.ClickKind.PICKUP));
            station.perform(new StationAction.Click(new StationAction.Target.Inventory(10), 0, StationAction.ClickKind.PICKUP));
            var player = start.player();
            // Slot 1 of the server's open menu is the slot read as the grid's first.
            start.say("crafted: " + player.getInventory().getItem(10) + ", the grid holds " + player.containerMenu.getSlot(1).getItem());
            start.escape();
            // One tick lets the close be handled before the two inventories are counted.
            start.tick(1);
            var client = Minecraft.getInstance().player.getInventory();
            // The comparison is true only once the server has dropped the station's menu for the
            // player's inventory menu.
            start.say("escaped: the server's menu is the inventory's " + (player.containerMenu == player.inventoryMenu) + ", the player has "
                    + player.getInventory().countItem(Items.OAK_LOG) + " oak log and " + player.getInventory().countItem(Items.OAK_PLANKS) + " planks, its client "
                    + client.countItem(Items.OAK_LOG) + " and " + client.countItem(Items.OAK_PLANKS));
        }
    }

    /** Six bread given on the server, picked up at the table, one laid in the grid, then Esc with the rest in hand. */
    public static class Bread implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            MenuStationTest.station(start, ResourceLocation.parse("test:bread_table"));
            // The bread is added on the server side only, and the tick before use lets it reach
            // the client.
            start.player().getInventory().add(new ItemStack(Items.BREAD, 6));
            start.tick(1);
            start.use(AT);
            ClientStation station = ClientStations.get().at(AT);
            station.perform(new StationAction.Click(new StationAction.Target.Inventory(0), 0, StationAction.ClickKind.PICKUP));
            // Button 1 lays a single bread in the grid and keeps the other five on the cursor.
            station.perform(new StationAction.Click(new StationAction.Target.Station(SlotRef.of("grid", 0)), 1, StationAction.ClickKind.PICKUP));
            start.escape();
            start.live(12);
            start.say("escaped: the player has " + start.player().getInventory().countItem(Items.BREAD) + " bread, its client "
                    + Minecraft.getInstance().player.getInventory().countItem(Items.BREAD));
        }
    }

    /** A furnace at the start's spot, made a menu station bound to the furnace's menu: its input, fuel and result. */
    static void furnace(Start start, ResourceLocation id) {
        // The placed furnace's block is what the station registers as its block.
        Block furnace = start.place(AT, "minecraft:furnace", new FurnaceBlock()).getBlock();
        // The schema names one input slot, one fuel slot and a result. The binding puts them at
        // the furnace menu's slots 0, 1 and 2, which is the order the server menu is read in
        // below.
        Diegesis.station(id).blocks(furnace).schema(StationSchema.builder().slots("input", 1).slots("fuel", 1).output("result").build())
                .menu(MenuBinding.of(MenuType.FURNACE).slots("input", 0, 1).slots("fuel", 1, 1).output("result", 2).build()).register();
    }

    /** A furnace station holding coal as its fuel, used. */
    public static class Furnace implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            furnace(start, ResourceLocation.parse("test:furnace"));
            ((FurnaceBlockEntity) start.level().getBlockEntity(AT)).setItem(1, new ItemStack(Items.COAL, 3));
            // Opens the furnace through the block's own use rather than a station request.
            start.use(AT);
            // Checks both that the client's menu session is open at the station and what the
            // server's menu shows.
            start.say("opened: " + MenuSession.get().isOpenAt(ClientStations.get().at(AT))
                    + ", the server's menu shows the fuel " + start.player().containerMenu.getSlot(1).getItem());
        }
    }
}
