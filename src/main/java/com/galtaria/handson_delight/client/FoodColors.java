/*
 * Turns item textures into single RGB colours for foods, finished dishes and meal contents. The
 * three readers each call forgetOnReload first and then fill one of three static maps keyed by
 * ItemVoxels.Look. of takes a chroma-weighted average of the whole sprite. main and broth both use
 * sampleMain, which keeps the largest hue family; broth first drops the container's colours or the
 * sprite's lower rows. Every pixel read goes through contents and image, which take the original
 * image of the model's particle sprite.
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.galtaria.handson_delight.mixin.SpriteContentsAccessor;
import com.galtaria.handson_delight.platform.Platform;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * Derives a representative colour for a food by reading its texture.
 */
final class FoodColors {

    /**
     * Results of of; forgetOnReload empties it together with MAIN and BROTH.
     */
    private static final Map<ItemVoxels.Look, Integer> CACHE = new HashMap<>();

    /**
     * Returned when no pixel counts, for example on a fully transparent sprite, and by mix when it
     * gets no non-empty stacks.
     */
    private static final int FALLBACK = 0xB0A070;

    // Colour used for a cracked egg.
    private static final int EGG = 0xF2DC9A;

    /** Number of hue bins used by {@link #sampleMain}. */
    private static final int HUES = 12;

    private FoodColors() {}

    static int of(ItemStack stack) {
        // This must run before the lookup, so that a colour read before the models were baked
        // again is never returned.
        forgetOnReload();
        // The key is the look, not the stack, so stacks that share a look share one reading, and
        // the lambda runs only on a miss. The liquid colour is masked to 24 bits to match the
        // other results.
        return CACHE.computeIfAbsent(ItemVoxels.Look.of(stack), look ->
                // A poured item takes its liquid's colour, a cracked one the egg colour,
                // and anything else is read off its texture.
                KitchenLooks.isPoured(stack) ? KitchenLooks.liquidColor(stack) & 0xFFFFFF
                : KitchenLooks.isCracked(stack) ? EGG : sample(contents(stack)));
    }

    /** The colour of a block-atlas texture, read as {@link #of} reads an item's. */
    static int ofTexture(ResourceLocation texture) {
        forgetOnReload();
        return TEXTURES.computeIfAbsent(texture, id -> sample(Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id).contents()));
    }

    private static final Map<ResourceLocation, Integer> TEXTURES = new HashMap<>();

    /**
     * Clears every cached reading once the model manager's missing model changes,
     * which happens when models are baked again.
     */
    private static void forgetOnReload() {
        // The check is by reference, because a new bake makes a new missing-model object. readWith
        // starts as null, so the first call always clears the maps.
        BakedModel missing = Minecraft.getInstance().getModelManager().getMissingModel();
        if (missing != readWith) {
            readWith = missing;
            CACHE.clear();
            MAIN.clear();
            BROTH.clear();
            TEXTURES.clear();
        }
    }

    /** The missing model seen at the last read; see {@link #forgetOnReload}. */
    private static net.minecraft.client.resources.model.BakedModel readWith;

    /**
     * The average colour of the opaque pixels of a sprite, each weighted by its chroma so
     * greys do not win by sheer area.
     */
    private static int sample(SpriteContents contents) {
        NativeImage image = ((SpriteContentsAccessor) contents).handson$originalImage();
        // These are long sums because each pixel can add up to 255 × 256.
        long red = 0, green = 0, blue = 0, pixels = 0;
        for (int y = 0; y < contents.height(); y++) {
            for (int x = 0; x < contents.width(); x++) {
                int argb = image.getPixelRGBA(x, y); // ABGR in memory
                // Pixels with alpha below 128 are skipped.
                if (argb >>> 24 < 128) continue;     // mostly transparent: not part of it
                // Red comes from the low byte and blue from bits 16–23, which matches the ABGR
                // layout noted above.
                int r = argb & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = (argb >> 16) & 0xFF;
                int max = Math.max(r, Math.max(g, b));
                // The weight is max minus min plus one. A pure grey weighs 1 and never 0, while
                // (200,100,50) weighs 151.
                int saturation = 1 + max - Math.min(r, Math.min(g, b));
                // weight by colourfulness so greys do not win by sheer area.
                red += (long) r * saturation;
                green += (long) g * saturation;
                blue += (long) b * saturation;
                // pixels sums the weights, not a pixel count.
                pixels += saturation;
            }
        }
        // This is zero only when no pixel reaches alpha 128.
        if (pixels == 0) return FALLBACK;
        // Integer division truncates. The result is 0xRRGGBB with no alpha.
        return ((int) (red / pixels)) << 16
                | ((int) (green / pixels)) << 8
                | (int) (blue / pixels);
    }

    /**
     * The colour a finished dish presents, read from its texture.
     *
     * <p>Its <b>largest family of hues</b>, averaged within it.
     */
    static int main(ItemStack stack) {
        forgetOnReload();
        // A row fraction of 1 with no colours left out reads the whole sprite.
        return MAIN.computeIfAbsent(ItemVoxels.Look.of(stack), look -> sampleMain(stack, 1f, Set.of()));
    }

    private static final Map<ItemVoxels.Look, Integer> MAIN = new HashMap<>();

    private static final Map<ItemVoxels.Look, Integer> BROTH = new HashMap<>();

    /**
     * The colour of a meal's contents, read from the meal's texture.
     *
     * <p>When the meal's texture shares colours with its container, those colours are
     * left out of the reading. Otherwise, if the container has any colours, only the top
     * {@link #BOWL_TOP} of the texture is read.
     */
    static int broth(Level level, ItemStack meal) {
        forgetOnReload();
        return BROTH.computeIfAbsent(ItemVoxels.Look.of(meal), look -> {
            // If the meal has no cooking pot container and no crafting remainder, this is EMPTY,
            // held is empty, and the whole sprite is read.
            ItemStack container = container(level, meal);
            Set<Integer> held = colours(container);
            if (!held.isEmpty() && drawsAny(meal, held)) {
                return sampleMain(meal, 1f, held);
            }
            // If the container paints no colour that the meal also draws, only the top rows are
            // read, on the assumption that the container sits below the contents.
            return sampleMain(meal, held.isEmpty() ? 1f : BOWL_TOP, Set.of());
        });
    }

    /** The fraction of a dish's texture rows read when its container's colours are not drawn in it. */
    private static final float BOWL_TOP = 0.60f;

    /** Below this saturation a colour counts as grey. */
    private static final float GREY = 0.14f;

    /** Hue given to grey colours. */
    private static final float WARM_HUE = 0.1f;

    private static final float MIN_SATURATION = 0.38f;

    private static final float MIN_BRIGHTNESS = 0.72f;

    private static int sampleMain(ItemStack stack, float rows, Set<Integer> leftOut) {
        SpriteContents contents = contents(stack);
        NativeImage image = image(stack);
        long[][] hue = new long[HUES][4];
        // The bound is compared as a float, so 16 rows at 0.60 gives 9.6 and reads rows 0 to 9.
        for (int y = 0; y < contents.height() * rows; y++) {
            for (int x = 0; x < contents.width(); x++) {
                int argb = image.getPixelRGBA(x, y);
                if (argb >>> 24 < 128) continue;                // the air around a drawing has no say
                if (leftOut.contains(argb & 0xFFFFFF)) continue; // already in the container, not in the dish
                int r = argb & 0xFF, g = (argb >> 8) & 0xFF, b = (argb >> 16) & 0xFF;
                float[] hsb = Color.RGBtoHSB(r, g, b, null);
                // dark pixels are outline, not dish.
                if (hsb[2] < 0.30f) continue;
                // more saturated pixels get a larger vote.
                int vote = 1 + Math.round(hsb[1] * 4);
                // the last bin wraps around to the first: both are red.
                int bin = Math.min(HUES - 1, (int)(hsb[0] * HUES));
                long[] place = hue[bin == HUES - 1 ? 0 : bin];
                place[0] += (long) r * vote;
                place[1] += (long) g * vote;
                place[2] += (long) b * vote;
                place[3] += vote;
            }
        }
        // Only a strictly larger vote count replaces the winner, so on a tie the earlier bin wins.
        // If every bin is empty, bin 0 stays and the next check catches it.
        long[] win = hue[0];
        for (long[] place : hue) if (place[3] > win[3]) win = place;
        if (win[3] == 0) return FALLBACK;
        float[] hsb = Color.RGBtoHSB(
                (int) (win[0] / win[3]), (int) (win[1] / win[3]), (int) (win[2] / win[3]), null);
        // A nearly grey winner gets a warm hue instead of its own.
        if (hsb[1] < GREY) hsb[0] = WARM_HUE;
        // boost saturation and brightness, within bounds.
        float sat = Math.max(MIN_SATURATION, Math.min(1f, hsb[1] * 1.3f));
        // Example: saturation 0.5 becomes 0.65, and brightness 0.5 becomes 0.6, which is then
        // raised to the 0.72 floor.
        float bri = Math.max(MIN_BRIGHTNESS, Math.min(1f, hsb[2] * 1.2f));
        // HSBtoRGB sets the alpha byte, and the mask removes it.
        return Color.HSBtoRGB(hsb[0], sat, bri) & 0xFFFFFF;
    }

    /** {@code true} for greens and the yellows that grade into them. */
    static boolean isGreen(int rgb) {
        float hue = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null)[0];
        // The bounds are exclusive, roughly 72° to 169°. Pure green (hue 1/3) passes; pure yellow
        // (about 0.167) does not.
        return hue > 0.20f && hue < 0.47f;
    }

    /** {@code rgb} moved {@code by} of the way to white, channel by channel. */
    static int lighter(int rgb, float by) {
        int out = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = (rgb >> shift) & 0xFF;
            // Example: channel 100 with by 0.5 gives 100 + 77.5, rounded to 178. Only the three
            // low bytes are written, so any alpha in rgb is dropped.
            out |= (Math.round(channel + (255 - channel) * by)) << shift;
        }
        return out;
    }

    /** The average of the colours of the non-empty stacks, or {@link #FALLBACK} if there are none. */
    static int mix(Iterable<ItemStack> feeds) {
        int red = 0, green = 0, blue = 0, n = 0;
        for (ItemStack feed : feeds) {
            if (feed.isEmpty()) continue;
            // Each stack goes through of, so its reading is cached.
            int of = of(feed);
            red += (of >> 16) & 0xFF;
            green += (of >> 8) & 0xFF;
            blue += of & 0xFF;
            n++;
        }
        // Division binds before the shift. Red 0xFF0000 and blue 0x0000FF average to 127 in red
        // and 127 in blue.
        return n == 0 ? FALLBACK : red / n << 16 | green / n << 8 | blue / n;
    }

    /** The colours {@code stack} actually paints itself in. */
    private static Set<Integer> colours(ItemStack stack) {
        Set<Integer> out = new HashSet<>();
        // an empty stack has no colours.
        if (stack.isEmpty()) return out;
        SpriteContents contents = contents(stack);
        NativeImage image = image(stack);
        for (int y = 0; y < contents.height(); y++) {
            for (int x = 0; x < contents.width(); x++) {
                int argb = image.getPixelRGBA(x, y);
                // Colours match exactly on 24 bits; two shades that differ by one step count as
                // distinct.
                if (argb >>> 24 >= 128) out.add(argb & 0xFFFFFF);
            }
        }
        return out;
    }

    /** {@code true} when {@code stack} draws any of {@code colors}. */
    private static boolean drawsAny(ItemStack stack, Set<Integer> colors) {
        SpriteContents contents = contents(stack);
        NativeImage image = image(stack);
        for (int y = 0; y < contents.height(); y++) {
            for (int x = 0; x < contents.width(); x++) {
                int argb = image.getPixelRGBA(x, y);
                if (argb >>> 24 >= 128 && colors.contains(argb & 0xFFFFFF)) return true;
            }
        }
        return false;
    }

    /**
     * The container a cooked dish is served in, read off its cooking pot recipe,
     * falling back to its crafting remainder.
     */
    private static ItemStack container(Level level, ItemStack meal) {
        // The first recipe, in the order returned by cookingRecipes, whose result is the meal's
        // item and which has a container decides the result.
        for (RecipeHolder<CookingPotRecipe> holder : Platform.INSTANCE.cookingRecipes(level)) {
            CookingPotRecipe recipe = holder.value();
            if (recipe.getResultItem(level.registryAccess()).is(meal.getItem()) && !recipe.getOutputContainer().isEmpty()) {
                return recipe.getOutputContainer();
            }
        }
        return meal.getItem().hasCraftingRemainingItem()
                ? new ItemStack(meal.getItem().getCraftingRemainingItem()) : ItemStack.EMPTY;
    }

    private static NativeImage image(ItemStack stack) {
        return ((SpriteContentsAccessor) contents(stack)).handson$originalImage();
    }

    /** The particle sprite of the model that draws {@code stack}. */
    private static SpriteContents contents(ItemStack stack) {
        return ItemVoxels.model(stack).getParticleIcon().contents();
    }
}
