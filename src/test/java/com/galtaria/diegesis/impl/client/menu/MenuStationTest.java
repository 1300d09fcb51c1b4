package com.galtaria.diegesis.impl.client.menu;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.client.DiegesisClient;
import com.galtaria.diegesis.api.client.MenuRefusal;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.station.MenuBinding;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CraftingTableBlock;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** A vanilla crafting table (and a furnace) taken over as a menu station by the player's client, played on Fabric's start. */
@Tag("fabric")
public class MenuStationTest {
    @Test
    void theTablesMenuIsTakenOverClickedAndClosedByTheServerWhenTheTableIsBroken() {
        List<String> lines = MixinHost.play("fabric", Table.class.getName());
        assertTrue(lines.containsAll(List.of("used: PASS, server CONSUME, sent ClientboundOpenScreenPacket", "behaviour: menu opened",
                "clicked: grid cell 0 holds 4 minecraft:oak_planks", "behaviour: menu refused, CLOSED_BY_SERVER",
                "broken: the inventory is the player's menu again on the server true, on the client true, focus exiting true")), lines::toString);
    }

    @Test
    void theServerClosesTheTableForAPlayerWhoWalkedOffAndTheClientShowsTheServersInventory() {
        List<String> lines = MixinHost.play("fabric", WalkedOff.class.getName());
        assertTrue(lines.containsAll(List.of("behaviour: menu refused, CLOSED_BY_SERVER",
                "closed: inventory menus true true, slot 3 holds 64 minecraft:oak_planks, on the client 64 minecraft:oak_planks, the client's inventory is the server's true")), lines::toString);
    }

    @Test
    void theServerClosesTheFurnaceStationWhenTheFurnaceIsBrokenAndTheClientShowsTheServersInventory() {
        List<String> lines = MixinHost.play("fabric", FurnaceBroken.class.getName());
        assertTrue(lines.containsAll(List.of("behaviour: menu refused, CLOSED_BY_SERVER",
                "closed: inventory menus true true, slot 3 holds 64 minecraft:oak_planks, on the client 64 minecraft:oak_planks, the client's inventory is the server's true")), lines::toString);
    }

    /** A menu station whose use opens no menu: its arm times out through the client's ticks, and the focus leaves. */
    @Test
    void anArmWithNoMenuTimesOutThroughClientTicks() {
        List<String> lines = MixinHost.play("fabric", NoMenu.class.getName());
        assertTrue(lines.containsAll(List.of("30 ticks on: focus exiting false", "behaviour: menu refused, TIMEOUT",
                "31 ticks on: focus exiting true")), lines::toString);
    }

    /** Two arms left in turn, a furnace's and then a table's: the table's late menu is closed, not taken by the table armed after. */
    @Test
    void aLateMenuOfTheSecondLeftArmIsClosed() {
        List<String> lines = MixinHost.play("fabric", LateMenu.class.getName());
        assertTrue(lines.contains("late table menu: handled true, open at the armed table false"), lines::toString);
    }

    public static class LateMenu implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            StationType furnace = Diegesis.station(ResourceLocation.parse("test:late_furnace")).blocks(new Block())
                    .menu(MenuBinding.of(MenuType.FURNACE).build()).register();
            StationType table = Diegesis.station(ResourceLocation.parse("test:late_table")).blocks(new Block())
                    .menu(MenuBinding.of(MenuType.CRAFTING).build()).register();
            ClientStation left = ClientStations.get().getOrCreate(furnace, AT, Direction.NORTH);
            ClientStation leftTable = ClientStations.get().getOrCreate(table, AT.north(), Direction.NORTH);
            ClientStation armed = ClientStations.get().getOrCreate(table, AT.south(), Direction.NORTH);
            MenuSession session = MenuSession.get();
            session.arm(left);
            session.leave(left);
            session.arm(leftTable);
            session.leave(leftTable);
            session.arm(armed);
            // The menu of the table left second arrives late, while the furnace's arm is still queued first.
            boolean handled = session.onOpenScreen(MenuType.CRAFTING, 7);
            start.say("late table menu: handled " + handled + ", open at the armed table " + session.isOpenAt(armed));
        }
    }

    public static class NoMenu implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            ResourceLocation id = ResourceLocation.parse("test:shelf");
            Block shelf = start.place(AT, id.toString(), new Block()).getBlock();
            Diegesis.station(id).blocks(shelf).menu(MenuBinding.of(MenuType.CRAFTING).build()).register();
            DiegesisClient.registerBehavior(id, view -> new StationBehavior() {
                @Override
                public void onMenuRefused(StationView view, MenuRefusal why) {
                    start.say("behaviour: menu refused, " + why);
                }
            });
            start.use(AT);
            start.tick(MenuBinding.DEFAULT_OPEN_TIMEOUT);
            start.say("30 ticks on: focus exiting " + FocusController.get().isExiting());
            start.tick(1);
            start.say("31 ticks on: focus exiting " + FocusController.get().isExiting());
        }
    }

    /** A crafting table at the start's spot, made a menu station bound to the table's menu: its grid and result. */
    static void station(Start start, ResourceLocation id) {
        Block table = start.place(AT, "minecraft:crafting_table", new CraftingTableBlock()).getBlock();
        Diegesis.station(id).blocks(table).schema(StationSchema.builder().slots("grid", 9).output("result").build())
                .menu(MenuBinding.of(MenuType.CRAFTING).slots("grid", 1, 9).output("result", 0).build()).register();
    }

    /** The station's client behaviour says when its menu opens and why it was refused or closed. */
    static void told(Start start, ResourceLocation id) {
        DiegesisClient.registerBehavior(id, view -> new StationBehavior() {
            @Override
            public void onMenuOpened(StationView view) {
                start.say("behaviour: menu opened");
            }

            @Override
            public void onMenuRefused(StationView view, MenuRefusal why) {
                start.say("behaviour: menu refused, " + why);
            }
        });
    }

    /**
     * Logs, sticks, cobblestone and then 64 planks given on the server (the planks in slot 3); at the open
     * station the planks are picked up onto the cursor, and {@code close} makes the server close the menu.
     */
    static void closedByServer(Start start, ResourceLocation id, Runnable close) {
        told(start, id);
        for (Item item : List.of(Items.OAK_LOG, Items.STICK, Items.COBBLESTONE, Items.OAK_PLANKS)) start.player().getInventory().add(new ItemStack(item, 64));
        start.tick(1);
        start.use(AT);
        start.tick(1);
        ClientStations.get().at(AT).perform(new StationAction.Click(new StationAction.Target.Inventory(3), 0, StationAction.ClickKind.PICKUP));
        close.run();
        start.live(3);
        var server = start.player();
        var client = Minecraft.getInstance().player;
        start.say("closed: inventory menus " + (server.containerMenu == server.inventoryMenu) + " " + (client.containerMenu == client.inventoryMenu)
                + ", slot 3 holds " + server.getInventory().getItem(3) + ", on the client " + client.getInventory().getItem(3) + ", the client's inventory is the server's "
                + IntStream.range(0, server.getInventory().getContainerSize()).allMatch(i -> ItemStack.matches(server.getInventory().getItem(i), client.getInventory().getItem(i))));
    }

    /** The player walks 9 blocks off the open table station. */
    public static class WalkedOff implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            ResourceLocation id = ResourceLocation.parse("test:walked_off");
            station(start, id);
            closedByServer(start, id, () -> start.move(AT.getX() + 0.5, AT.getY(), AT.getZ() + 9.5));
        }
    }

    /** The furnace is broken under its open menu station. */
    public static class FurnaceBroken implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            ResourceLocation id = ResourceLocation.parse("test:broken_furnace");
            MenuUseTest.furnace(start, id);
            closedByServer(start, id, () -> start.place(AT, "minecraft:air", Blocks.AIR));
        }
    }

    public static class Table implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            ResourceLocation id = ResourceLocation.parse("test:table");
            station(start, id);
            told(start, id);
            // The right-click leaves the table's own use to the game, whose table opens its menu.
            start.say("used: " + start.use(AT));
            start.tick(1);
            var client = Minecraft.getInstance().player;
            MenuClicksPlay.Table.give(start, 9, Items.OAK_PLANKS, 4);
            // The player picks the planks up and lays them in the grid's first cell.
            var station = ClientStations.get().at(AT);
            station.perform(new StationAction.Click(new StationAction.Target.Inventory(9), 0, StationAction.ClickKind.PICKUP));
            station.perform(new StationAction.Click(new StationAction.Target.Station(SlotRef.of("grid", 0)), 0,
                    StationAction.ClickKind.PICKUP));
            start.say("clicked: grid cell 0 holds " + client.containerMenu.getSlot(1).getItem());
            // The table is broken under the open station.
            start.place(AT, "minecraft:air", Blocks.AIR);
            start.live(1);
            start.say("broken: the inventory is the player's menu again on the server " + (start.player().containerMenu == start.player().inventoryMenu)
                    + ", on the client " + (client.containerMenu == client.inventoryMenu) + ", focus exiting " + FocusController.get().isExiting());
        }
    }
}
