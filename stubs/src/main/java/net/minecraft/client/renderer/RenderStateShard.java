// Stand-in for Minecraft's RenderStateShard: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** One piece of render state, set up before a draw and cleared after; here they change nothing. */
public abstract class RenderStateShard {
    protected static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER = new Plain("entity_translucent_cull");
    protected static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new Plain("entity_translucent_emissive");
    protected static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new Plain("entity_translucent");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY =
            new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    /**
     * These shards set up and clear nothing here; in the game each sets shader, culling, depth or
     * write state before a draw.
     */
    protected static final RenderStateShard CULL = new Plain("cull");
    protected static final RenderStateShard NO_CULL = new Plain("no_cull");
    protected static final RenderStateShard LIGHTMAP = new Plain("lightmap");
    protected static final RenderStateShard OVERLAY = new Plain("overlay");
    protected static final RenderStateShard LEQUAL_DEPTH_TEST = new Plain("depth_test");
    protected static final RenderStateShard COLOR_WRITE = new Plain("color_write");
    protected static final RenderStateShard COLOR_DEPTH_WRITE = new Plain("color_depth_write");
    protected static final RenderStateShard POLYGON_OFFSET_LAYERING = new Plain("polygon_offset_layering");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Plain extends RenderStateShard {
        Plain(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        /**
         * Ignores blur and mipmap and binds no texture here, unlike the game's, which binds the
         * texture on setup.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture " + texture, () -> {}, () -> {});
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }
}
