package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.client.ClientPlatform;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

/** The Fabric side of {@link ClientPlatform}: the model's GUI transform, as vanilla applies it. */
public final class FabricClientPlatform implements ClientPlatform {
    @Override
    public BakedModel guiModel(BakedModel model, PoseStack pose) {
        model.getTransforms().getTransform(ItemDisplayContext.GUI).apply(false, pose);
        return model;
    }
}
