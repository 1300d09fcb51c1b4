// Stand-in for Minecraft's Sheets: only what this project calls.
package net.minecraft.client.renderer;

/** The render types for the block atlas. */
public final class Sheets {
    private Sheets() {}

    public static RenderType solidBlockSheet() {
        return RenderType.blockSheet("entity_solid " + RenderType.blocks());
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.blockSheet("entity_cutout " + RenderType.blocks());
    }

    public static RenderType translucentCullBlockSheet() {
        return RenderType.blockSheet("item_entity_translucent_cull " + RenderType.blocks());
    }

    public static RenderType translucentItemSheet() {
        return RenderType.blockSheet("item_entity_translucent " + RenderType.blocks());
    }
}
