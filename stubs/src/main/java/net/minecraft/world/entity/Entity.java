// Stand-in for Minecraft's Entity: only what this project calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private final Level level;
    private final UUID uuid = UUID.randomUUID();

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }
}
