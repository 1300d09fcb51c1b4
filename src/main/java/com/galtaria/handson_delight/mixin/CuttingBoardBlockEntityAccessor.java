/*
 * Generates a setter that writes directly to the cutting board block entity's isItemCarvingBoard
 * field.
 */
package com.galtaria.handson_delight.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;

/**
 * remap = false keeps the field name as spelled.
 */
@Mixin(value = CuttingBoardBlockEntity.class, remap = false)
public interface CuttingBoardBlockEntityAccessor {

    /** Writes the board's isItemCarvingBoard field. */
    @Accessor("isItemCarvingBoard")
    void handson$writeCarving(boolean carving);
}
