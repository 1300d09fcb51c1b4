// Stand-in for Minecraft's RenderType: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** A named way to draw vertices: its format, mode and state. Types made for the same key are one object. */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * The bufferSize, affectsCrumbling and sortOnUpload arguments are dropped here; the game keeps
     * them for buffer sizing, crumbling and sorting.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode) {
        return TYPES.computeIfAbsent(name, n -> new RenderType(n, format, mode, 256, false, false, () -> {}, () -> {}) {});
    }

    public static RenderType solid() {
        return named("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static RenderType cutout() {
        return named("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static RenderType cutoutMipped() {
        return named("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static RenderType translucent() {
        return named("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static RenderType lines() {
        return named("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);
    }

    public static RenderType guiOverlay() {
        return named("gui_overlay", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return named("entity_cutout " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return named("entity_translucent_cull " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityNoOutline(ResourceLocation texture) {
        return named("entity_no_outline " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType text(ResourceLocation texture) {
        return named("text " + texture, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS);
    }

    public static RenderType gui() {
        return named("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    /** The type that draws this one's silhouette, for types that have one. */
    public Optional<RenderType> outline() {
        // Always empty here; in the game, entity types such as entityCutout carry an outline type.
        return Optional.empty();
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    static RenderType blockSheet(String name) {
        return named(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    static ResourceLocation blocks() {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
