/*
 * add runs for each pack finder event and, for client resources, registers a pack whose files come
 * from the pot_pack folder inside this mod's jar. Those files are served through OnlyThePot, which
 * filters every read and listing through shown. shown reads the config each time it is asked, so a
 * file is served or hidden by the config value at the moment it is read, not when the pack was
 * added.
 */
package com.galtaria.handson_delight.neoforge;

import com.galtaria.handson_delight.HandsOnConfig;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * A hidden client resource pack, placed on top, that replaces the stations' blockstates and the
 * dyed cooking pot models, each only while its station is enabled in the config.
 */
final class PotPack {
    private static final String ID = "handson_delight_pot";
    private static final String FOLDER = "pot_pack";

    /**
     * Keys are full resource paths, so a lookup matches one blockstate file exactly; several mods'
     * pots share the cookingPot switch, and both kettles share the kettle switch.
     */
    private static final Map<ResourceLocation, BooleanSupplier> STATES = Map.of(
            rl("farmersdelight", "blockstates/cooking_pot.json"), HandsOnConfig::cookingPot,
            rl("minersdelight", "blockstates/copper_pot.json"), HandsOnConfig::cookingPot,
            rl("dungeonsdelight", "blockstates/monster_pot.json"), HandsOnConfig::cookingPot,
            rl("culturaldelights", "blockstates/oven.json"), HandsOnConfig::oven,
            rl("culturaldelights", "blockstates/vat.json"), HandsOnConfig::vat,
            rl("farmersrespite", "blockstates/kettle.json"), HandsOnConfig::kettle,
            rl("farmers_spell", "blockstates/alchemist_pot.json"), HandsOnConfig::cookingPot,
            rl("youkaisfeasts", "blockstates/kettle.json"), HandsOnConfig::kettle);

    // Dyed pot models are shown whenever the cooking pot station is enabled.
    private static final String DYED_NAMESPACE = "vanilladelight";
    /**
     * Prefix of the dyed model paths; any file under models/block whose name starts with
     * cooking_pot_ in the dyed namespace matches.
     */
    private static final String DYED_MODELS = "models/block/cooking_pot_";

    /**
     * Only these namespaces are reported and listed, so every namespace used in STATES, plus the
     * dyed one, must be here or its files are never listed.
     */
    private static final Set<String> NAMESPACES = Set.of("farmersdelight", "minersdelight", "dungeonsdelight",
            "culturaldelights", "farmersrespite", "farmers_spell", "youkaisfeasts", DYED_NAMESPACE);

    private PotPack() {}

    private static ResourceLocation rl(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    static void add(AddPackFindersEvent event) {
        // Data packs get nothing, and no pack is added while every station is off. With only the
        // oven enabled, the pack is still added but serves just the oven blockstate.
        if (event.getPackType() != PackType.CLIENT_RESOURCES
                || STATES.values().stream().noneMatch(BooleanSupplier::getAsBoolean)) {
            return;
        }
        // The pack's root is the pot_pack folder at the top of this mod's own jar.
        var root = ModList.get().getModFileById("handson_delight").getFile()
                .getSecureJar().getRootPath().resolve(FOLDER);
        var location = new PackLocationInfo(ID, Component.literal("Hands-On Delight: cooking pot"),
                PackSource.BUILT_IN, Optional.empty());
        // Both ways of opening the pack return the same filtered resources, whether or not
        // metadata is supplied.
        var supplier = new Pack.ResourcesSupplier() {
            @Override
            public OnlyThePot openPrimary(PackLocationInfo info) {return new OnlyThePot(info, root);}
            @Override
            public OnlyThePot openFull(PackLocationInfo info, Pack.Metadata metadata) {return new OnlyThePot(info, root);}
        };
        var metadata = new Pack.Metadata(location.title(), PackCompatibility.COMPATIBLE,
                FeatureFlagSet.of(), List.of());
        // The selection config marks the pack required and fixed at the top, so its files take
        // precedence over the target mods' own.
        var pack = new Pack(location, supplier, metadata, new PackSelectionConfig(true, Pack.Position.TOP, true));
        // Hidden, so the pack does not show up in the pack selection screen.
        event.addRepositorySource(consumer -> consumer.accept(pack.hidden()));
    }

    /**
     * Serves only client resources in the known namespaces, and of those only the files whose
     * station is enabled.
     */
    private static final class OnlyThePot extends PathPackResources {
        OnlyThePot(PackLocationInfo info, Path root) {
            super(info, root);
        }

        @Override
        public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
            // Returning null makes the file look absent, so the target mod's own file is used
            // instead.
            return type == PackType.CLIENT_RESOURCES && shown(location)
                    ? super.getResource(type, location) : null;
        }

        @Override
        public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
            // Nothing is listed for other pack types or namespaces. Within the known namespaces,
            // each found file must pass shown before it reaches output.
            if (type != PackType.CLIENT_RESOURCES || !NAMESPACES.contains(namespace)) return;
            super.listResources(type, namespace, path,
                    (location, supplier) -> { if (shown(location)) output.accept(location, supplier); });
        }

        @Override
        public Set<String> getNamespaces(PackType type) {
            return type == PackType.CLIENT_RESOURCES ? NAMESPACES : Set.of();
        }

        private static boolean shown(ResourceLocation location) {
            // A blockstate in STATES follows its own switch. Anything else is shown only if it is
            // a dyed pot model and the cooking pot station is on, so other files in the folder are
            // never served.
            BooleanSupplier applies = STATES.get(location);
            if (applies != null) return applies.getAsBoolean();
            return HandsOnConfig.cookingPot() && DYED_NAMESPACE.equals(location.getNamespace())
                    && location.getPath().startsWith(DYED_MODELS);
        }
    }
}
