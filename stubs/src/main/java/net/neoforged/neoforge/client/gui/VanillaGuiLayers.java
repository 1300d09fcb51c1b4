// Stand-in for NeoForge's VanillaGuiLayers: only what this project calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/** Ids of the vanilla HUD layers. */
public final class VanillaGuiLayers {
    private VanillaGuiLayers() {}

    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");
}
