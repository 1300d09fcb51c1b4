// Stand-in for Minecraft's GuiGraphics: only what this project calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the GUI; here it keeps its size and pose, and each call reaches the quad it would draw
 * (a fill, a textured quad, a line of text), which draws nothing.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fill(RenderType.gui(), x0, y0, x1, y1, 0, color);
    }

    /** The quad every fill draws. */
    public void fill(RenderType type, int x0, int y0, int x1, int y1, int z, int color) {
    }

    public void fillGradient(RenderType type, int x0, int y0, int x1, int y1, int from, int to, int z) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blit(texture, x, y, 0, u, v, width, height, 256, 256);
    }

    public void blit(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        innerBlit(texture, x, x + width, y, y + height, z, u / textureWidth, (u + width) / textureWidth,
                v / textureHeight, (v + height) / textureHeight);
    }

    /**
     * The game looks the sprite up in its GUI atlas and uses that sprite's UV range and any
     * nine-slice or tiled scaling, whereas this quad always spans the whole texture, 0 to 1.
     */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        innerBlit(sprite, x, x + width, y, y + height, 0, 0, 1, 0, 1);
    }

    /** The textured quad every blit draws. */
    private void innerBlit(ResourceLocation texture, int x0, int x1, int y0, int y1, int z, float u0, float u1,
                           float v0, float v1) {
    }

    /** The textured quad of a tinted blit. */
    private void innerBlit(ResourceLocation texture, int x0, int x1, int y0, int y1, int z, float u0, float u1,
                           float v0, float v1, float red, float green, float blue, float alpha) {
    }

    /**
     * Item and tooltip calls draw nothing here, whereas the game draws the item model, the count,
     * the durability bar and the tooltip box.
     */
    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }
}
