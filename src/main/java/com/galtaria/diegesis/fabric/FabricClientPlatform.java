/*
 * Backs the platform-neutral client interface with Fabric networking and the game's model manager.
 * Outgoing packets are sent only while connected to a server that registered the mod's channel.
 * Scene models are resolved through the keys DiegesisFabricClient publishes after each model load.
 */
package com.galtaria.diegesis.fabric;

import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.platform.ClientPlatform;

import net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

/**
 * The Fabric implementation of {@link ClientPlatform}.
 */
public final class FabricClientPlatform implements ClientPlatform {

    @Override
    public boolean serverHasChannel() {
        // getConnection is null outside a connection, and it is checked first so the channel is
        // only queried while connected.
        return Minecraft.getInstance().getConnection() != null
                && FabricNetwork.serverHasChannel();
    }

    @Override
    public void sendToServer(Packets.ClientPacket packet) {
        // Dropped when the server can't receive on the channel.
        if (serverHasChannel()) FabricNetwork.sendToServer(packet);
    }

    @Override
    public BakedModel getModel(ResourceLocation id) {
        // The key is null for ids not registered in the latest scene model load.
        ExtraModelKey<BakedModel> key = DiegesisFabricClient.sceneModel(id);
        BakedModel model = key != null
                ? Minecraft.getInstance().getModelManager().getModel(key)
                : null;
        // Unknown or unloaded models fall back to the missing model.
        return model != null ? model : Minecraft.getInstance().getModelManager().getMissingModel();
    }
}
