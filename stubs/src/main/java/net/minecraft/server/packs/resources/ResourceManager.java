// Stand-in for Minecraft's ResourceManager: only what this project calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import java.util.List;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under `directory` (in any namespace) whose id passes `filter`, by id. */
    Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter);

    /** Every pack's copy of the file, from the bottom pack to the top one. */
    default List<Resource> getResourceStack(ResourceLocation id) {
        return getResource(id).map(List::of).orElse(List.of());
    }
}
