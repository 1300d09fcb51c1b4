// Stand-in for Youkai's Homecoming's steamer rack data: what this project reads by name (list, its places' stack, progress and id, upwardHeat, downwardHeat, isValid, tryAddItemAt, tryTakeItemAt).
package dev.xkmc.youkaishomecoming.content.pot.steamer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** One rack of a steamer: four places, each steaming one item by its steaming recipe, and the heat it gets. */
public class RackData {
    public final Place[] list = {new Place(), new Place(), new Place(), new Place()};
    public double upwardHeat;
    public double downwardHeat;

    /** One place on the rack: the item, how long it has steamed, and the recipe steaming it (null when none). */
    public static class Place {
        public ItemStack stack = ItemStack.EMPTY;
        public double progress;
        public ResourceLocation id;
    }

    static RecipeHolder<SteamingRecipe> recipe(Level level, ItemStack stack) {
        return level.getRecipeManager().getRecipeFor(SteamingRecipe.TYPE, new SingleRecipeInput(stack), level).orElse(null);
    }

    /** What a steaming recipe takes. */
    public static boolean isValid(Level level, ItemStack stack) {
        return !stack.isEmpty() && recipe(level, stack) != null;
    }

    /** The place a point over the block falls in: 0 north-west, 1 north-east, 2 south-east, 3 south-west. */
    private static int placeAt(SteamerBlockEntity steamer, Vec3 at) {
        boolean east = at.x - steamer.getBlockPos().getX() >= 0.5;
        boolean south = at.z - steamer.getBlockPos().getZ() >= 0.5;
        return south ? (east ? 2 : 3) : (east ? 1 : 0);
    }

    /** Lays one of {@code stack} on the empty place at the point. */
    public boolean tryAddItemAt(SteamerBlockEntity steamer, Level level, ItemStack stack, Vec3 at, Player player) {
        Place place = list[placeAt(steamer, at)];
        if (!place.stack.isEmpty()) return false;
        RecipeHolder<SteamingRecipe> recipe = recipe(level, stack);
        if (recipe == null) return false;
        place.id = recipe.id();
        place.progress = 0;
        place.stack = stack.split(1);
        steamer.setChanged();
        return true;
    }

    /** Hands what lies at the point to the player. */
    public boolean tryTakeItemAt(SteamerBlockEntity steamer, Level level, Vec3 at, Player player, InteractionHand hand) {
        Place place = list[placeAt(steamer, at)];
        if (place.stack.isEmpty()) return false;
        if (!player.getInventory().add(place.stack)) player.drop(place.stack, false);
        place.stack = ItemStack.EMPTY;
        place.id = null;
        place.progress = 0;
        steamer.setChanged();
        return true;
    }
}
