/*
 * Wires this mod's client side into DiegesisClient. init maps each station ID to a behavior
 * factory, registers the liquids' looks, and builds the particle styles. The static queries after
 * it read DiegesisClient's station views by block position, and loggedOut resets the board state
 * and the recipes that are held on the client.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisClient;
import com.galtaria.diegesis.api.client.LiquidLook;
import com.galtaria.diegesis.api.client.ParticleStyle;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.assembly.BoardDishes;
import com.galtaria.handson_delight.station.BasinStation;
import com.galtaria.handson_delight.station.BowlStation;
import com.galtaria.handson_delight.station.ChoppingBlockStation;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.CuisineBoardStation;
import com.galtaria.handson_delight.station.CuttingBoardStation;
import com.galtaria.handson_delight.station.EdVatStation;
import com.galtaria.handson_delight.station.GrillStation;
import com.galtaria.handson_delight.station.KegStation;
import com.galtaria.handson_delight.station.KettleStation;
import com.galtaria.handson_delight.station.MeltingPotLogic;
import com.galtaria.handson_delight.station.MeltingPotStation;
import com.galtaria.handson_delight.station.OvenStation;
import com.galtaria.handson_delight.station.SkilletStation;
import com.galtaria.handson_delight.station.SteamerStation;
import com.galtaria.handson_delight.station.StoveStation;
import com.galtaria.handson_delight.station.VatLogic;
import com.galtaria.handson_delight.station.VatStation;
import com.galtaria.handson_delight.station.YoukaiPotStation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers this mod's station behaviors, liquids and particles with {@link DiegesisClient}.
 */
public final class HandsOnDelightClient {

    // The mod's particles.
    public static final ResourceLocation OIL_POP = HandsOnDelight.id("oil_pop");
    public static final ResourceLocation FAT = HandsOnDelight.id("fat");
    public static final ResourceLocation PAN_SMOKE = HandsOnDelight.id("pan_smoke");
    public static final ResourceLocation SCROLL_FLAME = HandsOnDelight.id("scroll_flame");
    public static final ResourceLocation HEAT = HandsOnDelight.id("heat");
    public static final ResourceLocation GRAIN = HandsOnDelight.id("grain");
    /**
     * This belongs to the diegesis namespace rather than this mod's, and it supplies the
     * whole-bubble frames of OIL_POP.
     */
    private static final ResourceLocation DIEGESIS_BUBBLE = ResourceLocation.fromNamespaceAndPath("diegesis", "bubble");

    private HandsOnDelightClient() {}

    public static void init() {
        // The plain pot uses the constructor reference; the three variants pass a
        // PotBehavior.Shape so that one behavior class draws all four pots.
        DiegesisClient.registerBehavior(CookingPotStation.ID, PotBehavior::new);
        DiegesisClient.registerBehavior(CookingPotStation.COPPER_ID,
                station -> new PotBehavior(station, PotBehavior.Shape.COPPER_POT));
        DiegesisClient.registerBehavior(CookingPotStation.MONSTER_ID,
                station -> new PotBehavior(station, PotBehavior.Shape.MONSTER_POT));
        DiegesisClient.registerBehavior(CookingPotStation.ALCHEMIST_ID,
                station -> new PotBehavior(station, PotBehavior.Shape.ALCHEMIST_POT));
        // All three keg IDs use KegBehavior, each through a different factory method.
        DiegesisClient.registerBehavior(KegStation.ID, KegBehavior::lying);
        DiegesisClient.registerBehavior(KegStation.STANDING_ID, KegBehavior::standing);
        DiegesisClient.registerBehavior(KegStation.TANK_ID, KegBehavior::tank);
        DiegesisClient.registerLiquid(HandsOnDelight.id("drink"), LiquidLook.of(0xC0B08850));
        // Registers the keg's own liquids alongside the drink liquid above.
        KegLiquids.register();

        DiegesisClient.registerBehavior(OvenStation.ID, OvenBehavior::new);
        DiegesisClient.registerBehavior(VatStation.ID, VatBehavior::new);
        DiegesisClient.registerBehavior(KettleStation.ID, KettleBehavior::new);
        // The youkai kettle shares KettleBehavior with the plain kettle.
        DiegesisClient.registerBehavior(KettleStation.YOUKAI_ID, KettleBehavior::new);
        DiegesisClient.registerBehavior(GrillStation.ID, GrillBehavior::new);
        DiegesisClient.registerBehavior(BasinStation.ID, BasinBehavior::new);
        DiegesisClient.registerLiquid(VatLogic.BREW_LIQUID, LiquidLook.of(0xD0B8D8F0));
        // Unlike the other liquids, cream is built with the full LiquidLook constructor, naming
        // the vanilla snow block texture.
        DiegesisClient.registerLiquid(VatLogic.CREAM_LIQUID,
                new LiquidLook(0xFFF6EEDC, ResourceLocation.withDefaultNamespace("block/snow"), false, 0.95f));
        DiegesisClient.registerBehavior(CuisineBoardStation.ID, CuisineBehavior::new);
        DiegesisClient.registerLiquid(YoukaiPotBehavior.SOUP_LIQUID, LiquidLook.of(0x96FFFFFF));
        // The three youkai pot IDs share one behavior class and differ only by Size.
        DiegesisClient.registerBehavior(YoukaiPotStation.SMALL_ID, station -> new YoukaiPotBehavior(station, YoukaiPotBehavior.Size.SMALL));
        DiegesisClient.registerBehavior(YoukaiPotStation.SHORT_ID, station -> new YoukaiPotBehavior(station, YoukaiPotBehavior.Size.SHORT));
        DiegesisClient.registerBehavior(YoukaiPotStation.STOCKPOT_ID, station -> new YoukaiPotBehavior(station, YoukaiPotBehavior.Size.STOCKPOT));
        DiegesisClient.registerBehavior(SteamerStation.ID, SteamerBehavior::new);
        DiegesisClient.registerBehavior(CuttingBoardStation.ID, BoardBehavior::new);
        DiegesisClient.registerBehavior(SkilletStation.ID, SkilletBehavior::new);
        DiegesisClient.registerBehavior(StoveStation.ID, StoveBehavior::new);
        // Broth is the only liquid here that also calls thick, with 0.6.
        DiegesisClient.registerLiquid(HandsOnDelight.id("broth"), LiquidLook.of(0xE0B0A070).thick(0.6f));
        DiegesisClient.registerBehavior(BowlStation.ID, BowlBehavior::new);
        DiegesisClient.registerLiquid(BowlStation.BATTER_LIQUID, LiquidLook.of(0xFFE8DCC0));
        DiegesisClient.registerBehavior(MeltingPotStation.ID, MeltingPotBehavior::new);
        DiegesisClient.registerLiquid(MeltingPotLogic.MELTED_LIQUID, LiquidLook.of(0xFFF4F0E8));
        DiegesisClient.registerBehavior(EdVatStation.ID, EdVatBehavior::new);
        // The chopping block is a cutting board on a stump, and looks like one.
        DiegesisClient.registerBehavior(ChoppingBlockStation.ID, BoardBehavior::new);
        registerParticles();
    }

    /**
     * Builds numbered IDs in this mod's namespace, starting at 0. frames("heat", 4) gives heat_0
     * to heat_3.
     */
    private static List<ResourceLocation> frames(String name, int count) {
        List<ResourceLocation> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(HandsOnDelight.id(name + "_" + i));
        return out;
    }

    /**
     * Registers the particle styles used by the cooking stations.
     */
    private static void registerParticles() {
        // Two frames of a whole bubble, then the frames of it popping.
        List<ResourceLocation> boil = new ArrayList<>(List.of(DIEGESIS_BUBBLE, DIEGESIS_BUBBLE));
        // Adds bubble_pop_0 to bubble_pop_4, so OIL_POP plays seven frames in all.
        for (int i = 0; i < 5; i++) boil.add(ResourceLocation.fromNamespaceAndPath("diegesis", "bubble_pop_" + i));
        DiegesisClient.registerParticle(OIL_POP, ParticleStyle.builder(boil)
                .color(0xE6F7C27A)
                .size(0.8f, 1.3f).life(0.25f, 0.5f)
                .drag(1.0f)
                .grow(0.4f)
                .pop()
                .build());

        // FAT uses the vanilla drip_fall sprite with stretch, a strong positive gravity and pop.
        DiegesisClient.registerParticle(FAT, ParticleStyle.builder(List.of(
                        ResourceLocation.fromNamespaceAndPath("minecraft", "drip_fall")))
                .color(0xFFFFE7A8)
                .size(0.30f, 0.45f).life(0.30f, 0.60f)
                .gravity(75f).drag(0.05f)
                .stretch()
                .pop()
                .build());

        List<ResourceLocation> smoke = new ArrayList<>();
        // Adds steam_0 to steam_11 from the diegesis namespace.
        for (int i = 0; i < 12; i++) smoke.add(ResourceLocation.fromNamespaceAndPath("diegesis", "steam_" + i));
        DiegesisClient.registerParticle(PAN_SMOKE, ParticleStyle.builder(smoke)
                .color(0x58C8C6C2)
                .size(1.8f, 2.6f).life(1.6f, 2.4f)
                .gravity(-4f).drag(0.75f)
                .grow(3.0f).wobble(1.0f)
                .fadeIn(0.30f)
                .build());

        // HEAT uses this mod's four heat frames, with negative gravity and a fade-in like
        // PAN_SMOKE.
        DiegesisClient.registerParticle(HEAT, ParticleStyle.builder(frames("heat", 4))
                .color(0x48FFFFFF)
                .size(3.0f, 4.0f).life(0.80f, 1.30f)
                .gravity(-5f).drag(0.6f)
                .grow(0.4f).wobble(0.30f)
                .fadeIn(0.40f)
                .build());

        // SCROLL_FLAME is the only style here marked emissive.
        DiegesisClient.registerParticle(SCROLL_FLAME, ParticleStyle.builder(List.of(
                        ResourceLocation.withDefaultNamespace("flame")))
                .color(0xFFFFFFFF)
                .size(1.6f, 2.4f).life(0.35f, 0.60f)
                .gravity(-6.0f).drag(0.8f)
                .emissive()
                .grow(0.35f).wobble(0.20f)
                .build());

        // GRAIN uses the vanilla generic_0 sprite with positive gravity and pop, like FAT, but
        // without stretch.
        DiegesisClient.registerParticle(GRAIN, ParticleStyle.builder(List.of(
                        ResourceLocation.withDefaultNamespace("generic_0")))
                .color(0xFFFFFFFF)
                .size(0.28f, 0.42f).life(0.35f, 0.60f)
                .gravity(55f).drag(0.2f)
                .pop()
                .build());
    }

    /**
     * Clears the board dishes, the board recipe book and the recipes the server sent when leaving
     * a world.
     */
    public static void loggedOut() {
        // The resets run on leaving a world, so board dishes, book entries and recipes from the
        // last world are not carried into the next one.
        BoardDishes.clear();
        KitchenRecipes.clear();
        // Passing an empty list empties the book's received entries.
        BoardBook.received(new ListTag());
    }

    /** Whether a station view exists at {@code pos}. */
    public static boolean isShown(BlockPos pos) {
        // This is true only when DiegesisClient holds a station view for the position.
        return DiegesisClient.station(pos).isPresent();
    }

    /** Whether anything of {@code pos} is drawn this frame. */
    public static boolean isSceneDrawn(BlockPos pos) {
        return DiegesisClient.isSceneDrawn(pos);
    }

    /**
     * Whether the station at {@code pos} hides its block, per {@link StationView#isBlockHidden()}.
     */
    public static boolean isBlockHidden(BlockPos pos) {
        // Returns false when there is no station at the position.
        return DiegesisClient.station(pos).map(StationView::isBlockHidden).orElse(false);
    }
}
