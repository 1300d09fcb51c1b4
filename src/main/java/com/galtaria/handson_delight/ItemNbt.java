/*
 * Converts item stacks to and from NBT through the ItemStack codecs, using a serialization context
 * built from the given registries so registry references can be written and resolved. An empty
 * stack is stored as an empty compound, and an empty compound reads back as an empty stack, so
 * empty stacks round-trip without the codec.
 */
package com.galtaria.handson_delight;

import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Saves item stacks to tags and reads them back through the item codecs. */
public final class ItemNbt {
    private ItemNbt() {
    }

    /** An empty stack saves as an empty tag. */
    public static Tag save(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        // getOrThrow makes a stack the codec rejects throw instead of yielding a partial tag.
        return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .getOrThrow();
    }

    /** An empty or unreadable tag gives an empty stack. */
    public static ItemStack parse(HolderLookup.Provider registries, Tag tag) {
        if (tag instanceof CompoundTag empty && empty.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // OPTIONAL_CODEC also accepts an empty stack; a failed parse is dropped by result() and
        // gives EMPTY without any log.
        return ItemStack.OPTIONAL_CODEC
                .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                .result()
                .orElse(ItemStack.EMPTY);
    }

    public static ItemStack parse(HolderLookup.Provider registries, Optional<? extends Tag> tag) {
        // An absent Optional gives EMPTY without touching the codec.
        return tag.map(found -> parse(registries, found)).orElse(ItemStack.EMPTY);
    }
}
