/*
 * Entry point for the mod's setup. init loads the config and then registers each station class
 * whose switch is on, and id builds resource ids in the mod's own namespace. A station whose
 * switch is off is never registered here.
 */
package com.galtaria.handson_delight;

import com.mojang.logging.LogUtils;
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
import com.galtaria.handson_delight.station.MeltingPotStation;
import com.galtaria.handson_delight.station.OvenStation;
import com.galtaria.handson_delight.station.SkilletStation;
import com.galtaria.handson_delight.station.SteamerStation;
import com.galtaria.handson_delight.station.StoveStation;
import com.galtaria.handson_delight.station.VatStation;
import com.galtaria.handson_delight.station.YoukaiPotStation;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class HandsOnDelight {
    public static final String MOD_ID = "handson_delight";

    /**
     * A single logger shared by the other classes; HandsOnConfig uses it to report files and
     * values it cannot read or write.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    private HandsOnDelight() {
    }

    /** Loads the config and registers every station that is on. */
    public static void init() {
        // Loading must come first: every switch below is read from the static config, which holds
        // only its defaults until load runs.
        HandsOnConfig.load();

        if (HandsOnConfig.cookingPot()) {
            CookingPotStation.register();
            // Extra Delight's melting pot is a pot too, under the cooking pot's switch.
            MeltingPotStation.register();
        }
        if (HandsOnConfig.cuttingBoard()) {
            CuttingBoardStation.register();
            // The chopping block reuses the board's schema and logic, and the mixing bowl is the
            // board's prep work, so both follow the cutting board's switch.
            ChoppingBlockStation.register();
            BowlStation.register();
        }
        if (HandsOnConfig.skillet()) {
            SkilletStation.register();
        }
        if (HandsOnConfig.stove()) {
            StoveStation.register();
        }
        if (HandsOnConfig.keg()) {
            KegStation.register();
        }
        // The fermentation tank is registered through KegStation but under its own switch, so it
        // can be on while the keg is off.
        if (HandsOnConfig.youkaiTank()) {
            KegStation.registerTank();
        }
        if (HandsOnConfig.oven()) {
            OvenStation.register();
        }
        if (HandsOnConfig.vat()) {
            VatStation.register();
            EdVatStation.register();
        }
        if (HandsOnConfig.grill()) {
            GrillStation.register();
        }
        if (HandsOnConfig.basin()) {
            BasinStation.register();
        }
        if (HandsOnConfig.kettle()) {
            KettleStation.register();
        }
        if (HandsOnConfig.cuisineBoard()) {
            CuisineBoardStation.register();
        }
        if (HandsOnConfig.youkaiPots()) {
            YoukaiPotStation.register();
        }
        if (HandsOnConfig.youkaiSteamer()) {
            SteamerStation.register();
        }
    }

    /**
     * Builds ids in the handson_delight namespace, such as the tag keys in KitchenTags.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
