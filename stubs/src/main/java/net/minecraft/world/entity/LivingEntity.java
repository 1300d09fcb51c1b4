// Stand-in for Minecraft's LivingEntity: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(Level level) {
        super(level);
    }
}
