/*
 * Gives shared client code NeoForge's way to apply a model's GUI transform and to look up a
 * standalone model by id.
 */
package com.galtaria.handson_delight.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galtaria.handson_delight.client.ClientPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

public final class NeoForgeClientPlatform implements ClientPlatform {
    @Override
    public BakedModel guiModel(BakedModel model, PoseStack pose) {
        return model.applyTransform(ItemDisplayContext.GUI, pose, false);
    }

    @Override
    public BakedModel model(ResourceLocation id) {
        var models = Minecraft.getInstance().getModelManager();
        var model = models.getModel(ModelResourceLocation.standalone(id));
        // The model manager hands back its missing model for unknown ids, so that case is turned
        // into null for callers to test.
        return model == models.getMissingModel() ? null : model;
    }
}
