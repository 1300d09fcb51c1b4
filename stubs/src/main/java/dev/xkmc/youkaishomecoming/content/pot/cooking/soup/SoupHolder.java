// Stand-in for Youkai's Homecoming's SoupHolder: only what this project calls; the soup a pot holds now and the one it turns to.
package dev.xkmc.youkaishomecoming.content.pot.cooking.soup;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SoupHolder {
    public Soup current;
    public Soup next;
    public final List<ItemEntry> floatingItems = new ArrayList<>();

    public SoupHolder(Soup current) {
        this.current = current;
        this.next = current;
    }

    /** How far the soup has turned from the current one to the next; the pot's own timing is not rebuilt here. */
    public float getProgress(float partialTick) {
        return current == next ? 1f : 0f;
    }

    /** A soup and the time it was set (this stand-in's name: the project names only its members). */
    public record Soup(ResourceLocation id, long time) {
    }

    public record ItemEntry(ItemStack stack, int time) {
    }
}
