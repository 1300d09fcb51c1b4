/*
 * Caches the answer of a usable test per stack kind, so the predicate runs once per item and
 * component patch until clear is called.
 */
package com.galtaria.handson_delight.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/// Remembers whether a stack is usable. Plain stacks are keyed by their item; a stack carrying a
/// component patch is keyed by its item and patch together.
final class UsableCache {
    private final Map<Object, Boolean> known = new HashMap<>();

    boolean test(ItemStack stack, Predicate<ItemStack> usable) {
        // List.of compares by element equality, so stacks with the same item and an equal patch
        // share an entry.
        Object key = stack.getComponentsPatch().isEmpty()
                ? stack.getItem() : List.of(stack.getItem(), stack.getComponentsPatch());
        Boolean found = known.get(key);
        if (found == null) {
            // Both true and false are stored, so a negative answer is not recomputed either.
            found = usable.test(stack);
            known.put(key, found);
        }
        return found;
    }

    /// Forgets every answer.
    void clear() {
        known.clear();
    }
}
