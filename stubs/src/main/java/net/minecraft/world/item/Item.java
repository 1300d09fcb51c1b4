// Stand-in for Minecraft's Item: only what this project calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final Properties properties;

    public Item() {
        this(64);
    }

    public Item(int maxStackSize) {
        this(new Properties().stacksTo(maxStackSize));
    }

    public Item(Properties properties) {
        this.properties = properties;
        this.maxStackSize = properties.stacksTo;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Map<DataComponentType<?>, Object> components() {
        return properties.components;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public Item getCraftingRemainingItem() {
        return properties.remainder;
    }

    public boolean hasCraftingRemainingItem() {
        return properties.remainder != null;
    }

    /**
     * Always NONE in this stub, even for an item with a food component; Minecraft's Item gives EAT
     * for food.
     */
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** Using the item on a block; a plain item does nothing there. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private int stacksTo = 64;
        private Item remainder;

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            stacksTo = size;
            return this;
        }

        public Properties craftRemainder(Item item) {
            remainder = item;
            return this;
        }
    }
}
