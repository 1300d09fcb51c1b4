/*
 * Hands the server's menu packets to MenuSession before vanilla handles them: an opening menu that
 * a station armed for is taken over there, and a server close marks the session as closed. Both
 * run on the client thread, after vanilla's thread check.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.menu.MenuSession;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets a station's menu session see the menus the server opens and closes. */
@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {
    private static final String ON_THREAD = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread"
            + "(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;"
            + "Lnet/minecraft/util/thread/BlockableEventLoop;)V";

    @Inject(method = "handleOpenScreen", at = @At(value = "INVOKE", target = ON_THREAD, shift = At.Shift.AFTER),
            cancellable = true)
    private void diegesis$stationMenu(ClientboundOpenScreenPacket packet, CallbackInfo callback) {
        if (MenuSession.get().onOpenScreen(packet.getType(), packet.getContainerId())) callback.cancel();
    }

    @Inject(method = "handleContainerClose", at = @At(value = "INVOKE", target = ON_THREAD, shift = At.Shift.AFTER))
    private void diegesis$stationMenuClosed(ClientboundContainerClosePacket packet, CallbackInfo callback) {
        MenuSession.get().onServerClose();
    }
}
