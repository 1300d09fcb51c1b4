// Stand-in for Minecraft's EntityType: only what this project calls.
package net.minecraft.world.entity;

/** A kind of entity. */
public final class EntityType<T extends Entity> {
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>();

    private EntityType() {}
}
