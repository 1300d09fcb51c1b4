/*
 * Builds the look of the log on the chopping block: textures for its three kinds of surface, and
 * its mesh, whole or cut into wedges. faces reads sprites from the log's block model and from a
 * stripped or planks variant. pieces turns a set of cut angles into wedge outlines around the
 * log's centre. draw extrudes one outline into a solid with end-grain caps and bark or split-grain
 * sides, placing it by an offset, a yaw and a foot shift. Each piece's outline is a plain list of
 * points in the log's own horizontal frame, and draw reads it back unchanged.
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.client.SceneBuffers;
import com.galtaria.diegesis.impl.client.render.DiegesisRenderTypes;
import com.galtaria.diegesis.impl.client.render.SceneDraw;
import com.galtaria.handson_delight.station.ChoppingBlockStation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/** The faces and slicing of the chopping block's log. */
final class LogPieces {
    private LogPieces() {}

    /** Each face of the log: bark around the side, end grain on top and bottom, split grain across each cut. */
    record Faces(TextureAtlasSprite end, TextureAtlasSprite bark, TextureAtlasSprite split) {}

    /** One sliver to draw: its side outline (in its own frame) and which side edges are cut ends. */
    record Piece(float[] xs, float[] zs, boolean firstCut, boolean lastCut, float middle) {
        /** How far out from the log's centre this slice reaches at {@code angle}, never below zero. */
        float reach(float angle) {
            // Projects every outline point onto the unit direction (cos angle, sin angle) and
            // keeps the largest projection. Starting from zero means a wedge lying wholly behind
            // the direction reports 0 rather than a negative reach. Example: the whole log with
            // half 0.5 at angle 0 reaches 0.5, from its corners at x = 0.5.
            float most = 0.0F;
            for (int i = 0; i < xs.length; i++) {
                most = Math.max(most, xs[i] * Mth.cos(angle) + zs[i] * Mth.sin(angle));
            }
            return most;
        }
    }

    // ------------------------------------------------------------------ faces

    static Faces faces(Level level, ItemStack log) {
        // Anything that is not a block item falls back to the oak log, so the model lookups below
        // always have a block state to read.
        BlockState wood = log.getItem() instanceof BlockItem item
                ? item.getBlock().defaultBlockState() : Blocks.OAK_LOG.defaultBlockState();
        TextureAtlasSprite end = sprite(wood, Direction.UP);
        TextureAtlasSprite bark = sprite(wood, Direction.NORTH);
        // The stripped variant is looked up by the same namespace with "stripped_" in front of the
        // path; an air result is taken to mean no such block is registered.
        Identifier worn = BuiltInRegistries.BLOCK.getKey(wood.getBlock());
        Block stripped = BuiltInRegistries.BLOCK.getValue(worn.withPath("stripped_" + worn.getPath()));
        TextureAtlasSprite split;
        // Without a usable stripped variant, the cut face shows the planks the station makes from
        // this log, and bark if even that is not a block item.
        if (stripped == Blocks.AIR || worn.getPath().startsWith("stripped_")) {
            ItemStack planks = ChoppingBlockStation.planks(level, log);
            split = planks.getItem() instanceof BlockItem item
                    ? sprite(item.getBlock().defaultBlockState(), Direction.NORTH) : bark;
        } else {
            split = sprite(stripped.defaultBlockState(), Direction.NORTH);
        }
        // This runs after the branch above, so for a log that is already stripped the bark wins
        // over any planks sprite chosen there.
        if (worn.getPath().startsWith("stripped_")) {
            split = bark; // a stripped log's cut grain is its bark
        }
        return new Faces(end, bark, split);
    }

    /** The texture a log shows on {@code side}: the first face of that direction's quads, else the particle sprite. */
    private static TextureAtlasSprite sprite(BlockState state, Direction side) {
        // Walks the model's parts in order and takes the sprite of the first quad culled to that
        // side, so multi-part models use their first matching part.
        BlockStateModel model = SceneDraw.blockModel(state);
        for (BlockStateModelPart part : SceneDraw.parts(model)) {
            List<BakedQuad> quads = part.getQuads(side);
            if (!quads.isEmpty()) {
                return quads.get(0).materialInfo().sprite();
            }
        }
        // Models with no quads for that side, for example ones drawn without culled faces, fall
        // back to the particle texture.
        return model.particleMaterial().sprite();
    }

    // ------------------------------------------------------------------ slicing

    /**
     * Slices a square log of half-width {@code half} along cut lines through its centre at {@code cutAngles}
     * (radians). No cuts gives the whole log; otherwise each wedge between neighbouring cut directions is a piece.
     */
    static List<Piece> pieces(float half, float[] cutAngles) {
        List<Piece> pieces = new ArrayList<>();
        // The whole log is the square outline in counter-clockwise angle order with no cut edges,
        // so draw gives it bark on all four sides.
        if (cutAngles.length == 0) {
            pieces.add(new Piece(new float[] {-half, half, half, -half}, new float[] {-half, -half, half, half},
                    false, false, 0.0F));
            return pieces;
        }
        // Both directions of every cut line, as angles wrapped to (-pi, pi].
        float[] edges = new float[cutAngles.length * 2];
        for (int i = 0; i < cutAngles.length; i++) {
            // Each cut is turned to degrees, wrapped and turned back to radians. The second entry
            // is the opposite ray of the same line, 180 degrees on, because a line through the
            // centre bounds wedges on both sides.
            edges[i * 2] = Mth.wrapDegrees(cutAngles[i] * 57.295776F) * 0.017453292F;
            edges[i * 2 + 1] = Mth.wrapDegrees(cutAngles[i] * 57.295776F + 180.0F) * 0.017453292F;
        }
        // Sorting by angle puts neighbouring rays next to each other, so each consecutive pair
        // below bounds one wedge.
        Arrays.sort(edges);
        // Compacts the sorted rays in place, dropping any within 1e-3 radians of the last one
        // kept. This happens when two cuts lie on the same line, e.g. 0 and pi both give rays at 0
        // and pi.
        int unique = 1;
        for (int i = 1; i < edges.length; i++) {
            if (edges[i] - edges[unique - 1] > 1.0e-3F) {
                edges[unique++] = edges[i];
            }
        }
        // After dedup the first and last rays can still be the same direction seen from both sides
        // of the wrap, about 2 pi apart, so the last one is dropped.
        if (unique > 1 && edges[0] + 6.2831855F - edges[unique - 1] < 1.0e-3F) {
            unique--; // the wrap seam: one line, not two
        }
        edges = Arrays.copyOf(edges, unique);
        // The square's four corner directions, at -3pi/4, -pi/4, pi/4 and 3pi/4, in increasing
        // order so corners are added along the outline in turn.
        float[] corners = {-2.3561945F, -0.7853982F, 0.7853982F, 2.3561945F};
        for (int i = 0; i < edges.length; i++) {
            float from = edges[i];
            // The last wedge runs from the final ray round to the first ray plus 2 pi, so every
            // wedge has from < to even across the seam.
            float to = i + 1 < edges.length ? edges[i + 1] : edges[0] + 6.2831855F;
            List<float[]> outline = new ArrayList<>();
            outline.add(new float[] {0.0F, 0.0F});
            outline.add(edge(half, from));
            // The second turn tests the corners shifted by 2 pi, which only matters for the last
            // wedge whose end lies past pi. Example: half 0.5 with one cut at angle 0 gives rays
            // near -pi and 0; the wedge from -pi to 0 picks up the corners at -3pi/4 and -pi/4,
            // giving the outline centre, (-0.5, 0), (-0.5, -0.5), (0.5, -0.5), (0.5, 0).
            for (int turn = 0; turn < 2; turn++) { // the square's corners that fall within this sliver, in order
                for (float corner : corners) {
                    float at = corner + turn * 6.2831855F;
                    if (at > from && at < to) {
                        // The sign of the cosine and sine of a corner angle gives that corner's
                        // quadrant, e.g. pi/4 maps to (half, half).
                        outline.add(new float[] {half * Mth.sign(Mth.cos(at)), half * Mth.sign(Mth.sin(at))});
                    }
                }
            }
            outline.add(edge(half, to));
            float[] xs = new float[outline.size()];
            float[] zs = new float[outline.size()];
            for (int p = 0; p < outline.size(); p++) {
                xs[p] = outline.get(p)[0];
                zs[p] = outline.get(p)[1];
            }
            // Every wedge starts and ends at the centre, so its first edge and its closing edge
            // are both cut faces. middle is the mid angle of the wedge.
            pieces.add(new Piece(xs, zs, true, true, (from + to) / 2.0F));
        }
        return pieces;
    }

    /** Where the log's side meets a cut line at {@code angle}. */
    private static float[] edge(float half, float angle) {
        float cos = Mth.cos(angle);
        float sin = Mth.sin(angle);
        // Dividing by the larger of the absolute cosine and sine stretches the unit ray out to the
        // square's boundary. Example: at pi/4 both are about 0.707, so reach is half times root
        // two and the point is the corner (half, half). At angle 0 the point is (half, 0).
        float reach = half / Math.max(Math.abs(cos), Math.abs(sin));
        return new float[] {cos * reach, sin * reach};
    }

    // ------------------------------------------------------------------ the mesh

    /**
     * One sliver as a mesh: end grain on the top and bottom caps, bark on the side edges and split grain on the
     * cut edges.
     */
    static void draw(PoseStack pose, SceneBuffers buffers, int light, Faces faces, Piece piece,
                     float height, float dx, float dz, float yaw, float footZ) {
        // All faces go to one solid block-sheet buffer, so the end, bark and split sprites must
        // all come from the block atlas.
        VertexConsumer out = buffers.getBuffer(DiegesisRenderTypes.solidBlockSheet());
        PoseStack.Pose at = pose.last();
        int count = piece.xs().length;
        Vector3f[] top = new Vector3f[count];
        Vector3f[] bottom = new Vector3f[count];
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);
        // Recovers the log's half-width from the outline. Every piece has at least one point on
        // the square's boundary, where the larger absolute coordinate equals the half-width, so
        // both the whole log and each wedge give the same scale for their UVs.
        float half = 0.0F;
        for (int i = 0; i < count; i++) {
            half = Math.max(half, Math.max(Math.abs(piece.xs()[i]), Math.abs(piece.zs()[i])));
        }
        // The offset (dx, dz) is added in the piece's frame before the yaw turns it; the foot
        // shift is then taken off z after the turn.
        for (int i = 0; i < count; i++) {
            top[i] = place(piece.xs()[i] + dx, height, piece.zs()[i] + dz, cos, sin, footZ);
            bottom[i] = place(piece.xs()[i] + dx, 0.0F, piece.zs()[i] + dz, cos, sin, footZ);
        }
        // Cap normals are turned like the points; a turn about Y leaves them unchanged, but this
        // keeps every normal on the same path.
        Vector3f up = turn(0.0F, 1.0F, 0.0F, cos, sin);
        Vector3f down = turn(0.0F, -1.0F, 0.0F, cos, sin);
        // The caps form a triangle fan from corner 0.
        for (int i = 1; i + 1 < count; i++) {
            // Each fan triangle is sent as a quad with its last vertex repeated, because the
            // buffer takes quads.
            int[] tri = {0, i, i + 1};
            float[][] uv = new float[3][];
            for (int k = 0; k < 3; k++) {
                // Cap UVs map the square [-half, half] onto [0, 1] in both axes, so each wedge
                // shows its own part of the same end-grain image.
                uv[k] = new float[] {(piece.xs()[tri[k]] + half) / (2.0F * half), (piece.zs()[tri[k]] + half) / (2.0F * half)};
            }
            quad(out, at, light, faces.end(), up, top[tri[0]], top[tri[1]], top[tri[2]], top[tri[2]],
                    uv[0], uv[1], uv[2], uv[2]);
            quad(out, at, light, faces.end(), down, bottom[tri[0]], bottom[tri[1]], bottom[tri[2]], bottom[tri[2]],
                    uv[0], uv[1], uv[2], uv[2]);
        }
        // Walks each outline edge, including the closing edge from the last point back to point 0,
        // and extrudes it into a side wall.
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            float ax = piece.xs()[i];
            float az = piece.zs()[i];
            float bx = piece.xs()[j];
            float bz = piece.zs()[j];
            float length = Mth.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
            // Skips edges of near-zero length, where the normal below would need a division by
            // about zero.
            if (length < 1.0e-4F) {
                continue;
            }
            // Outward normal: the edge turned 90 degrees in the horizontal plane.
            Vector3f normal = turn((bz - az) / length, 0.0F, -(bx - ax) / length, cos, sin);
            // Only the edge leaving point 0 and the edge returning to point 0 can be cuts; every
            // other edge lies on the log's square side and gets bark.
            boolean cut = (i == 0 && piece.firstCut()) || (j == 0 && piece.lastCut());
            TextureAtlasSprite sprite = cut ? faces.split() : faces.bark();
            float u0;
            float u1;
            if (cut) {
                // Cut faces map u to the distance from the log's centre, scaled by the corner distance.
                float far = half * Mth.SQRT_OF_TWO;
                u0 = Mth.sqrt(ax * ax + az * az) / far;
                u1 = Mth.sqrt(bx * bx + bz * bz) / far;
            } else {
                // Example: an edge from (0.5, -0.5) to (0.5, 0.5) runs along z, so u goes from 0
                // to 1 by its z values.
                boolean alongX = Math.abs(bz - az) < Math.abs(bx - ax); // bark u follows the axis the edge runs along
                u0 = ((alongX ? ax : az) + half) / (2.0F * half);
                u1 = ((alongX ? bx : bz) + half) / (2.0F * half);
            }
            // Sides run from top to bottom, so v is 0 at the top and 1 at the bottom.
            quad(out, at, light, sprite, normal, top[i], top[j], bottom[j], bottom[i],
                    new float[] {u0, 0.0F}, new float[] {u1, 0.0F}, new float[] {u1, 1.0F}, new float[] {u0, 1.0F});
        }
    }

    /** Turns a local point by the yaw and shifts it back by {@code footZ}. */
    private static Vector3f place(float x, float y, float z, float cos, float sin, float footZ) {
        // The shift is applied after the turn, so it moves along the world-facing z axis and not
        // along the piece's own z.
        return turn(x, y, z, cos, sin).sub(0.0F, 0.0F, footZ);
    }

    /** Rotates a point about the Y axis by the given cosine and sine. */
    private static Vector3f turn(float x, float y, float z, float cos, float sin) {
        // A standard rotation in the x-z plane with y unchanged, taking the angle's cosine and
        // sine already computed so each point costs no trig calls.
        return new Vector3f(cos * x - sin * z, y, sin * x + cos * z);
    }

    /** Emits a quad, reversing its winding when it faces away from {@code normal}. */
    private static void quad(VertexConsumer out, PoseStack.Pose at, int light, TextureAtlasSprite sprite, Vector3f normal,
                             Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                             float[] ua, float[] ub, float[] uc, float[] ud) {
        // Takes the face direction from the first three corners. For the repeated-vertex cap
        // triangles the fourth point is unused here.
        Vector3f facing = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
        // If the first three corners are collinear, the cross product is about zero, so the
        // triangle a, c, d is tried instead.
        if (facing.lengthSquared() < 1.0e-8F) {
            facing = new Vector3f(c).sub(a).cross(new Vector3f(d).sub(a));
        }
        // Sending the corners in reverse order flips the winding. This makes a face show toward
        // its normal whichever way the outline ran, so pieces and draw need not agree on a
        // winding.
        if (facing.dot(normal) < 0.0F) {
            vertex(out, at, light, sprite, normal, d, ud);
            vertex(out, at, light, sprite, normal, c, uc);
            vertex(out, at, light, sprite, normal, b, ub);
            vertex(out, at, light, sprite, normal, a, ua);
        } else {
            vertex(out, at, light, sprite, normal, a, ua);
            vertex(out, at, light, sprite, normal, b, ub);
            vertex(out, at, light, sprite, normal, c, uc);
            vertex(out, at, light, sprite, normal, d, ud);
        }
    }

    /**
     * Colour -1 sets every channel to full, white and opaque, so the sprite is not tinted, and the
     * normal is transformed by the same pose as the position.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose at, int light, TextureAtlasSprite sprite,
                               Vector3f normal, Vector3f p, float[] uv) {
        // UVs are clamped to stay within the sprite.
        out.addVertex(at, p.x, p.y, p.z).setColor(-1)
                .setUv(sprite.getU(Mth.clamp(uv[0], 0.0F, 1.0F)), sprite.getV(Mth.clamp(uv[1], 0.0F, 1.0F)))
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(at, normal.x, normal.y, normal.z);
    }
}
