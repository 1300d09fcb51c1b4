// Stand-in for Minecraft's SoundEvents: only what this project calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ITEM_PICKUP = SoundEvent.createVariableRangeEvent(
            ResourceLocation.withDefaultNamespace("entity.item.pickup"));

    private SoundEvents() {}
}
