/*
 * Works out the set of identifiers a node carries by starting from the marks listed in its
 * NodeFeedback. When the node has a tank that currently holds liquid, it also adds WET and each
 * liquid's id.
 */
package com.galtaria.diegesis.api.scene.fx;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.state.TankContents;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.ApiStatus;

/** The marks a node carries. */
@ApiStatus.Experimental
public final class Marks {
    public static final ResourceLocation FIRE = DiegesisMod.id("fire");
    public static final ResourceLocation HOT = DiegesisMod.id("hot");
    public static final ResourceLocation WET = DiegesisMod.id("wet");
    public static final ResourceLocation SHARP = DiegesisMod.id("sharp");

    private Marks() {
    }

    /**
     * The node's own marks; a node with a filled tank also carries {@link #WET} and the id of each liquid
     * it holds.
     */
    public static Set<ResourceLocation> of(NodeDefinition node, TankContents contents) {
        List<ResourceLocation> own = node.feedback().marks();
        // Three cases give only the listed marks: the node has no tank, no contents were passed
        // (null is accepted), or the tank holds nothing.
        if (node.tank().isEmpty() || contents == null || contents.isEmpty()) {
            // Set.copyOf drops repeats, so a listed [hot, hot] yields {hot}.
            return own.isEmpty() ? Set.of() : Set.copyOf(own);
        }

        // The LinkedHashSet keeps the listed marks first, then WET, then liquids in portion order,
        // without repeats. For example, own [sharp] with one water portion gives {sharp, wet, the
        // water id}.
        Set<ResourceLocation> marks = new LinkedHashSet<>(own);
        marks.add(WET);

        contents.portions().forEach(portion -> marks.add(portion.liquid()));

        return marks;
    }
}
