/*
 * Plays a crafting table made into a menu station through diegesis's client clicks, on the loader
 * each subclass returns. The station comes from MenuStationTest.station, whose binding maps menu
 * slot 0 to the output "result" and menu slots 1 to 9 to the nine "grid" cells. Each scenario
 * fills the same inventory slots on server and client with give, opens the table by use and waits
 * a tick for the menu to reach the client. It then clicks either through ClientStation.perform
 * with StationAction kinds or through MenuSession.click with vanilla ClickType values, and prints
 * each result for the test to match.
 */
package com.galtaria.diegesis.impl.client.menu;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A caller mod's crafting table station, its menu played through diegesis's clicks on the loader each subclass names. */
abstract class MenuClicksPlay {
    /** "fabric" or "neoforge". */
    abstract String loader();

    @Test
    void theTablesMenuTakesEveryKindOfClickAndShowsWhatTheGridMakes() {
        List<String> lines = MixinHost.play(loader(), Table.class.getName());
        // The steps run in order and each starts from what the one before left, so changing one
        // step shifts the expected lines of those after it.
        assertTrue(lines.containsAll(List.of("shift-clicked the logs in: true, cell 0 holds 16 minecraft:oak_log, the result 4 minecraft:oak_planks",
                "swapped with hotbar key 3: true, cell 0 holds 0 minecraft:air, the hotbar 16 minecraft:oak_log",
                "threw one: true, the hotbar 15 minecraft:oak_log, on the ground 1",
                "spread the planks: true, cells 1 1 1, in hand 0 minecraft:air",
                "laid the sticks: true true true, the result 1 minecraft:wooden_pickaxe",
                "clicked a slot the binding lacks: false",
                "gathered with a double click: true, in hand 10 minecraft:cobblestone",
                "cloned in creative: true, in hand 64 minecraft:cobblestone")), lines::toString);
    }

    @Test
    void aRightClickOnTheOffHandTakesHalfOfIt() {
        List<String> lines = MixinHost.play(loader(), OffHand.class.getName());
        assertTrue(lines.contains("right-clicked the off-hand: true, in hand 2 minecraft:apple, the off-hand 2 minecraft:apple"), lines::toString);
    }

    public static class OffHand implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            MenuStationTest.station(start, ResourceLocation.parse("test:menu_table"));
            var client = Minecraft.getInstance().player;
            // Inventory slot 40 is the off-hand, given 4 apples.
            Table.give(start, 40, Items.APPLE, 4);
            start.use(AT);
            // One tick lets the server's open-screen packet reach the client before any click.
            start.tick(1);
            ClientStation station = ClientStations.get().at(AT);
            // A PICKUP with button 1 is a right-click and takes half the stack: 4 apples become 2
            // in hand and 2 left.
            boolean taken = station.perform(new StationAction.Click(new StationAction.Target.Inventory(40), 1, StationAction.ClickKind.PICKUP));
            start.say("right-clicked the off-hand: " + taken + ", in hand " + client.containerMenu.getCarried() + ", the off-hand " + client.getInventory().getItem(40));
        }
    }

    public static class Table implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            MenuStationTest.station(start, ResourceLocation.parse("test:menu_table"));
            var client = Minecraft.getInstance().player;
            // The player carries planks, sticks and logs; the game keeps the client's inventory as the server's.
            give(start, 9, Items.OAK_PLANKS, 3);
            give(start, 10, Items.STICK, 2);
            give(start, 11, Items.OAK_LOG, 16);
            give(start, 12, Items.COBBLESTONE, 5);
            give(start, 13, Items.COBBLESTONE, 5);
            // The table's own use opens its menu on the server, over the level at the table, and tells the client.
            start.use(AT);
            start.tick(1);
            ClientStation station = ClientStations.get().at(AT);
            // The client's open menu, where slot 0 is the result and slot n + 1 is grid cell n.
            var menu = client.containerMenu;
            // Shift-clicking the 16 logs from slot 11 puts them in grid cell 0 (menu slot 1), and
            // one log shows 4 planks as the result.
            boolean moved = station.perform(click(inv(11), 0, StationAction.ClickKind.QUICK_MOVE));
            start.say("shift-clicked the logs in: " + moved + ", cell 0 holds " + menu.getSlot(1).getItem() + ", the result " + menu.getSlot(0).getItem());
            // SWAP with button 3 exchanges grid cell 0 with the empty hotbar slot 3, so the logs
            // move to the hotbar and the cell empties.
            boolean swapped = MenuSession.get().click(station, grid(0), 3, ClickType.SWAP);
            start.say("swapped with hotbar key 3: " + swapped + ", cell 0 holds " + menu.getSlot(1).getItem() + ", the hotbar " + client.getInventory().getItem(3));
            // THROW with button 0 drops a single log from hotbar slot 3: 16 become 15, and one
            // item entity lands within 4 blocks of AT.
            boolean thrown = MenuSession.get().click(station, inv(3), 0, ClickType.THROW);
            start.say("threw one: " + thrown + ", the hotbar " + client.getInventory().getItem(3) + ", on the ground "
                    + start.level().getEntitiesOfClass(ItemEntity.class, new AABB(AT).inflate(4)).size());
            station.perform(click(inv(9), 0, StationAction.ClickKind.PICKUP));
            // Spreading the 3 planks picked up from slot 9 over three cells with button 0 gives 1
            // to each and empties the hand.
            boolean spread = station.perform(new StationAction.Spread(List.of(grid(0), grid(1), grid(2)), 0));
            start.say("spread the planks: " + spread + ", cells " + menu.getSlot(1).getItem().getCount() + " " + menu.getSlot(2).getItem().getCount()
                    + " " + menu.getSlot(3).getItem().getCount() + ", in hand " + menu.getCarried());
            // The 2 sticks are picked up; each right-click on cells 4 and 7 lays one, so planks
            // across the top row and sticks down the middle make a wooden pickaxe.
            boolean taken = station.perform(click(inv(10), 0, StationAction.ClickKind.PICKUP));
            boolean first = station.perform(click(grid(4), 1, StationAction.ClickKind.PICKUP));
            boolean second = station.perform(click(grid(7), 1, StationAction.ClickKind.PICKUP));
            start.say("laid the sticks: " + taken + " " + first + " " + second + ", the result " + menu.getSlot(0).getItem());
            // The binding maps only "grid" and "result", so "fuel" has no menu slot and perform
            // returns false.
            start.say("clicked a slot the binding lacks: " + station.perform(click(new StationAction.Target.Station(SlotRef.of("fuel", 0)), 0,
                    StationAction.ClickKind.PICKUP)));
            station.perform(click(inv(12), 0, StationAction.ClickKind.PICKUP));
            // After the 5 cobblestone of slot 12 are picked up, the double click gathers the
            // matching 5 in slot 13 into the hand, making 10.
            start.say("gathered with a double click: " + station.perform(click(inv(12), 0, StationAction.ClickKind.PICKUP_ALL))
                    + ", in hand " + menu.getCarried());
            // Lays the 10 back in slot 12 and empties the cursor before the clone.
            station.perform(click(inv(12), 0, StationAction.ClickKind.PICKUP));
            // Creative building is switched on for both the server and the client player, so they
            // agree on the clone.
            start.player().getAbilities().instabuild = true;
            client.getAbilities().instabuild = true;
            // CLONE with button 2 on slot 12 puts a full stack of 64 cobblestone on the cursor,
            // not the 10 in the slot.
            start.say("cloned in creative: " + MenuSession.get().click(station, inv(12), 2, ClickType.CLONE) + ", in hand " + menu.getCarried());
        }

        static void give(Start start, int slot, Item item, int count) {
            // A new ItemStack for each side, so the client starts in step with the server without
            // waiting for a sync and neither side holds the other's stack.
            start.player().getInventory().setItem(slot, new ItemStack(item, count));
            Minecraft.getInstance().player.getInventory().setItem(slot, new ItemStack(item, count));
        }

        private static StationAction click(StationAction.Target target, int button, StationAction.ClickKind kind) {
            return new StationAction.Click(target, button, kind);
        }

        private static StationAction.Target grid(int cell) {
            // Grid cell n, which the binding maps to menu slot n + 1.
            return new StationAction.Target.Station(SlotRef.of("grid", cell));
        }

        private static StationAction.Target inv(int slot) {
            // An index into the player's own inventory, as the slot numbers given with give.
            return new StationAction.Target.Inventory(slot);
        }
    }
}
