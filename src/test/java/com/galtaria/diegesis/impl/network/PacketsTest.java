/*
 * Encodes server packets to bytes with DiegesisNetwork.toBytes inside the ToClient envelope,
 * decodes them from wrapped bytes, and checks what comes back. It also checks that a Spread
 * action's target list is cut on reading and that unreadable bytes give an envelope with no
 * packet. Writing and reading both use an empty registry access.
 */
package com.galtaria.diegesis.impl.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galtaria.diegesis.impl.action.StationAction;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class PacketsTest {
    private static final RegistryAccess REGISTRIES = RegistryAccess.EMPTY;

    /**
     * Wraps the packet in a ToClient so that the envelope's own stream codec does both the
     * encoding and the decoding, then unwraps the decoded packet.
     */
    private static Packets.ServerPacket roundTrip(Packets.ServerPacket packet) {
        byte[] bytes = DiegesisNetwork.toBytes(REGISTRIES, buf -> DiegesisNetwork.ToClient.STREAM_CODEC.encode(buf, new DiegesisNetwork.ToClient(packet)));
        return DiegesisNetwork.ToClient.STREAM_CODEC.decode(DiegesisNetwork.wrap(bytes, REGISTRIES)).packet();
    }

    @Test
    void serverPacketsComeBackAsSent() {
        BlockPos pos = new BlockPos(-3, 70, 12);
        CompoundTag data = new CompoundTag();
        data.putInt("n", 4);
        data.putString("liquid", "minecraft:water");
        assertEquals(new Packets.Effect(pos, ResourceLocation.fromNamespaceAndPath("diegesis", "pour"), "spout", data),
                roundTrip(new Packets.Effect(pos, ResourceLocation.fromNamespaceAndPath("diegesis", "pour"), "spout", data)));
        // Opened holds a byte array, and a record's equals compares arrays by identity, so its
        // fields are checked one by one instead of comparing whole packets.
        var opened = (Packets.Opened) roundTrip(new Packets.Opened(pos, ResourceLocation.fromNamespaceAndPath("m", "pot"),
                Direction.WEST, new byte[] {1, 2, 3}, "stool"));
        assertEquals(List.of(pos, Direction.WEST, "stool"), List.of(opened.pos(), opened.facing(), opened.seat()));
        assertArrayEquals(new byte[] {1, 2, 3}, opened.state());
        assertEquals(new Packets.Stations(List.of(ResourceLocation.fromNamespaceAndPath("m", "a"))),
                roundTrip(new Packets.Stations(List.of(ResourceLocation.fromNamespaceAndPath("m", "a")))));
    }

    /** A spread wider than the reader keeps comes back cut to its first 64 targets, with its button. */
    @Test
    void aWideSpreadComesBackCutWithItsButton() {
        // Seventy inventory targets, slots 0 to 69, six more than the reader keeps.
        List<StationAction.Target> targets = IntStream.range(0, 70)
                .<StationAction.Target>mapToObj(StationAction.Target.Inventory::new).toList();
        byte[] bytes = DiegesisNetwork.toBytes(REGISTRIES, new StationAction.Spread(targets, 0)::write);
        // Expects the first 64 targets, slots 0 to 63, and the same button 0.
        assertEquals(new StationAction.Spread(targets.subList(0, 64), 0),
                StationAction.read(DiegesisNetwork.wrap(bytes, REGISTRIES)));
    }

    @Test
    void aMalformedPayloadGivesAnEmptyEnvelope() {
        // Bytes the codec cannot read decode to an envelope whose packet is null, not to an
        // exception.
        var decoded = DiegesisNetwork.ToClient.STREAM_CODEC.decode(DiegesisNetwork.wrap(new byte[] {99, 1}, REGISTRIES));
        assertNull(decoded.packet());
    }
}
