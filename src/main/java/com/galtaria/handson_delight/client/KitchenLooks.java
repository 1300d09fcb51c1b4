/*
 * Client-side helpers that turn kitchen ingredient stacks into colours and effects. Egg state
 * comes from kitchen tags, and a cracked egg can be swapped for a fried egg. A liquid's colour is
 * sampled from its item icon, using its emptied container's icon for comparison. The cooking tint
 * is a per-channel ratio of cooked to raw colour, blended in with `mix`. Everything is static and
 * stateless.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.KitchenTags;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/**
 * The visual language of the kitchen: the egg states and the heat tint.
 */
final class KitchenLooks {

    /** The raw yolk. */
    static final int RAW_EGG = 0xC8E6E2D8;

    /** The inside of a shell. */
    private static final int SHELL = 0xFFEAD9B8;

    private KitchenLooks() {
    }

    static boolean isCracked(ItemStack stack) {
        return KitchenTags.is(stack, KitchenTags.CRACKED);
    }

    static boolean isPoured(ItemStack stack) {
        return KitchenTags.is(stack, KitchenTags.POURED);
    }

    /** The fried egg a cracked shell becomes; anything else is returned unchanged. */
    static ItemStack opened(ItemStack stack) {
        if (!isCracked(stack)) {
            return stack;
        }
        // The item registry falls back to air for an unknown id, so if no fried egg is registered
        // the cracked stack is returned unchanged.
        Item fried = BuiltInRegistries.ITEM.get(FarmersDelightContent.id("fried_egg"));
        return fried == Items.AIR ? stack : new ItemStack(fried);
    }

    /** How a liquid ingredient looks: its own colour, fully opaque, or the food's main colour otherwise. */
    static int liquidColor(ItemStack stack) {
        // The icon pixel at the liquid's column and row is forced fully opaque. Stacks with no
        // icon fall back to their main food colour.
        return liquid(stack)
                .map(liquid -> liquid.icon().color(liquid.column(), liquid.row()) | 0xFF000000)
                .orElse(0xFF000000 | FoodColors.main(stack));
    }

    /** A liquid's colour from the generated art, and where it sits in its bottle. */
    record Liquid(ItemVoxels.Icon icon, int column, int row, int lightColumn, int lightRow) {
    }

    /** The liquid a stack is, found by comparing its icon against its emptied container. */
    static Optional<Liquid> liquid(ItemStack stack) {
        Optional<ItemVoxels.Icon> full = ItemVoxels.icon(stack);
        if (full.isEmpty()) {
            return Optional.empty();
        }
        // A missing remaining item leaves `empty` absent, so `contents` and `lightest` work from
        // the full icon with nothing to compare against.
        Item emptied = stack.getItem().getCraftingRemainingItem();
        Optional<ItemVoxels.Icon> empty = emptied == null
                ? Optional.empty()
                : ItemVoxels.icon(new ItemStack(emptied));
        int[] at = ItemVoxels.contents(full.get(), empty);
        int[] light = ItemVoxels.lightest(full.get(), empty);
        return Optional.of(new Liquid(full.get(), at[0], at[1], light[0], light[1]));
    }

    /**
     * The colour an ingredient takes while it cooks: moving from untinted toward the ratio of its
     * cooked colour to its {@code raw} colour, with meat and fish pulled toward the scorch colour.
     * A cracked egg instead goes from the raw yolk colour to untinted. Fully cooked is untinted.
     */
    static int fryingTint(ItemStack raw, ItemStack cooked, float heat, int scorch, float darken) {
        // Heat of 1 or more returns opaque white, so a finished ingredient is untinted. Negative
        // heat is clamped to 0 on the next line.
        if (heat >= 1.0F) {
            return 0xFFFFFFFF;
        }
        float warmth = Math.max(0.0F, heat);
        if (isCracked(raw)) {
            return mix(RAW_EGG, 0xFFFFFFFF, warmth);
        }
        int from = FoodColors.main(raw);
        int to = FoodColors.main(cooked);
        int done = 0xFF000000;
        // Blue, green and red (shifts 0, 8, 16) each become cooked/raw capped at 1, while alpha
        // stays 0xFF. For example, raw red 200 and cooked red 100 give 0.5 × 255 = 127.5, rounded
        // to 128. A raw channel of 0 is treated as 1 to avoid dividing by zero.
        for (int shift = 0; shift <= 16; shift += 8) {
            float before = Math.max(1, from >> shift & 0xFF);
            float after = to >> shift & 0xFF;
            done |= Math.round(Math.min(1.0F, after / before) * 255.0F) << shift;
        }
        if (raw.is(ItemTags.MEAT) || raw.is(ItemTags.FISHES)) {
            // Meat and fish are pulled 40% of the way toward the scorch colour.
            done = mix(done, scorch, 0.4F);
        }
        // The tint starts at white and moves toward the target by `warmth * darken`.
        return mix(0xFFFFFFFF, done, warmth * darken);
    }

    /** Linear interpolation between two colours, channel by channel. */
    static int mix(int from, int to, float amount) {
        int color = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            // The unsigned shift keeps a set alpha sign bit from smearing into the channel. For
            // example, mixing 0x00 with 0xFF at 0.5 gives 127.5, rounded to 0x80.
            float before = from >>> shift & 0xFF;
            float after = to >>> shift & 0xFF;
            color |= Math.round(before + (after - before) * amount) << shift;
        }
        return color;
    }

    /** The gesture of breaking a shell: a puff of itself, and the crack. */
    static void crack(StationView view, String node, Vector3f at) {
        // Five dust particles drift upward from `at`, tinted with the shell colour.
        view.spawnParticles(DiegesisParticles.DUST, at, new Vector3f(0.0F, 3.0F, 0.0F),
                1.0F, 5, SHELL);
        view.playSound(SoundEvents.TURTLE_EGG_CRACK, node, 0.35F, 1.5F);
    }
}
