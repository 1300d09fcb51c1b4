// Stand-in for NeoForge's PayloadRegistrar: only what this project calls.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types, each type once. */
public final class PayloadRegistrar {
    /** The handlers of the payloads clients send, by type. */
    private static final Map<ResourceLocation, IPayloadHandler<?>> TO_SERVER = new ConcurrentHashMap<>();
    /** The handlers of the payloads servers send, by type. */
    private static final Map<ResourceLocation, IPayloadHandler<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private final Set<ResourceLocation> registered;

    public PayloadRegistrar(Set<ResourceLocation> registered) {
        this.registered = registered;
    }

    /** For payloads a peer may lack; every registered type is agreed on here, so the same registrar. */
    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id(), handler);
        return add(type);
    }

    /** The host's part: a payload from a player's client goes to the handler of its type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(Player player, T payload) {
        IPayloadHandler<T> handler = (IPayloadHandler<T>) TO_SERVER.get(payload.type().id());
        if (handler != null) handler.handle(payload, () -> player);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        ClientboundCustomPayloadPacket.register(type.id(), codec);
        TO_CLIENT.put(type.id(), handler);
        return add(type);
    }

    /** The host's part: a payload from the server goes to the client's handler of its type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receiveOnClient(Player player, T payload) {
        IPayloadHandler<T> handler = (IPayloadHandler<T>) TO_CLIENT.get(payload.type().id());
        if (handler != null) handler.handle(payload, () -> player);
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type) {
        if (!registered.add(type.id())) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
        return this;
    }
}
