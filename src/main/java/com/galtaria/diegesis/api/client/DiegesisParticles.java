/*
 * Builds the library's default particle styles, keyed by the public id constants. builtIn makes a
 * fresh map on every call, filling it with a mix of positional ParticleStyle constructors and
 * builders. BUBBLE links to BUBBLE_POP through its surface id, so both entries must stay together.
 */
package com.galtaria.diegesis.api.client;

import com.galtaria.diegesis.DiegesisMod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

/** The particle styles the library ships, keyed by their ids. */
public final class DiegesisParticles {

    /**
     * Style ids, used as keys in the builtIn map; they are not sprite ids.
     */
    public static final ResourceLocation SPARK = DiegesisMod.id("spark");
    public static final ResourceLocation BUBBLE = DiegesisMod.id("bubble");
    public static final ResourceLocation BUBBLE_POP = DiegesisMod.id("bubble_pop");
    public static final ResourceLocation DROPLET = DiegesisMod.id("droplet");
    public static final ResourceLocation SPLASH = DiegesisMod.id("splash");
    public static final ResourceLocation STEAM = DiegesisMod.id("steam");
    public static final ResourceLocation SMOKE = DiegesisMod.id("smoke");
    public static final ResourceLocation GLINT = DiegesisMod.id("glint");
    public static final ResourceLocation DUST = DiegesisMod.id("dust");
    public static final ResourceLocation FLAME = DiegesisMod.id("flame");

    private DiegesisParticles() {}

    private static List<ResourceLocation> steamFrames() {
        // Frames diegesis:steam_0 through steam_11, in this mod's namespace, whereas
        // ParticleStyle.frames uses the default namespace.
        return IntStream.range(0, 12)
                .mapToObj(i -> DiegesisMod.id("steam_" + i))
                .toList();
    }

    public static Map<ResourceLocation, ParticleStyle> builtIn() {
        // LinkedHashMap keeps the insertion order below for iteration. The map is new on every
        // call, so a caller may change it freely.
        Map<ResourceLocation, ParticleStyle> styles = new LinkedHashMap<>();

        // Positional order is sprites, color, size, life, gravity, drag, emissive, stretch, grow,
        // fade, wobble. Here that means eight default-namespace spark frames, a size of 0.5 to 0.8
        // and a life of 0.25 to 0.6 s, falling at 60, emissive and stretched, shrinking to 0.3 of
        // its start size, fading, with no wobble.
        styles.put(
                SPARK,
                new ParticleStyle(
                        ParticleStyle.frames("spark", 8),
                        0xFFFFC870,
                        new float[] {0.5f, 0.8f},
                        new float[] {0.25f, 0.6f},
                        60f,
                        0.6f,
                        true,
                        true,
                        0.3f,
                        true,
                        0f));

        // Bubbles rise and hand over to the popping style at the surface.
        var bubble = DiegesisMod.id("bubble");
        // The sprite id and the style id are both diegesis:bubble. A negative gravity of -6 makes
        // it rise, and the surface link hands it to BUBBLE_POP.
        styles.put(
                BUBBLE,
                ParticleStyle.builder(bubble)
                        .color(0xDDFFFFFF)
                        .size(0.55f, 0.95f)
                        .life(0.6f, 1.4f)
                        .gravity(-6f)
                        .drag(0.8f)
                        .wobble(0.4f)
                        .pop()
                        .surface(BUBBLE_POP)
                        .build());
        // Five whole-bubble frames, then the five pop frames.
        var popping = new ArrayList<>(List.of(bubble, bubble, bubble, bubble, bubble));
        for (int i = 0; i < 5; i++) {
            popping.add(DiegesisMod.id("bubble_pop_" + i));
        }
        styles.put(
                BUBBLE_POP,
                ParticleStyle.builder(popping)
                        .color(0xDDFFFFFF)
                        .size(0.8f, 1.3f)
                        .life(0.45f, 0.85f)
                        .drag(1f)
                        .grow(1.3f)
                        .pop()
                        .build());

        // Drops stretch along their fall.
        styles.put(
                DROPLET,
                ParticleStyle.builder(ResourceLocation.withDefaultNamespace("drip_fall"))
                        .color(0xFF3F76E4)
                        .size(0.9f, 1.4f)
                        .life(0.5f, 0.9f)
                        .gravity(60f)
                        .drag(0.1f)
                        .stretch()
                        .pop()
                        .build());

        // Frames diegesis:splash_0 to splash_3.
        var splash = IntStream.range(0, 4).mapToObj(i -> DiegesisMod.id("splash_" + i)).toList();
        // Falls at 40 and keeps its size (grow 1); fade false makes it end abruptly, like the pop
        // styles.
        styles.put(
                SPLASH,
                new ParticleStyle(splash, 0xFF3F76E4, new float[] {1.6f, 3.0f}, new float[] {0.5f, 0.9f}, 40f, 0.3f, false, false, 1f, false, 0f));

        // Steam rises and grows as it goes.
        styles.put(
                STEAM,
                ParticleStyle.builder(steamFrames())
                        .color(0x50FFFFFF)
                        .size(0.6f, 1f)
                        .life(1f, 1.7f)
                        .gravity(-3f)
                        .drag(0.7f)
                        .grow(2f)
                        .wobble(0.5f)
                        .fadeIn(0.45f)
                        .emissive()
                        .build());

        // Twelve default-namespace big_smoke frames at alpha 0xCC. It rises at -3, lives 1.5 to
        // 2.5 s, grows to 2.5 times its size, fades, and wobbles at 0.5.
        styles.put(
                SMOKE,
                new ParticleStyle(ParticleStyle.frames("big_smoke", 12), 0xCC303030, new float[] {0.8f, 1.3f}, new float[] {1.5f, 2.5f}, -3f, 0.9f, false, false, 2.5f, true, 0.5f));

        // Glints play the spark frames backwards and shrink.
        styles.put(
                GLINT,
                ParticleStyle.builder(List.of(
                                ResourceLocation.withDefaultNamespace("spark_4"),
                                ResourceLocation.withDefaultNamespace("spark_3"),
                                ResourceLocation.withDefaultNamespace("spark_2"),
                                ResourceLocation.withDefaultNamespace("spark_1"),
                                ResourceLocation.withDefaultNamespace("spark_0")))
                        .color(0xFFFFFFFF)
                        .size(0.4f, 0.7f)
                        .life(0.3f, 0.7f)
                        .drag(1f)
                        .emissive()
                        .grow(0.2f)
                        .build());

        // Fine and slow-settling.
        styles.put(
                DUST,
                new ParticleStyle(ParticleStyle.frames("generic", 8), 0x99C0B090, new float[] {0.15f, 0.3f}, new float[] {1f, 2f}, 1f, 0.95f, false, false, 1f, true, 0.3f));

        // Small and short-lived.
        styles.put(
                FLAME,
                ParticleStyle.builder(ResourceLocation.withDefaultNamespace("flame"))
                        .color(0xFFFFFFFF)
                        .size(0.35f, 0.6f)
                        .life(0.25f, 0.5f)
                        .gravity(-12f)
                        .drag(0.85f)
                        .emissive()
                        .grow(0.3f)
                        .wobble(0.15f)
                        .build());

        return styles;
    }
}
