/*
 * Generates a getter for the Minecraft client's private itemColors field, which holds the item
 * colour handlers.
 */
package com.galtaria.handson_delight.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColors;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the client's item colours.
 */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {

    @Accessor("itemColors")
    ItemColors handson$itemColors();
}
