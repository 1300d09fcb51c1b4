// Stand-in for Minecraft's EntityType: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;

/** A kind of entity. */
public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item");
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("item_display");
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("player");

    private final String name;

    private EntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
