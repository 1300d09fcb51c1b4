/*
 * Checks that each kind of station action other than a plain click reaches a running station,
 * played in a game started through MixinHost on the Fabric loader. Each scenario is a
 * Consumer<Start> run inside that game: it builds a station at Start.AT, sends actions with
 * start.act and prints what it sees with start.say. The JUnit test then looks for those printed
 * lines. The kitchen station's logic also prints each control change, button press and custom
 * action it is handed, so the logic's calls and the resulting state appear in the same list.
 */
package com.galtaria.diegesis.impl.action;

import static com.galtaria.diegesis.impl.server.StationSessionsTest.open;
import static com.galtaria.diegesis.impl.server.StationSessionsTest.station;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.ControlSpec;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotRules;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The station actions a client sends besides a plain click, played on Fabric's start. */
@Tag("fabric")
public class StationActionsTest {
    /**
     * Slot 0 of the two-slot "placed" group, aimed at by both the Place and the Pose step, so the
     * pose sent by Pose replaces the one Place set.
     */
    static final SlotRef PLACED = SlotRef.of("placed", 0);

    /** A station with slots, a hand-placed group, a dial, a bell and two tanks, whose logic says what reaches it. */
    static void kitchen(Start start) {
        // The jug starts with 500 water of its 1000 and the bowl empty, so a pour of 200 leaves
        // 500 - 200 = 300 and 0 + 200 = 200; the heat dial runs 0 to 10 from 0, so 4.5 lies inside
        // its range.
        station(start, type -> type.schema(StationSchema.builder()
                .slots("items", 3).slots("placed", 2, SlotRules.DEFAULT.placed())
                .control("heat", ControlSpec.range(0, 10, 0)).control("bell", ControlSpec.button())
                .tank("jug", TankSpec.of(1000).filledWith(ResourceLocation.withDefaultNamespace("water"), 500))
                .tank("bowl", TankSpec.of(1000)).build())
                .logic(station -> new StationLogic() {
                    @Override
                    public void onControlChanged(StationContext station, Player player, String control, float value) {
                        // Printing here shows the test that the server routed the action to the
                        // logic, not just that the state changed.
                        start.say("logic: " + control + " set to " + value);
                    }

                    @Override
                    public void onButton(StationContext station, Player player, String control) {
                        start.say("logic: " + control + " pressed");
                    }

                    @Override
                    public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
                        start.say("logic: " + action + " " + data.getInt("times") + " times");
                    }
                }));
        // Opens the station for the player, so that the state helper below finds an active station
        // at AT.
        open(start);
    }

    static StationState state(Start start) {
        // orElseThrow makes a step that reads the state fail at once if no station is active at
        // AT.
        return Diegesis.activeStation(start.level(), AT).orElseThrow().state();
    }

    static ItemPose pose(float x) {
        // Only x varies and only x is read back: pose(2) then pose(5) print "at x 2.0" then "at x
        // 5.0".
        return new ItemPose(x, 0, 4, 1, new Quaternionf(), 1, -1);
    }

    @Test
    void quickMoveSpreadControlPressPourPlacePoseAndCustomActionsReachTheStation() {
        List<String> lines = MixinHost.play("fabric", Actions.class.getName());
        // containsAll ignores order and any other lines; on failure the supplier prints every line
        // that was said.
        assertTrue(lines.containsAll(List.of(
                "quick move: items [10 minecraft:apple, 0 minecraft:air, 0 minecraft:air], inventory 0 minecraft:air",
                "spread: items [10 minecraft:apple, 3 minecraft:carrot, 3 minecraft:carrot], carried 1 minecraft:carrot",
                "logic: heat set to 4.5", "control: heat 4.5", "logic: bell pressed",
                "pour: jug 300, bowl 200", "place: 1 minecraft:bread at x 2.0, carried 0 minecraft:air",
                "pose: at x 5.0", "logic: ring 2 times")), lines::toString);
    }

    public static class Actions implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            kitchen(start);
            var inventory = start.player().getInventory();
            var menu = start.player().inventoryMenu;
            inventory.setItem(0, new ItemStack(Items.APPLE, 10));
            // The 10 apples in inventory slot 0 are quick-moved into the first free station slot,
            // items[0], leaving the inventory slot air.
            start.act(AT, new StationAction.Click(new StationAction.Target.Inventory(0), 0, StationAction.ClickKind.QUICK_MOVE));
            start.say("quick move: items " + Arrays.toString(state(start).getItems("items")) + ", inventory " + inventory.getItem(0));
            menu.setCarried(new ItemStack(Items.CARROT, 7));
            // Spreading 7 carrots with button 0 over two empty slots gives 3 to each, leaving 7 -
            // 2 * 3 = 1 on the cursor.
            start.act(AT, new StationAction.Spread(List.of(new StationAction.Target.Station(SlotRef.of("items", 1)),
                    new StationAction.Target.Station(SlotRef.of("items", 2))), 0));
            start.say("spread: items " + Arrays.toString(state(start).getItems("items")) + ", carried " + menu.getCarried());
            start.act(AT, new StationAction.SetControl("heat", 4.5f));
            start.say("control: heat " + state(start).getControl("heat"));
            start.act(AT, new StationAction.Press("bell"));
            // A second of the server's time fills the player's pour allowance.
            start.tick(20);
            start.act(AT, new StationAction.Pour("jug", "bowl", 200));
            start.say("pour: jug " + state(start).getTank("jug").amount() + ", bowl " + state(start).getTank("bowl").amount());
            menu.setCarried(new ItemStack(Items.BREAD));
            // Place takes the single bread off the cursor into the placed slot at x 2, so the
            // cursor ends empty.
            start.act(AT, new StationAction.Place(PLACED, pose(2)));
            start.say("place: " + state(start).getItem(PLACED) + " at x " + state(start).getPose(PLACED).x() + ", carried " + menu.getCarried());
            start.act(AT, new StationAction.Pose(PLACED, pose(5)));
            start.say("pose: at x " + state(start).getPose(PLACED).x());
            CompoundTag data = new CompoundTag();
            data.putInt("times", 2);
            // The logic reads "times" from this tag with getInt and prints "ring 2 times".
            start.act(AT, new StationAction.Custom("ring", data));
        }
    }

    @Test
    void aRefusedActionResendsTheStationsState() {
        List<String> lines = MixinHost.play("fabric", Refused.class.getName());
        // act returns what the server sent back: nothing for an accepted press that changed
        // nothing, and a StateSync plus a container content packet for a refused one.
        assertTrue(lines.containsAll(List.of("accepted, nothing changed: sent nothing", "refused: sent StateSync, ClientboundContainerSetContentPacket")), lines::toString);
    }

    public static class Refused implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            kitchen(start);
            // The bell is a button, so this press is accepted; the logic prints it, but no state
            // changes.
            start.say("accepted, nothing changed: " + start.act(AT, new StationAction.Press("bell")));
            // The dial is no button: the press is refused, and the client's guess is put right.
            start.say("refused: " + start.act(AT, new StationAction.Press("heat")));
        }
    }

    @Test
    void anItemTheServerRefusesIsBackInTheClientsInventory() {
        List<String> lines = MixinHost.play("fabric", RefusedItem.class.getName());
        assertTrue(lines.containsAll(List.of("predicted: the client's slot 0 holds 0 minecraft:air",
                "refused: the client's slot 0 holds 3 minecraft:stick")), lines::toString);
    }

    /** A station whose logic takes no stick: the client guesses the shift-clicked sticks go in, the server refuses them. */
    public static class RefusedItem implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // One slot, with a logic whose mayPlace turns down sticks and nothing else.
            station(start, type -> type.schema(StationSchema.builder().slots("items", 1).build())
                    .logic(station -> new StationLogic() {
                        @Override
                        public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
                            return !stack.is(Items.STICK);
                        }
                    }));
            open(start);
            var client = Minecraft.getInstance().player.getInventory();
            // The server's and the client's inventories both get 3 sticks, so the client's guess
            // starts from the same stack as the server.
            start.player().getInventory().setItem(0, new ItemStack(Items.STICK, 3));
            client.setItem(0, new ItemStack(Items.STICK, 3));
            // perform applies the quick move on the client at once, before the server answers, so
            // the next line sees the slot already emptied.
            ClientStations.get().at(AT).perform(new StationAction.Click(new StationAction.Target.Inventory(0), 0, StationAction.ClickKind.QUICK_MOVE));
            start.say("predicted: the client's slot 0 holds " + client.getItem(0));
            // One tick lets the server refuse the sticks and resync, which puts the 3 sticks back
            // in the client's slot 0.
            start.tick(1);
            start.say("refused: the client's slot 0 holds " + client.getItem(0));
        }
    }
}
