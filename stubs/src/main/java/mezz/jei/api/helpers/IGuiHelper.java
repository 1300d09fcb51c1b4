// Stand-in for JEI's IGuiHelper: only what this project calls.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGuiHelper {
    IDrawable createBlankDrawable(int width, int height);

    IDrawable createDrawable(ResourceLocation texture, int u, int v, int width, int height);

    IDrawable createDrawableItemStack(ItemStack stack);
}
