// Stand-in for Minecraft's MinecraftServer: only what this project calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A server; it ticks when told. */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final String RECIPES = "recipe";
    private static final String JSON = ".json";
    private static final String ITEM_TAGS = "tags/item";
    private static final String BLOCK_TAGS = "tags/block";
    private static final String FLUID_TAGS = "tags/fluid";
    private static final String ITEM_DATA_MAPS = "data_maps/item";

    private int tickCount;
    private final PlayerList playerList = new PlayerList();
    /** The data packs: the data folders of the mods and the game on the class path. */
    private final ReloadableResourceManager resources = new ReloadableResourceManager(PackType.SERVER_DATA);
    private final RecipeManager recipes = new RecipeManager(RegistryAccess.EMPTY);

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void tick() {
        tickCount++;
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    /**
     * Reads the data packs, as the server does when it starts and on a reload: the item, block and fluid tags are
     * bound to what their files name ({@code data/<namespace>/tags/item/<path>.json}, {@code tags/block}, {@code
     * tags/fluid}), NeoForge's item data maps ({@code data/<namespace>/data_maps/item/<path>.json}) to the items
     * their {@code values} name, the recipe manager
     * applies every recipe file ({@code data/<namespace>/recipe/<path>.json} as {@code
     * <namespace>:<path>}), then the players are sent the new data.
     */
    public void reloadResources() {
        BuiltInRegistries.ITEM.bindTags(tags(ITEM_TAGS, BuiltInRegistries.ITEM));
        BuiltInRegistries.BLOCK.bindTags(tags(BLOCK_TAGS, BuiltInRegistries.BLOCK));
        BuiltInRegistries.FLUID.bindTags(tags(FLUID_TAGS, BuiltInRegistries.FLUID));
        Map<ResourceLocation, JsonObject> dataMaps = new LinkedHashMap<>();
        read(ITEM_DATA_MAPS).forEach((id, file) -> dataMaps.put(id, file.getAsJsonObject().getAsJsonObject("values")));
        BuiltInRegistries.ITEM.bindDataMaps(dataMaps);
        recipes.apply(read(RECIPES), resources, ProfilerFiller.EMPTY);
        playerList.reloadResources();
    }

    /**
     * The tags of a registry that the data packs' files under {@code folder} define, each bound to the
     * entries its file names: an id, or {@code {"id": ..., "required": false}}, an optional entry,
     * left out when nothing is registered under it; a required entry that is missing fails its tag,
     * which is logged and left out.
     */
    private <T> Map<TagKey<T>, Set<T>> tags(String folder, Registry<T> registry) {
        Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();
        read(folder).forEach((id, file) -> {
            Set<T> values = new LinkedHashSet<>();
            for (JsonElement value : file.getAsJsonObject().getAsJsonArray("values")) {
                JsonObject entry = value.isJsonObject() ? value.getAsJsonObject() : null;
                ResourceLocation name = ResourceLocation.parse((entry == null ? value : entry.get("id")).getAsString());
                Optional<T> found = registry.getOptional(name);
                if (found.isPresent()) {
                    values.add(found.get());
                } else if (entry == null || !entry.has("required") || entry.get("required").getAsBoolean()) {
                    LOGGER.error("Couldn't load tag {} as it is missing the required entry {}", id, name);
                    return;
                }
            }
            tags.put(TagKey.create(registry.key(), id), values);
        });
        return tags;
    }

    /** The JSON files of the data packs under a folder, by {@code <namespace>:<path>} below it. */
    private Map<ResourceLocation, JsonElement> read(String folder) {
        Map<ResourceLocation, JsonElement> json = new LinkedHashMap<>();
        resources.listResources(folder, file -> file.getPath().endsWith(JSON)).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(folder.length() + 1, path.length() - JSON.length()));
            try (Reader reader = resource.openAsReader()) {
                json.put(id, JsonParser.parseReader(reader));
            } catch (IOException | JsonParseException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        return json;
    }
}
