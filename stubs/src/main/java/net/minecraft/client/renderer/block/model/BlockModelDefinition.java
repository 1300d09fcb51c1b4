// Stand-in for Minecraft's BlockModelDefinition: only what this project calls.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.client.renderer.block.model.multipart.MultiPart;

/** A block state file: its variants or its multipart. */
public class BlockModelDefinition {
    private final MultiPart multiPart;

    private BlockModelDefinition(MultiPart multiPart) {
        this.multiPart = multiPart;
    }

    public static BlockModelDefinition fromJsonElement(JsonElement json) {
        if (!json.isJsonObject()) throw new JsonParseException("A block state file is an object");
        JsonObject object = json.getAsJsonObject();
        // Variants are not read here, only multipart; the game parses both.
        return new BlockModelDefinition(object.has("multipart") ? new MultiPart(object.getAsJsonArray("multipart")) : null);
    }

    public boolean isMultiPart() {
        return multiPart != null;
    }

    public MultiPart getMultiPart() {
        return multiPart;
    }
}
