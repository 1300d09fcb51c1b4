// Stand-in for Fabric API's ResourceLoader: only what this project calls.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

/** The reload listeners of one pack type, by id. */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final Map<ResourceLocation, PreparableReloadListener> listeners = new LinkedHashMap<>();
    private final PackType type;

    private ResourceLoader(PackType type) {
        this.type = type;
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, ResourceLoader::new);
    }

    /** A client resource listener joins the client's resource manager, which runs it on each reload. */
    public void registerReloadListener(ResourceLocation id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Reload listener " + id + " is already registered");
        }
        if (type == PackType.CLIENT_RESOURCES) {
            ((ReloadableResourceManager) Minecraft.getInstance().getResourceManager()).registerReloadListener(listener);
        }
    }
}
