/*
 * Replaces the cooking pot, oven and vat block models with multipart definitions shipped inside
 * this mod's own jar. register() installs a single ModelLoadingPlugin, and only if at least one of
 * the three features is enabled. When models load, each enabled block goes through resolve().
 * resolve() first calls read(), which locates the JSON in the mod container, reads it as a vanilla
 * block state definition and maps every block state to its multipart model. Any failure
 * along that path yields an empty Optional. The block then keeps whatever models it would
 * otherwise have.
 */
package com.galtaria.handson_delight.fabric;

import com.google.gson.JsonParser;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.station.OvenStation;
import com.galtaria.handson_delight.station.VatStation;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.block.model.BlockModelDefinition;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The pot, oven and vat models, read from the mod's own multipart block state
 * files and handed to Fabric's block state resolver.
 *
 * <p>A file that cannot be read is logged and its block keeps its usual models.
 */
final class PotModels {

    /**
     * These are paths inside the mod's own container, looked up with findPath rather than through
     * the resource manager.
     */
    private static final String FILE =
            "pot_pack/assets/farmersdelight/blockstates/cooking_pot.json";
    private static final String OVEN_FILE =
            "pot_pack/assets/culturaldelights/blockstates/oven.json";
    private static final String VAT_FILE =
            "pot_pack/assets/culturaldelights/blockstates/vat.json";

    private PotModels() { }

    static void register() {
        // When all three features are off, the plugin is never registered.
        if (!HandsOnConfig.cookingPot() && !HandsOnConfig.oven() && !HandsOnConfig.vat()) {
            return;
        }
        // The lambda runs later, when models are loaded, and checks each feature flag again per
        // block.
        ModelLoadingPlugin.register(context -> {
            if (HandsOnConfig.cookingPot()) {
                resolve(context, FarmersDelightContent.COOKING_POT.get(), FILE);
            }
            if (HandsOnConfig.oven()) {
                resolve(context, OvenStation.OVEN.get(), OVEN_FILE);
            }
            if (HandsOnConfig.vat()) {
                resolve(context, VatStation.VAT.get(), VAT_FILE);
            }
        });
    }

    private static void resolve(
            ModelLoadingPlugin.Context context, Block block, String file
    ) {
        // A block that resolves to air is skipped, so no models are read or registered for it.
        if (block == Blocks.AIR) {
            return;
        }
        Optional<Map<BlockState, UnbakedModel>> models = read(block, file);
        if (models.isEmpty()) {
            return;
        }
        try {
            // The resolver receives every state-to-model pair that read() produced. States missing
            // from the map get no model from this resolver.
            context.registerBlockStateResolver(block, resolver ->
                    models.get().forEach(resolver::setModel));
        } catch (IllegalArgumentException e) {
            // Another mod already resolves this block's models; those are kept.
            HandsOnDelight.LOGGER.warn("The models of {} are resolved by another mod;"
                    + " this mod's are not used", block, e);
        }
    }

    private static Optional<Map<BlockState, UnbakedModel>> read(Block block, String name) {
        // The lookup goes through the container with id handson_delight. An empty result covers
        // both a missing container and a missing file.
        Optional<Path> file = FabricLoader.getInstance()
                .getModContainer("handson_delight")
                .flatMap(mod -> mod.findPath(name));
        if (file.isEmpty()) {
            HandsOnDelight.LOGGER.error("{} is missing from the mod", name);
            return Optional.empty();
        }
        try (Reader reader = Files.newBufferedReader(file.get())) {
            // A malformed JSON file or a failed read throws a RuntimeException. The catch below
            // handles both.
            BlockModelDefinition definition = BlockModelDefinition.fromJsonElement(JsonParser.parseReader(reader));
            // The definition holds either variants or a multipart, and only the
            // multipart case is used.
            if (!definition.isMultiPart()) {
                // Only multipart files are used.
                HandsOnDelight.LOGGER.error("{} is no multipart", name);
                return Optional.empty();
            }
            // Every state in the block's state definition is mapped to the multipart model, which
            // picks its parts per state when baked.
            return Optional.of(block.getStateDefinition().getPossibleStates().stream()
                    .collect(Collectors.toMap(Function.identity(), state -> definition.getMultiPart())));
        } catch (IOException | RuntimeException e) {
            // Read and parse errors are logged here, and the empty result leaves the block
            // untouched.
            HandsOnDelight.LOGGER.error("Cannot read {}", name, e);
            return Optional.empty();
        }
    }
}
