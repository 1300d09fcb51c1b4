/*
 * Computes a default hit box for a scene node from whichever of its slot, output or visual it has,
 * checked in that order. For a visual, the box comes from a custom mesh, a baked item model, a
 * block state or a fixed cube; it is then shifted by the visual's anchor and padded for controls.
 * Model and block bounds are measured once from baked quad vertices and kept in concurrent maps
 * until clearCache runs.
 */
package com.galtaria.diegesis.impl.client.scene;

import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.scene.OutputBinding;
import com.galtaria.diegesis.api.scene.SlotBinding;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.impl.client.mesh.Mesh;
import com.galtaria.diegesis.impl.client.mesh.MeshLibrary;
import com.galtaria.diegesis.platform.ClientPlatform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

// Default hit boxes for scene nodes, derived from their slot, output or visual.
final class DefaultColliders {

    /**
     * Ints per vertex in a quad's vertex array; only the first three, the position, are read.
     */
    private static final int VERTEX_STRIDE = 8;
    /**
     * Shared across threads through computeIfAbsent; entries stay until clearCache, so changed
     * models keep their old bounds until then.
     */
    private static final Map<ResourceLocation, Box> MODEL_BOUNDS = new ConcurrentHashMap<>();
    private static final Map<BlockState, Box> BLOCK_BOUNDS = new ConcurrentHashMap<>();

    private DefaultColliders() {
    }

    // Drop cached model/block bounds.
    static void clearCache() {
        MODEL_BOUNDS.clear();
        BLOCK_BOUNDS.clear();
    }

    /**
     * Returns null when the node has no slot, output or visual; slot and output boxes skip the
     * anchor shift and control padding.
     */
    static Box of(NodeDefinition node) {
        if (node.slot().isPresent()) {
            SlotBinding slot = node.slot().get();
            // Example: size 8 standing gives (-4,0,-4) to (4,8,4); FLAT or HIDDEN lowers the top
            // to 0.6.
            float half = slot.size() / 2f;
            boolean lying = slot.display() == SlotBinding.ItemDisplay.FLAT
                || slot.display() == SlotBinding.ItemDisplay.HIDDEN;
            float height = lying ? 0.6f : slot.size();
            return new Box(new Vector3f(-half, 0, -half), new Vector3f(half, height, half));
        }
        if (node.output().isPresent()) {
            // An output gets a box scaled from its size, taller than wide.
            float s = node.output().get().size();
            // Example: size 10 gives (-5,0,-5) to (5,14,5).
            return new Box(new Vector3f(-s / 2, 0, -s / 2), new Vector3f(s / 2, s * 1.4f, s / 2));
        }
        if (node.visual().isEmpty()) return null;
        Visual visual = node.visual().get();
        Vector3fc anchor = visual.anchor();
        Box box;
        if (visual.mesh().isPresent()) { // a custom mesh
            Mesh mesh = MeshLibrary.INSTANCE.mesh(visual.mesh().get());
            // An unknown mesh falls back to a cube from -1 to 1.
            box = mesh != null ? mesh.bounds() : new Box(new Vector3f(-1), new Vector3f(1));
        } else if (visual.model().isPresent()) {
            box = MODEL_BOUNDS.computeIfAbsent(visual.model().get(), DefaultColliders::modelBounds);
        } else if (visual.block().isPresent()) {
            BlockState block = visual.block().get();
            box = BLOCK_BOUNDS.computeIfAbsent(block, b -> bounds(Minecraft.getInstance().getBlockRenderer().getBlockModel(b), b));
        } else {
            box = new Box(new Vector3f(3), new Vector3f(13)); // fallback cube
        }
        // Shift the bounds so they are relative to the anchor.
        Box anchored = new Box(new Vector3f(box.from()).sub(anchor), new Vector3f(box.to()).sub(anchor));
        // Controls get some padding to make them easier to hit.
        return node.control().isPresent() ? anchored.inflate(0.5f) : anchored;
    }

    private static Box modelBounds(ResourceLocation model) {
        return bounds(ClientPlatform.INSTANCE.getModel(model), null);
    }

    // Axis-aligned bounds (in pixel units) of the vertices of all quads from the general list and
    // every cull face; a full block if the model has no quads.
    private static Box bounds(BakedModel model, BlockState state) {
        // Starting inverted lets the first vertex set both corners, and leaves mn.x > mx.x if no
        // vertex is seen.
        Vector3f mn = new Vector3f(Float.MAX_VALUE), mx = new Vector3f(-Float.MAX_VALUE);
        // A fixed seed makes randomly varied models yield the same bounds on every call.
        RandomSource rand = RandomSource.create(42L);
        for (Direction face : new Direction[]{null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            for (BakedQuad quad : model.getQuads(state, face, rand)) {
                int[] v = quad.getVertices();
                // The bound check skips a trailing partial vertex instead of reading past the
                // array.
                for (int i = 0; i + 2 < v.length; i += VERTEX_STRIDE) {
                    // Scaling by 16 turns block units into pixels, so 0.5 becomes 8.
                    Vector3f p = new Vector3f(Float.intBitsToFloat(v[i]), Float.intBitsToFloat(v[i + 1]), Float.intBitsToFloat(v[i + 2])).mul(16f);
                    mn.min(p);
                    mx.max(p);
                }
            }
        }
        if (mn.x > mx.x) return new Box(new Vector3f(0), new Vector3f(16));
        return new Box(mn, mx);
    }
}
