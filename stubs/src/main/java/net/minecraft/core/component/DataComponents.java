// Stand-in for Minecraft's DataComponents: only what this project calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;

public final class DataComponents {
    /**
     * Built with no codec and registered nowhere, unlike Minecraft's; codecOrThrow throws for
     * each.
     */
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("max_damage");
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food");
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = new DataComponentType<>("block_state");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("potion_contents");

    private DataComponents() {
    }
}
