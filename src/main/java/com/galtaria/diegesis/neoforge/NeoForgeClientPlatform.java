/*
 * Backs the platform-neutral client interface with NeoForge networking and the game's model
 * manager. Outgoing packets are sent only while connected to a server that registered the mod's
 * channel. Scene models are the standalone models NeoForgeClient registers for the scene library.
 */
package com.galtaria.diegesis.neoforge;

import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.platform.ClientPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

/** The NeoForge implementation of {@link ClientPlatform}. */
public final class NeoForgeClientPlatform implements ClientPlatform {

	@Override
	public boolean serverHasChannel() {
		return NeoForgeNetwork.serverHasChannel();
	}

	@Override
	public void sendToServer(Packets.ClientPacket packet) {
		// Dropped when the server can't receive on the channel.
		if (serverHasChannel()) NeoForgeNetwork.sendToServer(packet);
	}

	@Override
	public BakedModel getModel(ResourceLocation id) {
		return Minecraft.getInstance().getModelManager().getModel(ModelResourceLocation.standalone(id));
	}
}
