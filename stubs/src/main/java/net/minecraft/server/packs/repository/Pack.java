// Stand-in for Minecraft's Pack: only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * Unlike Minecraft's Pack, this stub has no getters such as getId or getTitle; open asks the
 * supplier's openFull for the pack's files with its metadata, as the game does.
 */
public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;
    private final boolean hidden;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this(location, resources, metadata, selectionConfig, false);
    }

    private Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata,
            PackSelectionConfig selectionConfig, boolean hidden) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
        this.hidden = hidden;
    }

    /** The same pack, left out of the pack selection screen. */
    public Pack hidden() {
        return new Pack(location, resources, metadata, selectionConfig, true);
    }

    /** Whether the pack is always selected. */
    public boolean isRequired() {
        return selectionConfig.required();
    }

    /** The pack's files, opened with its metadata. */
    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    public record Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures,
            List<String> overlays) {
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
