package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.client.ClientPlatform;

/** The Fabric side of {@link ClientPlatform}; it overrides nothing. */
public final class FabricClientPlatform implements ClientPlatform {
}
