/*
 * Builds quad render types from vanilla render state shards combined in ways vanilla lacks. Each
 * factory picks a shader, a texture, and transparency, culling, lighting and depth settings, then
 * hands the shard list to of. The of method fixes the QUADS mode, a 256 buffer size and no
 * crumbling, and sets whether vertices are sorted on upload. The custom LIGHTEN shard is used only
 * by lightPool.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** Render types with blend modes vanilla does not have. */
final class DiegesisRenderTypes extends RenderType {

    /**
     * Private so that instances come only from of; being a subclass is what lets the factories use
     * RenderType's protected shard constants.
     */
    private DiegesisRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                                int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                                Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /** Translucent block-atlas quads without depth writes, offset so they sit on a surface. */
    static RenderType clearBlockSheet() {
        // Colour is written but depth is not, so things drawn behind it later still show. The
        // layering polygon offset pulls the quads toward the viewer so they do not fight with the
        // face they rest on. Sorting on upload keeps overlapping translucent quads in
        // back-to-front order.
        return of("diegesis_clear", DefaultVertexFormat.NEW_ENTITY, true, List.of(
                RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER,
                new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false),
                TRANSLUCENT_TRANSPARENCY,
                CULL, LIGHTMAP, OVERLAY,
                LEQUAL_DEPTH_TEST, COLOR_WRITE, POLYGON_OFFSET_LAYERING));
    }

    /** Translucent block-atlas quads that also write depth. */
    static RenderType itemSheet() {
        // The same as clearBlockSheet except that depth is written and there is no polygon offset,
        // so these quads hide whatever is drawn behind them afterwards.
        return of("diegesis_item", DefaultVertexFormat.NEW_ENTITY, true, List.of(
                RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER,
                new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false),
                TRANSLUCENT_TRANSPARENCY,
                CULL, LIGHTMAP, OVERLAY,
                LEQUAL_DEPTH_TEST, COLOR_DEPTH_WRITE));
    }

    /** Emissive, double-sided quads that only brighten what is already drawn, without depth writes. */
    static RenderType lightPool(ResourceLocation texture) {
        // No lightmap or overlay shard, since the emissive shader does not use world light.
        // Sorting is off because the LIGHTEN result does not depend on draw order: each quad
        // multiplies the colour below by (1 + source), and those factors commute.
        return of("diegesis_light_pool", DefaultVertexFormat.NEW_ENTITY, false, List.of(
                RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER,
                new RenderStateShard.TextureStateShard(texture, false, false),
                LIGHTEN, NO_CULL, LEQUAL_DEPTH_TEST, COLOR_WRITE, POLYGON_OFFSET_LAYERING));
    }

    /** A translucent entity texture drawn without depth writes. */
    static RenderType ghostEntity(ResourceLocation texture) {
        return of("diegesis_ghost", DefaultVertexFormat.NEW_ENTITY, true, List.of(
                RENDERTYPE_ENTITY_TRANSLUCENT_SHADER,
                new RenderStateShard.TextureStateShard(texture, false, false),
                TRANSLUCENT_TRANSPARENCY, CULL, LIGHTMAP, OVERLAY,
                LEQUAL_DEPTH_TEST, COLOR_WRITE));
    }

    private static RenderType of(String name, VertexFormat format, boolean sortOnUpload,
                                 List<RenderStateShard> states) {
        return new DiegesisRenderTypes(name, format, VertexFormat.Mode.QUADS, 256, false, sortOnUpload,
                () -> states.forEach(RenderStateShard::setupRenderState),
                () -> states.forEach(RenderStateShard::clearRenderState));
    }

    // Adds the source scaled by what is already drawn, so it can only brighten the destination.
    private static final RenderStateShard.TransparencyStateShard LIGHTEN = new RenderStateShard.TransparencyStateShard("diegesis_lighten",
            () -> {
                RenderSystem.enableBlend();
                // The result is source times destination plus destination. A channel of 0.4 under
                // a source of 0.5 gives 0.2 + 0.4 = 0.6, and black stays black.
                RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ONE);
            },
            () -> {
                RenderSystem.disableBlend();
                // Restores the default blend function so render types drawn next do not inherit
                // this one.
                RenderSystem.defaultBlendFunc();
            });
}
