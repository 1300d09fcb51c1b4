/*
 * Maps item ids to KegLiquids.Drink descriptions for the vat's drinks, filled once in a static
 * block. Lookups go by the registry id of a stack's item.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/// Which items in the vat are drinks, and what they pour like, keyed by item id.
final class VatDrinks {
    /**
     * Written only by the static initializer below and read through of; later puts for the same id
     * replace earlier ones.
     */
    private static final Map<ResourceLocation, KegLiquids.Drink> DRINKS = new HashMap<>();

    private VatDrinks() {
    }

    private static void drink(String namespace, String path, KegLiquids.Drink drink) {
        DRINKS.put(ResourceLocation.tryBuild(namespace, path), drink);
    }

    static Optional<KegLiquids.Drink> of(ItemStack stack) {
        // Empty stacks and items with no entry both give an empty Optional rather than a default
        // drink.
        return stack.isEmpty() ? Optional.empty()
                : Optional.ofNullable(DRINKS.get(BuiltInRegistries.ITEM.getKey(stack.getItem())));
    }

    static {
        // Static initialisers run in textual order, so this block needs DRINKS, declared above it,
        // to exist already; each entry builds a Drink from a base value and chained modifiers.
        String cd = "culturaldelights";
        drink(cd, "beer", KegLiquids.Drink.of(-791373252).foam(0.55f, -184880942).fizz(1.6f).asBrew());
        drink(cd, "apple_cider", KegLiquids.Drink.of(-925069264).foam(0.18f, -184880942).fizz(1.0f).asBrew());
        drink(cd, "ginger_beer", KegLiquids.Drink.of(-924666802).foam(0.32f, -184880942).fizz(1.8f).asBrew());
        drink(cd, "mead", KegLiquids.Drink.of(-655187426).fizz(0.3f).thick(0.25f).asBrew());
        drink(cd, "wine", KegLiquids.Drink.of(-395439066).thick(0.05f).asBrew());
        drink(cd, "glow_wine", KegLiquids.Drink.of(-655839184).glowing()
                .giving(DiegesisParticles.GLINT, -6496, 2f).asBrew());
        drink(cd, "vinegar", KegLiquids.Drink.of(-1331672540));
        drink(cd, "acid", KegLiquids.Drink.of(-1197678036).glowing()
                .giving(DiegesisParticles.SMOKE, -2137202132, 0.8f));
        drink(cd, "gin", KegLiquids.Drink.of(1223094508));
        drink(cd, "vodka", KegLiquids.Drink.of(1088286441));
        drink(cd, "rum", KegLiquids.Drink.of(-659529686).thick(0.1f));
        drink(cd, "tequila", KegLiquids.Drink.of(-1461139344));
        drink(cd, "whiskey", KegLiquids.Drink.of(-526756832).thick(0.05f));
        drink(cd, "brandy", KegLiquids.Drink.of(-527943138).thick(0.05f));
        drink(cd, "lemon_liqueur", KegLiquids.Drink.of(-655302576).cloudy(0.2f));
        drink(cd, "cola", KegLiquids.Drink.of(-231072238).foam(0.12f, -254232432).fizz(2.4f));
        drink(cd, "mojito", KegLiquids.Drink.of(-1865552984).fizz(0.6f));
        drink(cd, "margarita", KegLiquids.Drink.of(-1058869600).cloudy(0.3f));
        drink(cd, "bloody_mary", KegLiquids.Drink.of(-125428716).thick(0.35f).cloudy(0.3f));
    }
}
