// Stand-in for Minecraft's UnbakedModel: only what this project calls.
package net.minecraft.client.resources.model;

/** A model as read, before it is baked; baking is the host's. */
public interface UnbakedModel {
}
