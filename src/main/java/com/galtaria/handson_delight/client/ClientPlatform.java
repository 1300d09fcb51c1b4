package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galtaria.handson_delight.platform.Platform;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * Per-loader client-side work the shared client code asks for.
 * Loaded by {@link Platform#load}.
 */
public interface ClientPlatform {

	/** The running loader's implementation. */
	ClientPlatform INSTANCE = Platform.load(ClientPlatform.class);

	/** The model to draw for an item in a GUI, given the model and the pose. */
	BakedModel guiModel(BakedModel model, PoseStack pose);

	/** A model by its id; null by default. */
	default BakedModel model(ResourceLocation id) { return null; }

	/** The tint the loader declares for a fluid, as RGB; 0 when it declares none. */
	default int fluidColor(Fluid fluid) { return 0; }

	/** The still texture the loader declares for a fluid; null when it declares none. */
	default ResourceLocation fluidTexture(Fluid fluid) { return null; }

}
