// Stand-in for Minecraft's MultiPart: only what this project calls.
package net.minecraft.client.renderer.block.model.multipart;

import com.google.gson.JsonArray;

import net.minecraft.client.resources.model.UnbakedModel;

/** A block state file's parts, each applied where its condition holds; choosing them is the host's. */
public record MultiPart(JsonArray parts) implements UnbakedModel {
}
