/*
 * Client-side services supplied per platform: checking the server channel, sending packets to the
 * server, and looking up baked models. INSTANCE is loaded once through Platform.load.
 */
package com.galtaria.diegesis.platform;

import com.galtaria.diegesis.impl.network.Packets;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public interface ClientPlatform {
	ClientPlatform INSTANCE = Platform.load(ClientPlatform.class);

	boolean serverHasChannel();

	void sendToServer(Packets.ClientPacket packet);

	/**
	 * The baked model registered under the given id.
	 */
	BakedModel getModel(ResourceLocation id);
}
