// Stand-in for Minecraft's Display: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Entities that only show something. */
public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(level);
    }

    /** Shows an item. */
    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
