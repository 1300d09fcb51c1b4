// Stand-in for Barbeque's Delight's SeasoningItem: only what this project calls (canSprinkle, sprinkle) and the seasoning it leaves on a skewer.
package com.mao.barbequesdelight.content.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Sprinkled on a skewer that has none yet, it marks the skewer with itself and is used up one at a time. */
public class SeasoningItem extends Item {
    /** {@code barbequesdelight:seasoning}: the seasoning on a skewer. */
    public static final DataComponentType<SeasoningItem> SEASONING = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("barbequesdelight", "seasoning"), new DataComponentType<>("barbequesdelight:seasoning"));

    public boolean canSprinkle(ItemStack skewer) {
        return !skewer.isEmpty() && !skewer.has(SEASONING);
    }

    public void sprinkle(ItemStack seasoning, Vec3 at, ItemStack skewer, Player player, InteractionHand hand) {
        if (!canSprinkle(skewer)) return;
        skewer.set(SEASONING, this);
        if (!player.getAbilities().instabuild) seasoning.shrink(1);
    }
}
