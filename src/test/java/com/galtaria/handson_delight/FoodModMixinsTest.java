/*
 * Checks that the other food mods' keg, decorated cutting board and vat block entities, once the
 * fabric host has applied its mixins, can be used as the mod's kitchen types, and that several
 * more of those mods' classes load. All classes are looked up through the Mixin service's class
 * provider, so each one goes through that setup.
 */
package com.galtaria.handson_delight;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.MixinHost;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.MixinService;

@Tag("fabric")
class FoodModMixinsTest {
    /** Loaded as a loader loads them, the other mods' stations apply their mixins and become kitchens. */
    @Test
    void theFoodModsStationsBecomeKitchens() throws ClassNotFoundException {
        // Runs before the service is asked for its class provider, so every lookup below happens
        // under the fabric setup.
        MixinHost.run("fabric");
        IClassProvider classes = MixinService.getService().getClassProvider();
        String station = "com.galtaria.handson_delight.station.";
        // The kitchen type is found without initializing it, while the mod's class is loaded with
        // initialization, so its static setup runs as well.
        assertTrue(classes.findClass(station + "KitchenKeg", false)
                .isAssignableFrom(classes.findClass("umpaz.brewinandchewin.common.block.entity.KegBlockEntity", true)));
        assertTrue(classes.findClass(station + "KitchenBoard", false)
                .isAssignableFrom(classes.findClass("com.phantomwing.choppersdelight.block.entity.DecoratedCuttingBoardBlockEntity", true)));
        // A nested type, so it is named in its binary form with the dollar sign.
        assertTrue(classes.findClass(station + "KitchenVat$Servings", false)
                .isAssignableFrom(classes.findClass("com.baisylia.culturaldelights.block.entity.custom.VatBlockEntity", true)));
        // No assertion follows these loads; the test fails here only if loading and initializing
        // one of them throws.
        classes.findClass("com.baisylia.culturaldelights.block.entity.custom.OvenBlockEntity", true);
        classes.findClass("com.baisylia.culturaldelights.block.custom.VatBlock", true);
        classes.findClass("com.phantomwing.choppersdelight.renderer.DecoratedCuttingBoardRenderer", true);
    }
}
