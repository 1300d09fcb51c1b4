// Stand-in for Iron's Spellbooks' ISpellContainer: only what this project calls; the mod's spell storage on items is not rebuilt, so no stack holds one.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    SpellData getSpellAtIndex(int index);

    static ISpellContainer get(ItemStack stack) {
        return null;
    }

    static void createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
    }
}
