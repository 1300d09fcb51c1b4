/*
 * Builds the recipe book mesh in code, poses it from a single opening angle and draws it upright.
 * bake turns the layer definition into a part tree and keeps handles to the six moving children.
 * setupAnim writes rotations and offsets straight into those parts, and they keep those values, so
 * it must run before each render for that frame's pose. render draws the whole tree with one fixed
 * turn applied.
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.handson_delight.HandsOnDelight;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * The recipe book's model: a spine, two covers, two page blocks and two flipping pages.
 */
final class RecipeBookModel {
    /**
     * Texture atlas whose 64×32 size matches the one declared in createBodyLayer; the texOffs
     * values index into it.
     */
    static final ResourceLocation TEXTURE = HandsOnDelight.id("textures/entity/recipe_book.png");

    /** Turns the exported model upright. */
    private static final Quaternionf FROM_EXPORT = new Quaternionf().rotationZ(Mth.PI);

    /**
     * root draws every child, including the spine, which has no field because it never moves.
     */
    private final ModelPart root, frontCover, backCover, frontPages, backPages, frontFlip, backFlip;

    /**
     * Each getChild name must match one added in createBodyLayer, or the lookup fails.
     */
    private RecipeBookModel(ModelPart root) {
        this.root = root;
        this.frontCover = root.getChild("front_cover");
        this.backCover = root.getChild("back_cover");
        this.frontPages = root.getChild("front_pages");
        this.backPages = root.getChild("back_pages");
        this.frontFlip = root.getChild("front_flip");
        this.backFlip = root.getChild("back_flip");
    }

    static RecipeBookModel bake() {
        return new RecipeBookModel(createBodyLayer().bakeRoot());
    }

    private static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The spine with three raised bands.
        root.addOrReplaceChild("spine", CubeListBuilder.create()
                        .texOffs(28, 0).addBox(0f, -5f, -1f, 0.25f, 10f, 2f)
                        .texOffs(0, 12).addBox(0.25f, -3.25f, -1.25f, 0.25f, 0.5f, 2.5f)
                        .texOffs(7, 12).addBox(0.25f, -0.25f, -1.25f, 0.25f, 0.5f, 2.5f)
                        .texOffs(14, 12).addBox(0.25f, 2.75f, -1.25f, 0.25f, 0.5f, 2.5f),
                PartPose.offset(0, 0, 0));
        // The covers, each with two corner pieces.
        root.addOrReplaceChild("front_cover", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-6f, -5f, 0f, 6.25f, 10f, 0.25f, new CubeDeformation(0.01f))
                        .texOffs(21, 12).addBox(-6f, -5f, 0f, 1f, 1f, 0.25f, new CubeDeformation(0.05f))
                        .texOffs(24, 12).addBox(-6f, 4f, 0f, 1f, 1f, 0.25f, new CubeDeformation(0.05f)),
                PartPose.offset(0, 0, 1));
        // The back cover's box runs from z −0.25 to 0 and is offset to −1, mirroring the front
        // cover at 1 to 1.25.
        root.addOrReplaceChild("back_cover", CubeListBuilder.create()
                        .texOffs(14, 0).addBox(-6f, -5f, -0.25f, 6.25f, 10f, 0.25f, new CubeDeformation(0.01f))
                        .texOffs(21, 14).addBox(-6f, -5f, -0.25f, 1f, 1f, 0.25f, new CubeDeformation(0.05f))
                        .texOffs(24, 14).addBox(-6f, 4f, -0.25f, 1f, 1f, 0.25f, new CubeDeformation(0.05f)),
                PartPose.offset(0, 0, -1));
        // The page blocks, and a flat flipping page on each side.
        root.addOrReplaceChild("front_pages", CubeListBuilder.create()
                        .texOffs(34, 0).addBox(-6f, -4f, 0f, 6f, 8f, 1f),
                PartPose.offset(0, 0, 0));
        // The back pages fill z −1 to 0 and the front pages 0 to 1, so the two blocks meet at z =
        // 0.
        root.addOrReplaceChild("back_pages", CubeListBuilder.create()
                        .texOffs(49, 0).addBox(-6f, -4f, -1f, 6f, 8f, 1f),
                PartPose.offset(0, 0, 0));
        // The flipping pages have zero depth: flat 6×8 planes lying at z = 0.
        root.addOrReplaceChild("front_flip", CubeListBuilder.create()
                        .texOffs(34, 10).addBox(-6f, -4f, 0f, 6f, 8f, 0f),
                PartPose.offset(0, 0, 0));
        root.addOrReplaceChild("back_flip", CubeListBuilder.create()
                        .texOffs(49, 10).addBox(-6f, -4f, 0f, 6f, 8f, 0f),
                PartPose.offset(0, 0, 0));
        // 64 by 32 is the texture size that every texOffs above is measured against.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * Opens the book by the given angle: the front parts turn one way, the back parts
     * the other, and the pages shift along x by the negated sine of the angle.
     */
    void setupAnim(float leafSpread) {
        // Worked pose: leafSpread 0 leaves the book closed; at π/4 the front parts turn +0.785
        // rad, the back parts −0.785 rad, and all pages shift to x = −0.707.
        float flip = -Mth.sin(leafSpread);
        frontCover.yRot = leafSpread;
        backCover.yRot = -leafSpread;
        frontPages.x = flip;
        frontPages.yRot = leafSpread;
        backPages.x = flip;
        backPages.yRot = -leafSpread;
        frontFlip.x = flip;
        frontFlip.yRot = leafSpread;
        backFlip.x = flip;
        backFlip.yRot = -leafSpread;
    }

    void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay) {
        // Pushing and popping the pose keeps the half-turn from leaking into whatever the caller
        // draws next.
        poseStack.pushPose();
        poseStack.mulPose(FROM_EXPORT);
        root.render(poseStack, buffer, light, overlay);
        poseStack.popPose();
    }
}
