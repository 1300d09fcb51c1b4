/*
 * Reads the school of the spell stored on a scroll stack, builds one display scroll per enabled
 * spell of a school, turns a school's targeting colour into a packed RGB int, and wraps the school
 * test in a custom ingredient. A school id is the common key: schoolOf goes from a stack to the
 * id, and scrollsOf and colorOf go from the id back to stacks and a colour. The ingredient ties
 * these together, testing real stacks with schoolOf and listing its items with scrollsOf.
 */
package com.galtaria.handson_delight.neoforge;

import io.redspace.ironsspellbooks.api.item.IScroll;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;

import org.joml.Vector3f;

/**
 * The Irons' scroll, read the way the scroll already works: one item, the spell in
 * its data component.
 */
@SuppressWarnings("UnstableApiUsage")
public final class SpellScrolls {

    /**
     * Only scrollsOf uses this id; if no item is registered under it, the registry lookup yields
     * air and scrollsOf returns nothing.
     */
    private static final ResourceLocation SCROLL =
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "scroll");

    /**
     * The colour returned whenever the school id is null or not registered.
     */
    private static final int UNKNOWN = 0xB070FF;


    private SpellScrolls() {
    }


    /**
     * Any item implementing IScroll counts here, not only the item registered under SCROLL.
     */
    public static boolean isScroll(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof IScroll;
    }

    /**
     * Gives null at the first missing link: not a scroll, no container, no spell in slot 0, or no
     * school. Only slot 0 is read, so a second spell on the stack never affects the result.
     */
    public static ResourceLocation schoolOf(ItemStack scroll) {
        if (!isScroll(scroll)) return null;
        ISpellContainer container = ISpellContainer.get(scroll);
        SpellData spell = container == null ? null : container.getSpellAtIndex(0);
        SchoolType school = spell == null || spell.getSpell() == null
                ? null : spell.getSpell().getSchoolType();
        return school == null ? null : school.getId();
    }

    /**
     * Returns an empty list when the id is null, the school is unknown, or the scroll item is
     * absent; otherwise the stacks follow the spell registry's iteration order.
     */
    public static List<ItemStack> scrollsOf(ResourceLocation schoolId) {
        SchoolType school = schoolId == null ? null : SchoolRegistry.getSchool(schoolId);
        Item item = BuiltInRegistries.ITEM.get(SCROLL);
        List<ItemStack> stacks = new ArrayList<>();
        if (school == null || item == Items.AIR) return stacks;
        for (AbstractSpell spell : SpellRegistry.REGISTRY)
            if (spell.isEnabled() && spell.getSchoolType() == school) {
                var stack = new ItemStack(item);
                // Writes the spell onto the fresh stack at its minimum level, so each listed
                // scroll is the lowest level of its spell.
                ISpellContainer.createScrollContainer(spell, spell.getMinLevel(), stack);
                stacks.add(stack);
            }
        return stacks;
    }


    /**
     * Each channel maps from 0..1 to 0..255 and is packed as 0xRRGGBB; for example (1.0, 0.5, 0.0)
     * gives 255<<16 | 128<<8 | 0 = 0xFF8000.
     */
    public static int colorOf(ResourceLocation schoolId) {
        SchoolType school = schoolId == null ? null : SchoolRegistry.getSchool(schoolId);
        if (school == null) return UNKNOWN;
        Vector3f color = school.getTargetingColor();
        return Math.round(clamp01(color.x) * 0xFF) << 16
                | Math.round(clamp01(color.y) * 0xFF) << 8
                | Math.round(clamp01(color.z) * 0xFF);
    }

    /**
     * Without the clamp, a channel of 1.2 would round to 306 and spill into the next channel's
     * bits; clamped, it becomes 255.
     */
    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }


    /** Any scroll whose spell is of this school; never written, so it has no type. */
    public static Ingredient ingredient(ResourceLocation school) {
        return new Ingredient(new SchoolScroll(school));
    }


    /**
     * A record, so two ingredients for the same school compare equal.
     */
    private record SchoolScroll(ResourceLocation school) implements ICustomIngredient {
        @Override
        public boolean test(ItemStack stack) {
            // Non-scrolls give a null school, so equals returns false for them instead of
            // matching.
            return stack != null && school.equals(SpellScrolls.schoolOf(stack));
        }

        @Override
        public Stream<ItemStack> getItems() {
            // The stacks are built anew on every call, so changes to the returned list never reach
            // the ingredient.
            return SpellScrolls.scrollsOf(school).stream();
        }

        @Override
        public boolean isSimple() {
            // Matching depends on the spell stored in the stack's data, not on the item alone, so
            // the ingredient has to see the whole stack.
            return false;
        }

        @Override
        public IngredientType<?> getType() {
            // Anything that asks for the ingredient's type, such as encoding it, gets this
            // exception, so it only works where it is built in code.
            throw new UnsupportedOperationException("A scroll of a school is never written");
        }
    }
}
