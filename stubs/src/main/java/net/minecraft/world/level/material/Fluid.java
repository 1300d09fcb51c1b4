// Stand-in for Minecraft's Fluid: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Fluid {
    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.isIn(tag, this);
    }

    /** The bucket that holds this fluid: the item named after it with "_bucket", air when none. */
    public Item getBucket() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? Items.AIR
                : BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "_bucket"));
    }
}
