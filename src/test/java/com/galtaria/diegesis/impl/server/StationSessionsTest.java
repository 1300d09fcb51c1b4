/*
 * Plays station-session scenarios in a game started for the "fabric" loader, covering who may open
 * a station, what closes a session, and what each player is sent. Each scenario places
 * test:station at AT and registers its type through station(), shaping the builder with a
 * UnaryOperator. It then drives requests, moves, joins and ticks, and reports with start.say. The
 * helpers open, packets and active read the outcome: the request's report, the diegesis packets
 * sent to a player in order, and whether a session is active at AT.
 */
package com.galtaria.diegesis.impl.server;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.api.station.Seat;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.network.Presence;
import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.joml.Vector3f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Who may open a station and what ends a session, played on Fabric's start. */
@Tag("fabric")
public class StationSessionsTest {
    /** Places a block at {@link #AT} and registers a station of it, as {@code declared} declares it. */
    public static StationType station(Start start, UnaryOperator<StationType.Builder> declared) {
        // Places the block first so that the station type can be bound to that block instance.
        Block block = start.place(AT, "test:station", new Block()).getBlock();
        // The operator receives a builder already tied to the block and must return a builder,
        // which is then registered.
        return declared.apply(Diegesis.station(ResourceLocation.parse("test:station")).blocks(block)).register();
    }

    /**
     * Returns start.request's report of what the open sent back, printed by the scenarios as for
     * example "sent Denied".
     */
    public static String open(Start start) {
        return start.request(start.player(), new Packets.Open(AT));
    }

    /** The diegesis packets sent to that player so far. */
    static List<Packets.ServerPacket> packets(Start start, ServerPlayer to) {
        // Keeps only ToClient payloads and unwraps them in the order they were sent. The callers
        // rely on that order through getLast and lastIndexOf.
        return start.payloads(to, DiegesisNetwork.ToClient.class).stream().map(DiegesisNetwork.ToClient::packet).toList();
    }

    static boolean active(Start start) {
        // True while Diegesis reports an active station session at AT.
        return Diegesis.activeStation(start.level(), AT).isPresent();
    }

    @Test
    void anOpenIsDeniedFromAfarWhileSneakingWithAnItemAndAtATakenStation() {
        List<String> lines = MixinHost.play("fabric", DeniedOpens.class.getName());
        // Each deny case must give Denied, and once the other user has closed, the player must be
        // able to open.
        assertTrue(lines.containsAll(List.of("too far: sent Denied", "sneaking with an apple: sent Denied",
                "taken: sent Denied", "left free: sent Opened")), lines::toString);
    }

    public static class DeniedOpens implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // The station is exclusive, so a second user is refused while the first has it open.
            station(start, StationType.Builder::exclusive);
            // At z 8.5 the player is expected to be too far; the later move to z 2.5 brings them
            // near enough.
            start.move(0.5, 64, 8.5);
            start.say("too far: " + open(start));
            start.move(0.5, 64, 2.5);
            // An item in the main hand while sneaking is the second refused case, and sneaking is
            // switched off again before the next case.
            start.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE));
            start.sneak(true);
            start.say("sneaking with an apple: " + open(start));
            start.sneak(false);
            // The joined player opens first, so the exclusive station is taken when the player
            // asks.
            var other = start.join();
            start.request(other, new Packets.Open(AT));
            start.say("taken: " + open(start));
            // Once the other player has closed, the same station must open for the player.
            start.request(other, new Packets.Close());
            start.say("left free: " + open(start));
        }
    }

    @Test
    void aSessionClosesOnRequestOnWalkingAwayAndWhenItsBlockIsReplaced() {
        List<String> lines = MixinHost.play("fabric", Closes.class.getName());
        // Closing on request sends nothing back. Walking away or replacing the block sends a block
        // update followed by Closed, and each case leaves no active session.
        assertTrue(lines.containsAll(List.of("asked to close: sent nothing, open false", "walked away: sent ClientboundBlockUpdatePacket, Closed, open false",
                "block replaced: sent ClientboundBlockUpdatePacket, Closed, open false")), lines::toString);
    }

    public static class Closes implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // The identity operator registers a plain station with no schema, seat or exclusivity.
            station(start, type -> type);
            open(start);
            start.say("asked to close: " + start.request(start.player(), new Packets.Close()) + ", open " + active(start));
            open(start);
            // The move to z 9.5 is out of reach, and the tick gives the server its chance to
            // notice and close.
            start.move(0.5, 64, 9.5);
            start.tick(1);
            start.say("walked away: sent " + start.sent() + ", open " + active(start));
            start.move(0.5, 64, 2.5);
            open(start);
            // Replacing the station's block with test:other ends the session on the next tick.
            start.place(AT, "test:other", new Block());
            start.tick(1);
            start.say("block replaced: sent " + start.sent() + ", open " + active(start));
        }
    }

    @Test
    void aWatcherIsSyncedAndAJoiningPlayerIsSentTheStationList() {
        List<String> lines = MixinHost.play("fabric", Watcher.class.getName());
        // A joining player is sent a station list holding test:station. A nearby watcher gets one
        // full state sync and then one that is not full.
        assertTrue(lines.containsAll(List.of("joined: sent the stations [test:station]",
                "watching: full true, full false")), lines::toString);
    }

    public static class Watcher implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // One "items" slot gives the click below somewhere to put the apple.
            station(start, type -> type.schema(StationSchema.builder().slots("items", 1).build()));
            var other = start.join();
            // Takes the first Stations packet sent to the joined player and keeps only
            // test-namespace ids, so stations from other namespaces do not change the line.
            start.say("joined: sent the stations " + packets(start, other).stream()
                    .filter(Packets.Stations.class::isInstance).map(list -> ((Packets.Stations) list).types()).toList()
                    .getFirst().stream().filter(id -> id.getNamespace().equals("test")).toList());
            // The player opens the station and puts an apple in; the other player, near it, watches.
            open(start);
            start.tick(1);
            // The apple is set as the carried stack on the inventory menu, and the pickup click
            // then lays it in items slot 0.
            start.player().inventoryMenu.setCarried(new ItemStack(Items.APPLE));
            start.act(AT, new StationAction.Click(new StationAction.Target.Station(SlotRef.of("items", 0)), 0,
                    StationAction.ClickKind.PICKUP));
            // Reports the full flag of each state sync the watching player received, in the order
            // sent.
            start.say("watching: " + String.join(", ", packets(start, other).stream()
                    .filter(Packets.StateSync.class::isInstance).map(sync -> "full " + ((Packets.StateSync) sync).full()).toList()));
        }
    }

    @Test
    void aUserWhoClosesAndStaysNearIsSentAFullSnapshotAgain() {
        List<String> lines = MixinHost.play("fabric", ClosedNearby.class.getName());
        assertTrue(lines.contains("closed nearby: then [full true]"), lines::toString);
    }

    public static class ClosedNearby implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            station(start, type -> type.schema(StationSchema.builder().slots("items", 1).build()));
            // Another player keeps the session going after the player closes it.
            start.request(start.join(), new Packets.Open(AT));
            open(start);
            start.request(start.player(), new Packets.Close());
            // Ten ticks give the server time to resend state to the player, who stays near the
            // still-open station.
            start.tick(10);
            List<String> sent = packets(start, start.player()).stream().map(packet -> packet instanceof Packets.StateSync sync
                    ? "full " + sync.full() : packet.getClass().getSimpleName()).toList();
            // Only packets after the player's last Opened are kept, and a single full sync is
            // expected there.
            start.say("closed nearby: then " + sent.subList(sent.lastIndexOf("Opened") + 1, sent.size()));
        }
    }

    @Test
    void aSeatedUserSitsStandsUpWhereTheySatAndTheirMountGoesWithTheirLogout() {
        List<String> lines = MixinHost.play("fabric", Seated.class.getName());
        assertTrue(lines.containsAll(List.of("opened at the seat stool, riding true",
                "stood up on the seat true, riding false, mount removed true", "the other logged out: mount removed true, in the level false")),
                lines::toString);
    }

    public static class Seated implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // A sitting seat named "stool" makes opening put the player on a mount.
            station(start, type -> type.seat(Seat.sitting("stool", 8, 8, 20)));
            open(start);
            // Opened is the last packet sent to the player, and it names the seat and facing used
            // below.
            var opened = (Packets.Opened) packets(start, start.player()).getLast();
            var mount = start.player().getVehicle();
            start.say("opened at the seat " + opened.seat() + ", riding " + (mount != null));
            // The seat's world position comes from the station's first seat, worked out from AT
            // and the facing sent in Opened.
            var seat = Diegesis.stationType(opened.type()).orElseThrow().seats().getFirst().worldPosition(AT, opened.facing());
            start.request(start.player(), new Packets.Close());
            start.say("stood up on the seat " + start.player().position().equals(seat) + ", riding "
                    + (start.player().getVehicle() != null) + ", mount removed " + mount.isRemoved());
            var other = start.join();
            start.request(other, new Packets.Open(AT));
            var otherMount = other.getVehicle();
            // The other player quits while still seated; their mount must be removed and the
            // player gone from the level.
            start.quit(other);
            start.say("the other logged out: mount removed " + otherMount.isRemoved() + ", in the level " + start.level().entities().contains(other));
        }
    }

    @Test
    void presenceIsRelayedToTheOtherUsersWithTheStackTheSenderReallyCarries() {
        List<String> lines = MixinHost.play("fabric", Relayed.class.getName());
        assertTrue(lines.contains("relayed from the other: 1 minecraft:apple"), lines::toString);
    }

    public static class Relayed implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            station(start, type -> type);
            open(start);
            var other = start.join();
            start.request(other, new Packets.Open(AT));
            // The server puts 5 apples in the other player's slot 0.
            other.getInventory().setItem(0, new ItemStack(Items.APPLE, 5));
            // The other player's client claims its slot 0 holds a stack of diamonds.
            start.request(other, new Packets.PresenceUpdate(AT, Presence.holding("", 0, new ItemStack(Items.DIAMOND, 64),
                    new Vector3f(0.5f, 1, 0.5f), new Vector3f())));
            // Only relays about the other player are reported. The expected 1 minecraft:apple
            // matches neither the 64 diamonds the client claimed nor the 5 apples in the slot.
            packets(start, start.player()).stream().filter(Packets.PresenceRelay.class::isInstance)
                    .map(Packets.PresenceRelay.class::cast).filter(relay -> relay.player().equals(other.getUUID()))
                    .forEach(relay -> start.say("relayed from the other: " + relay.presence().carried()));
        }
    }
}
