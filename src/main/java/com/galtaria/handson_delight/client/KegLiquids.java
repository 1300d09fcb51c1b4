/*
 * Builds a fixed table of drink looks keyed by fluid id, then serves it in two ways: register()
 * hands each entry's LiquidLook to DiegesisClient, and of(Fluid) returns the full Drink record for
 * a fluid. The static initializer fills the table through drink() and tea(). Each Drink is an
 * immutable record, and every setter returns a copy, so a look is built by chaining calls from
 * Drink.of. Teas come in threes from one colour and alpha, with mix() blending the RGB of the long
 * and strong variants.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisClient;
import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.LiquidLook;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * How the keg's drinks look as liquids. A drink's look is a {@link LiquidLook}, optionally followed by
 * setters for the details that make it read: {@link Drink#thick(float) thickness}, a
 * {@link Drink#foam(float, int) foam head}, {@link Drink#fizz(float) fizz}, {@link Drink#cloudy(float)
 * cloudiness}, a {@linkplain Drink#glowing() glow}, rising particles ({@link Drink#giving}) and a custom
 * sprite ({@link Drink#drawn}). {@link Drink#asBrew()} marks a brewed drink.
 *
 * <p>Drinks are keyed by fluid id ({@code "namespace:fluid"}).
 */
final class KegLiquids {

    /** Foam colour of a fresh beer head. */
    static final int HEAD = 0xf4faf0d2;
    /** Foam colour of a spent head. */
    static final int SPENT_HEAD = 0xeec4a878;

    /** A liquid's colour and motions, and whether it is a brew. */
    record Drink(int color, float viscosity, float foam, int foamColor, float fizz, float mottle,
                 boolean glows, ResourceLocation sprite, ResourceLocation rising, int risingColor,
                 float risingRate, boolean brewed) {

        /**
         * Starting point for every drink. All motion fields are zero, glows and brewed are false,
         * there are no rising particles (null id, zero colour and rate), and the sprite is
         * LiquidLook.LIQUID_SPRITE.
         */
        static Drink of(int color) {
            return new Drink(color, 0, 0, 0, 0, 0, false, LiquidLook.LIQUID_SPRITE, null, 0, 0f, false);
        }
        /**
         * Each setter below copies every component and replaces only its own. Setters can be
         * chained in any order, and a later call to the same setter wins.
         */
        Drink thick(float viscosity) {
            return new Drink(color, viscosity, foam, foamColor, fizz, mottle, glows, sprite, rising, risingColor, risingRate, brewed);
        }
        Drink foam(float top, int foamColor) {
            return new Drink(color, viscosity, top, foamColor, fizz, mottle, glows, sprite, rising, risingColor, risingRate, brewed);
        }
        Drink fizz(float rate) {
            return new Drink(color, viscosity, foam, foamColor, rate, mottle, glows, sprite, rising, risingColor, risingRate, brewed);
        }
        Drink cloudy(float amount) {
            return new Drink(color, viscosity, foam, foamColor, fizz, amount, glows, sprite, rising, risingColor, risingRate, brewed);
        }
        Drink glowing() {
            return new Drink(color, viscosity, foam, foamColor, fizz, mottle, true, sprite, rising, risingColor, risingRate, brewed);
        }
        Drink drawn(ResourceLocation sprite) {
            return new Drink(color, viscosity, foam, foamColor, fizz, mottle, glows, sprite, rising, risingColor, risingRate, brewed);
        }

        /**
         * Fills the three rising-particle components together, so a drink never gets a particle id
         * without its colour and rate.
         */
        Drink giving(ResourceLocation flake, int argb, float rate) {
            return new Drink(color, viscosity, foam, foamColor, fizz, mottle, glows, sprite, flake, argb, rate, brewed);
        }

        Drink asBrew() {
            return new Drink(color, viscosity, foam, foamColor, fizz, mottle, glows, sprite, rising, risingColor, risingRate, true);
        }

        /**
         * Only colour, sprite, glow and viscosity reach the LiquidLook. Foam, fizz, mottle, rising
         * particles and the brew flag stay on the record, for callers of of(Fluid).
         */
        LiquidLook look() {
            return new LiquidLook(color, sprite, glows, viscosity);
        }
    }

    /**
     * Filled only by drink() during class initialization and read afterwards. Registering an id a
     * second time replaces the earlier drink.
     */
    private static final Map<ResourceLocation, Drink> DRINKS = new HashMap<>();

    static {
        String bnc = "brewinandchewin";
        drink(bnc, "beer", Drink.of(0xd0d49a3c).foam(0.55f, HEAD).fizz(1.6f).asBrew());
        drink(bnc, "strongroot_ale", Drink.of(0xe08a3438).foam(0.36f, 0xf2e8a49c).fizz(1.1f).asBrew());
        drink(bnc, "steel_toe_stout", Drink.of(0xf62e2629).foam(0.55f, 0xf4d2cac9).fizz(0.7f).thick(0.12f).asBrew());
        drink(bnc, "kombucha", Drink.of(0xc8705e2c).foam(0.06f, 0xe8d8cba0).fizz(1.2f).cloudy(0.35f).asBrew());
        drink(bnc, "mead", Drink.of(0xd8f2a21e).fizz(0.3f).thick(0.25f));
        drink(bnc, "vodka", Drink.of(0x40ddeee9));
        drink(bnc, "rice_wine", Drink.of(0xa8e8e4be).cloudy(0.25f));
        drink(bnc, "pale_jane", Drink.of(0x98e6d2bc).fizz(0.25f));
        drink(bnc, "saccharine_rum", Drink.of(0xd8a82e4c).thick(0.1f));
        drink(bnc, "red_rum", Drink.of(0xe8650a0e).thick(0.1f));
        drink(bnc, "salty_folly", Drink.of(0xd83e6a30).cloudy(0.3f).fizz(0.3f));
        drink(bnc, "egg_grog", Drink.of(0xf6f2e8c8).thick(0.45f).foam(0.18f, 0xf6fffffa).cloudy(0.15f));
        drink(bnc, "dread_nog", Drink.of(0xf422c2a2).thick(0.45f).foam(0.16f, 0xf4e1f5dd).cloudy(0.2f));
        drink(bnc, "bloody_mary", Drink.of(0xf8861c14).thick(0.35f).cloudy(0.3f));
        drink(bnc, "glittering_grenadine", Drink.of(0xdce0702a).glowing()
                .giving(DiegesisParticles.GLINT, 0xffffe6a0, 2.5f));
        drink(bnc, "withering_dross", Drink.of(0xfa221a15).thick(0.5f).cloudy(0.3f)
                .giving(DiegesisParticles.SMOKE, 0xc0201814, 0.8f));
        drink(bnc, "honey", Drink.of(0xe6cc8418).thick(0.85f).cloudy(0.18f));
        drink(bnc, "flaxen_cheese", Drink.of(0xffffffff).thick(1f)
                .drawn(ResourceLocation.tryBuild(bnc, "block/flaxen_cheese_still")));
        drink(bnc, "scarlet_cheese", Drink.of(0xffffffff).thick(1f)
                .drawn(ResourceLocation.tryBuild(bnc, "block/scarlet_cheese_still")));
        // A single immutable instance is registered under two ids, so both fluids share the same
        // look.
        Drink milk = Drink.of(0xfaf6f3ea).thick(0.1f);
        drink("minecraft", "milk", milk);
        drink(bnc, "milk", milk);

        String respite = "farmersrespite";
        // The infusion colour is 24-bit RGB and the alpha is a 0..255 byte, which tea() shifts
        // into the top byte.
        tea(respite, "green_tea", 0x9fa63b, 180);
        tea(respite, "yellow_tea", 0xa98341, 184);
        tea(respite, "black_tea", 0x773d27, 208);
        tea(respite, "rose_hip_tea", 0xbd2529, 192);
        tea(respite, "dandelion_tea", 0xe09831, 180);
        tea(respite, "purulent_tea", 0x822235, 208);
        tea(respite, "gamblers_tea", 0x584434, 216);
        tea(respite, "coffee", 0x482a1b, 244);
        tea(respite, "apple_cider", 0xc48846, 200);
        tea(respite, "melon_juice", 0xdf4233, 200);
        drink(respite, "hot_cocoa", Drink.of(0xf88d553a).thick(0.4f).cloudy(0.2f).foam(0.12f, 0xf0e8d2bc));
        drink(respite, "strong_hot_cocoa", Drink.of(0xfa6e3f28).thick(0.5f).cloudy(0.2f).foam(0.1f, 0xf0e0c8b0));
    }

    /** Registers a tea with its long (creamier, cloudy) and strong (darker) variants. */
    private static void tea(String ns, String name, int infusion, int alpha) {
        // The plain variant is the infusion colour with the given alpha, and no other details.
        drink(ns, name, Drink.of(alpha << 24 | infusion));
        // For green_tea (alpha 180), the long variant has alpha min(240, 228) = 228. For coffee
        // (alpha 244), the cap of 240 wins over 292. The blue byte of green_tea moves from 0x3b
        // toward 0xd2 by 0.35: 59 + 0.35 × 151 = 111.85, which rounds to 112.
        drink(ns, "long_" + name, Drink.of(Math.min(240, alpha + 0x30) << 24
                        | mix(infusion, 0xf2e6d2, 0.35f))
                .cloudy(0.3f).thick(0.1f));
        // The strong variant darkens by a quarter and is slightly more opaque. Green_tea gets
        // alpha 204, and coffee is capped at 244, down from 268.
        drink(ns, "strong_" + name, Drink.of(Math.min(244, alpha + 0x18) << 24
                | mix(infusion, 0x1e1008, 0.25f)));
    }

    /** Linear blend from {@code from} toward {@code to} by {@code by}, RGB only. */
    private static int mix(int from, int to, float by) {
        // The top byte of the result stays zero, so callers must OR in an alpha themselves.
        int out = 0;
        // Shifts 0, 8 and 16 cover the blue, green and red bytes. Each channel is rounded on its
        // own, so a blend can never carry into the next byte.
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >>> shift & 0xff, b = to >>> shift & 0xff;
            out |= Math.round(a + by * (b - a)) << shift;
        }
        return out;
    }

    /**
     * Only static state and helpers live here, so the class is never instantiated.
     */
    private KegLiquids() {}

    /** Registers a drink under {@code namespace:name}. */
    private static void drink(String ns, String name, Drink look) {
        DRINKS.put(ResourceLocation.tryBuild(ns, name), look);
    }

    /** Registers each drink's liquid look with Diegesis. */
    static void register() {
        // HashMap iteration order is unspecified, so drinks register in no fixed order.
        DRINKS.forEach((id, drink) -> DiegesisClient.registerLiquid(id, drink.look()));
    }

    /** The drink registered for {@code fluid}, if any. */
    static Optional<Drink> of(Fluid fluid) {
        // Null and the empty fluid are answered before the registry lookup. Any fluid without a
        // table entry also gives an empty Optional.
        if (fluid == null || fluid == Fluids.EMPTY) return Optional.empty();
        return Optional.ofNullable(DRINKS.get(BuiltInRegistries.FLUID.getKey(fluid)));
    }
}
