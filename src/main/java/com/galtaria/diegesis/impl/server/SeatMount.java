/*
 * Puts a seated user on a hidden item display entity and takes them off again. sit spawns the
 * entity below the seat point and mounts the player. It returns null, leaving nothing behind, when
 * spawning or mounting fails. leave dismounts the player onto the seat point and always discards
 * the entity.
 */
package com.galtaria.diegesis.impl.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * The invisible mount a seated user rides for the duration of their session. It is placed
 * {@link #HIPS_OVER_MOUNT} below the seat's surface point.
 */
final class SeatMount {
    /** How far below the seat's surface point the mount is placed. */
    private static final double HIPS_OVER_MOUNT = 0.4;

    private final Display.ItemDisplay entity;
    private final Vec3 surface;

    private SeatMount(Display.ItemDisplay entity, Vec3 surface) {
        this.entity = entity;
        this.surface = surface;
    }

    static SeatMount sit(ServerLevel level, ServerPlayer player, Vec3 surface) {
        // Never saved with the level.
        Display.ItemDisplay entity = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level) {
            @Override
            public boolean shouldBeSaved() {
                return false;
            }
        };
        // Example: a surface point at y 64.5 puts the mount at y 64.1.
        entity.setPos(surface.x, surface.y - HIPS_OVER_MOUNT, surface.z);
        if (!level.addFreshEntity(entity)) {
            return null;
        }
        // Takes the player off any current vehicle first. The forced startRiding then mounts them
        // onto this entity.
        player.stopRiding();
        if (!player.startRiding(entity, true)) {
            // Removes the spawned entity so that a failed mount leaves nothing behind.
            entity.discard();
            return null;
        }
        return new SeatMount(entity, surface);
    }

    /** Steps the player off to the seat's surface point and removes the mount. */
    void leave(ServerPlayer player) {
        // The player is only dismounted and teleported while still riding this mount. The entity
        // is discarded either way.
        if (player.getVehicle() == entity) {
            player.stopRiding();
            if (player.isAlive() && !player.hasDisconnected()) {
                player.teleportTo(surface.x, surface.y, surface.z);
            }
        }
        entity.discard();
    }
}
