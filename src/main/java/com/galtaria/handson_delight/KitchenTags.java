/*
 * Declares the item tags, all in this mod's namespace, that the stations check to decide how to
 * treat an item, along with a helper that tests a stack against one of them.
 */
package com.galtaria.handson_delight;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Item tags of this mod that decide how the stations handle an item.
 */
public final class KitchenTags {
    public static final TagKey<Item> SLICED_STRAIGHT = tag("sliced_straight");
    public static final TagKey<Item> CUT_IN_WEDGES = tag("cut_in_wedges");
    public static final TagKey<Item> CUT_IN_STRIPS = tag("cut_in_strips");
    public static final TagKey<Item> POURED = tag("poured");
    public static final TagKey<Item> CRACKED = tag("cracked");
    public static final TagKey<Item> DISSOLVES = tag("dissolves");
    public static final TagKey<Item> STRAINED = tag("strained");
    public static final TagKey<Item> GRAINS = tag("grains");

    public static final TagKey<Item> NOT_ON_GRILL = tag("not_on_grill");
    public static final TagKey<Item> ONE_SIDED = tag("one_sided");

    public static final TagKey<Item> FROZEN = tag("frozen");
    public static final TagKey<Item> WRAPPED = tag("wrapped");

    public static final TagKey<Item> TOSSED = tag("tossed");

    public static final TagKey<Item> ARRANGED = tag("arranged");

    private KitchenTags() {
    }

    /**
     * Empty stacks never count as tagged, whatever the tag holds.
     */
    public static boolean is(ItemStack stack, TagKey<Item> tag) {
        return !stack.isEmpty() && stack.is(tag);
    }

    /**
     * Only a key is created here; which items belong to a tag comes from data, so a tag with no
     * entries simply matches nothing.
     */
    private static TagKey<Item> tag(String name) {
        return TagKey.create(Registries.ITEM, HandsOnDelight.id(name));
    }
}
