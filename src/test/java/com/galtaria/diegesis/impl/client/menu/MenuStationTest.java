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
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CraftingTableBlock;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** A vanilla crafting table taken over as a menu station by the player's client, played on Fabric's start. */
@Tag("fabric")
public class MenuStationTest {
    @Test
    void theTablesMenuIsTakenOverClickedAndClosedByTheServerWhenTheTableIsBroken() {
        List<String> lines = MixinHost.play("fabric", Table.class.getName());
        assertTrue(lines.containsAll(List.of("used: PASS, server CONSUME, sent ClientboundOpenScreenPacket", "behaviour: menu opened",
                "clicked: grid cell 0 holds 4 minecraft:oak_planks", "behaviour: menu refused, CLOSED_BY_SERVER",
                "broken: the inventory is the player's menu again on the server true, on the client true, focus exiting true")), lines::toString);
    }

    /** A menu station whose use opens no menu: its arm times out through the client's ticks, and the focus leaves. */
    @Test
    void anArmWithNoMenuTimesOutThroughClientTicks() {
        List<String> lines = MixinHost.play("fabric", NoMenu.class.getName());
        assertTrue(lines.containsAll(List.of("30 ticks on: focus exiting false", "behaviour: menu refused, TIMEOUT",
                "31 ticks on: focus exiting true")), lines::toString);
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

    public static class Table implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            ResourceLocation id = ResourceLocation.parse("test:table");
            station(start, id);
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
