/*
 * Picks the item stack to draw in an empty slot. `shown` uses the node's ghost list when it has
 * one, otherwise it parses the slot's string entries through `resolve`, then picks one entry by
 * dividing scene time by the slot's period and wrapping with floorMod. Tag entries expand through
 * `tagged`, which keeps each expansion in a static map stamped with the wall-clock time. Malformed
 * entries are logged through a static set, so each bad string warns at most once for the life of
 * the class.
 */
package com.galtaria.diegesis.impl.client.render;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.scene.SlotBinding;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Resolves what a slot shows when it is empty: item ids and tags, cycled over the scene's
 *  clock. */
final class SlotGhosts {

    private SlotGhosts() {
    }

    /** The ghost to draw at {@code time} seconds, or {@link ItemStack#EMPTY} for none. The node's
     *  own ghost items are used when present, otherwise the slot's ghost entries are resolved. */
    static ItemStack shown(NodeInstance node, SlotBinding slot, float time) {
        List<ItemStack> stacks = node.ghostItems();
        // Only a null list falls through; an empty node list hides the slot's entries and shows
        // nothing.
        if (stacks == null) stacks = resolve(slot.ghost());
        if (stacks.isEmpty()) return ItemStack.EMPTY;
        // Example: time 7.5, period 2 gives floor(3.75)=3, and 3 floorMod 3 stacks = 0. floorMod
        // keeps negative times in range: time -1 gives floor(-0.5)=-1, then floorMod(-1, 3)=2.
        int frame = Math.floorMod((int) Math.floor(time / slot.ghostPeriod()), stacks.size());
        return stacks.get(frame);
    }

    /** Entries are item ids or {@code #namespace:tag}, any mix. Tag expansion is cached for a
     *  short time, since it walks the whole item registry. Malformed entries are dropped, logged
     *  once per string; air is skipped. */
    private static List<ItemStack> resolve(List<String> entries) {
        if (entries.isEmpty()) return List.of();
        List<ItemStack> stacks = new ArrayList<>();
        for (String entry : entries) {
            boolean tag = entry.startsWith("#");
            // Only tag entries lose their leading '#'. tryParse returns null instead of throwing
            // for a malformed id.
            Identifier id = Identifier.tryParse(tag ? entry.substring(1) : entry);
            if (id == null) {
                warn(entry);
                continue;
            }
            if (tag) {
                stacks.addAll(tagged(TagKey.create(Registries.ITEM, id)));
            } else {
                Item item = BuiltInRegistries.ITEM.getValue(id);
                // An unknown id resolves to the registry default, air, so it is skipped here
                // without a warning.
                if (item != Items.AIR) stacks.add(item.getDefaultInstance());
            }
        }
        return stacks;
    }

    private record Tagged(List<ItemStack> stacks, long at) {}

    private static final Map<TagKey<Item>, Tagged> TAGGED = new HashMap<>();
    /** How long an expanded tag is reused before the registry is walked again. */
    private static final long TAG_KEPT_MS = 5_000L;

    private static List<ItemStack> tagged(TagKey<Item> tag) {
        long now = System.currentTimeMillis();
        Tagged known = TAGGED.get(tag);
        // A cached expansion younger than TAG_KEPT_MS is reused. An older one is rebuilt and
        // overwritten, never removed.
        if (known != null && now - known.at() < TAG_KEPT_MS) return known.stacks();
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item.builtInRegistryHolder().is(tag)) stacks.add(item.getDefaultInstance());
        }
        // The map gets an immutable copy, so a later caller cannot change the cached entry. This
        // call returns the fresh list, which resolve only reads through addAll.
        TAGGED.put(tag, new Tagged(List.copyOf(stacks), now));
        return stacks;
    }

    private static final Set<String> WARNED = new HashSet<>();

    private static void warn(String entry) {
        // Set.add returns false for a string already seen, which suppresses the repeat log.
        if (WARNED.add(entry)) {
            DiegesisMod.LOGGER.warn("Slot ghost '{}' is neither an item id nor a #tag", entry);
        }
    }
}
