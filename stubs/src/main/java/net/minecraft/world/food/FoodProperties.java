// Stand-in for Minecraft's FoodProperties: only what this project calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {
}
