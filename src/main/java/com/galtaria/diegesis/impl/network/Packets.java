/*
 * Defines the wire messages exchanged by the Diegesis client and server as records, each writing a
 * one-byte id followed by a body in a fixed field order. readClient and readServer read the id and
 * rebuild the matching record, consuming fields in the same order that record's writeBody produces
 * them. The two sealed interfaces keep client ids (0-3) apart from server ids (10-16). Adding a
 * message takes a new record, a new id, a permits entry and a matching case in the reader for that
 * direction.
 */
package com.galtaria.diegesis.impl.network;

import com.galtaria.diegesis.impl.action.StationAction;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Every message the two sides of Diegesis can send each other, and the byte
 * layout each one uses.
 */
public final class Packets {

    private Packets() {
    }

    /** What every wire-message looks like: an id byte, then a body whose shape the id determines. */
    public sealed interface Packet permits ClientPacket, ServerPacket {
        /**
         * Must be unique within its direction and fit in a byte, since write stores it with
         * writeByte and the readers switch on readByte.
         */
        int id();

        /**
         * Writes only the fields after the id, in the same order that the matching reader case
         * consumes them.
         */
        void writeBody(RegistryFriendlyByteBuf buf);

        default void write(RegistryFriendlyByteBuf buf) {
            // The id goes first so the reader can choose the record before reading any body field.
            buf.writeByte(id());
            writeBody(buf);
        }
    }

    /** Messages a client can originate. */
    public sealed interface ClientPacket extends Packet permits Open, Close, Action, PresenceUpdate {
    }

    /** Messages a server can originate. */
    public sealed interface ServerPacket extends Packet permits Opened, Denied, Closed, StateSync, PresenceRelay,
            Effect, Stations {
    }

    /** Reads one client message, or throws if the bytes do not describe one. */
    public static ClientPacket readClient(RegistryFriendlyByteBuf buf) {
        // readByte is signed, so ids must stay below 128 to read back as written.
        int id = buf.readByte();
        return switch (id) {
            // Constructor arguments are evaluated left to right, so in every case the reads happen
            // in the order the fields were written.
            case 0 -> new Open(buf.readBlockPos());
            // Close has no body; the id byte alone is the whole message.
            case 1 -> new Close();
            case 2 -> new Action(buf.readBlockPos(), StationAction.read(buf));
            case 3 -> new PresenceUpdate(buf.readBlockPos(), Presence.read(buf));
            // This exception is caught by the payload codec in DiegesisNetwork, which then skips
            // the remaining bytes.
            default -> throw new IllegalArgumentException("Unknown client message " + id);
        };
    }

    /** Reads one server message, or throws if the bytes do not describe one. */
    public static ServerPacket readServer(RegistryFriendlyByteBuf buf) {
        int id = buf.readByte();
        return switch (id) {
            // Reads position, type, facing, the length-prefixed state bytes and the seat string,
            // in that order, mirroring Opened.writeBody.
            case 10 -> new Opened(buf.readBlockPos(), buf.readResourceLocation(), buf.readEnum(Direction.class),
                    buf.readByteArray(), buf.readUtf());
            case 11 -> new Denied(buf.readBlockPos());
            case 12 -> new Closed(buf.readBlockPos());
            case 13 -> new StateSync(buf.readBlockPos(), buf.readResourceLocation(), buf.readEnum(Direction.class),
                    buf.readBoolean(), buf.readByteArray());
            case 14 -> new PresenceRelay(buf.readBlockPos(), buf.readUUID(), Presence.read(buf));
            // The node string has the same 64-character limit here as in Effect.writeBody, so a
            // longer value is rejected both when written and when read.
            case 15 -> new Effect(buf.readBlockPos(), buf.readResourceLocation(), buf.readUtf(64),
                    Objects.requireNonNullElseGet(buf.readNbt(), CompoundTag::new));
            // The list arrives as a count followed by that many locations, which is the form
            // writeCollection produces.
            case 16 -> new Stations(buf.readList(FriendlyByteBuf::readResourceLocation));
            default -> throw new IllegalArgumentException("Unknown server message " + id);
        };
    }

    /** Ask the server to open the station at {@code pos} for this player. */
    public record Open(BlockPos pos) implements ClientPacket {
        @Override
        public int id() {
            // Client ids run from 0 to 3; readClient maps 0 back to Open.
            return 0;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
        }
    }

    /** Hand the station back. */
    public record Close() implements ClientPacket {
        @Override
        public int id() {
            return 1;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
        }
    }

    /**
     * Ask the server to make a change on the operator's behalf.
     */
    public record Action(BlockPos pos, StationAction action) implements ClientPacket {
        @Override
        public int id() {
            return 2;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            action.write(buf);
        }
    }

    /** The operator's current presence at the station at {@code pos}. */
    public record PresenceUpdate(BlockPos pos, Presence presence) implements ClientPacket {
        @Override
        public int id() {
            return 3;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            presence.write(buf);
        }
    }

    /**
     * The server has opened the station for this player, with its type, facing, state and seat.
     */
    public record Opened(BlockPos pos, ResourceLocation type, Direction facing, byte[] state, String seat)
            implements ServerPacket {
        @Override
        public int id() {
            // Server ids start at 10, which keeps them apart from the client ids 0-3.
            return 10;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeResourceLocation(type);
            buf.writeEnum(facing);
            // The length prefix lets the opaque state bytes be followed by the seat string on the
            // wire.
            buf.writeByteArray(state);
            // Written with the default length limit, which the plain readUtf in readServer case 10
            // matches.
            buf.writeUtf(seat);
        }
    }

    /** The server refused to open the station. */
    public record Denied(BlockPos pos) implements ServerPacket {
        @Override
        public int id() {
            return 11;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
        }
    }

    /** The station at {@code pos} was closed for this player. */
    public record Closed(BlockPos pos) implements ServerPacket {
        @Override
        public int id() {
            return 12;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
        }
    }

    /**
     * A station's state, whole or partial as {@code full} says.
     */
    public record StateSync(BlockPos pos, ResourceLocation type, Direction facing, boolean full, byte[] data)
            implements ServerPacket {
        @Override
        public int id() {
            return 13;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeResourceLocation(type);
            buf.writeEnum(facing);
            // The flag comes before the data bytes, matching the read order in readServer case 13.
            buf.writeBoolean(full);
            buf.writeByteArray(data);
        }
    }

    /** Another player's presence at a station, relayed by the server. */
    public record PresenceRelay(BlockPos pos, UUID player, Presence presence) implements ServerPacket {
        @Override
        public int id() {
            return 14;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            // Identifies the other player whose presence is relayed, alongside the station
            // position.
            buf.writeUUID(player);
            presence.write(buf);
        }
    }

    /** Play an effect at a node of a station. */
    public record Effect(BlockPos pos, ResourceLocation effect, String node, CompoundTag data) implements ServerPacket {
        @Override
        public int id() {
            return 15;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeResourceLocation(effect);
            buf.writeUtf(node, 64);
            buf.writeNbt(data);
        }
    }

    /** The station types this server knows. */
    public record Stations(List<ResourceLocation> types) implements ServerPacket {
        @Override
        public int id() {
            return 16;
        }

        @Override
        public void writeBody(RegistryFriendlyByteBuf buf) {
            // Writes a var-int count of the list's size, then each location in list order.
            buf.writeCollection(types, FriendlyByteBuf::writeResourceLocation);
        }
    }
}
