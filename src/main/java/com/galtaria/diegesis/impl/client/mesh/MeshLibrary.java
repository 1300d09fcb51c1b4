/*
 * Finds OBJ files under diegesis/meshes in every namespace, parses each into a Mesh, and publishes
 * the set through a volatile map that lookups read without locking. load is static and only reads
 * resources, building a fresh map; apply then installs a copy of it in one write, so loading stays
 * separate from the swap and a reader sees either the old set or the new one. parse gathers
 * positions, texture coordinates and normals, records faces as index triples, fans polygons into
 * quads and triangles, and flattens everything into the eight-float layout Mesh uses, filling in
 * flat normals and zero uvs where a corner omits them.
 */
package com.galtaria.diegesis.impl.client.mesh;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.scene.Box;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

/**
 * The meshes found in resources: every {@code <ns>:diegesis/meshes/<name>.obj},
 * reachable as {@code <ns>:<name>}.
 *
 * <p>
 * Enough OBJ for one solid model per mesh. Materials, groups and smoothing
 * are ignored, and a face with more than four corners is fan split.
 *
 * <p>
 * Everything loads up front. Lookups only ever read, so a malformed mesh
 * costs one unknown id, and every problem is reported in the log.
 */
public final class MeshLibrary
{
    public static final MeshLibrary INSTANCE = new MeshLibrary();

    private static final String DIR = "diegesis/meshes";

    /**
     * Starts empty, so lookups before the first apply return null; volatile makes each map written
     * by apply visible to every reading thread.
     */
    private volatile Map<ResourceLocation, Mesh> meshes = Map.of();

    private MeshLibrary()
    {
    }

    /**
     * @param id the mesh, a namespace and a path.
     * @return the mesh the id names, or null when there is none.
     */
    public Mesh mesh(final ResourceLocation id)
    {
        return meshes.get(id);
    }

    /** Loads every {@code *.obj} under the meshes directory of every namespace. */
    public static Map<ResourceLocation, Mesh> load(final ResourceManager resources)
    {
        final Map<ResourceLocation, Mesh> found = new HashMap<>();

        // Only the suffix is filtered, so an .obj in any subfolder below the directory is found
        // too, and its id keeps the subfolder.
        final Map<ResourceLocation, Resource> files = resources.listResources(DIR, file -> file.getPath().endsWith(".obj"));
        files.forEach((file, stream) ->
        {
            // Strips the directory with its slash and the extension:
            // diegesis/meshes/tools/hammer.obj becomes tools/hammer.
            final String path = file.getPath().substring(DIR.length() + 1, file.getPath().length() - ".obj".length());
            final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);

            try (final BufferedReader reader = stream.openAsReader())
            {
                // put is reached only once parse returns, so a failing file leaves no entry under
                // its id.
                found.put(id, parse(reader));
            }
            catch (final IOException | RuntimeException exception)
            {
                // one broken file costs only its own id
                DiegesisMod.LOGGER.error("Could not read mesh {} ({}): {}", id, file, exception.toString());
            }
        });

        return found;
    }

    /** Replaces the library in one swap, so a reload never shows half of itself. */
    public void apply(final Map<ResourceLocation, Mesh> loaded)
    {
        // Map.copyOf detaches the library from the caller's map, so later changes to that map do
        // not leak into lookups.
        meshes = Map.copyOf(loaded);
    }

    /** Parses Wavefront OBJ into a mesh. */
    public static Mesh parse(final BufferedReader reader) throws IOException
    {
        final List<float[]> positions = new ArrayList<>();
        final List<float[]> uvs = new ArrayList<>();
        final List<float[]> normals = new ArrayList<>();
        final List<int[][]> faces = new ArrayList<>();
        String line;

        while ((line = reader.readLine()) != null)
        {
            line = line.strip();

            if (line.isEmpty() || line.charAt(0) == '#')
            {
                continue;
            }

            // Splits on runs of whitespace, so tabs and doubled spaces between fields are
            // accepted; parts[0] is the statement keyword.
            final String[] parts = line.split("\\s+");

            switch (parts[0])
            {
                case "v" -> positions.add(floats(parts, 3));
                case "vt" -> uvs.add(floats(parts, 2));
                case "vn" -> normals.add(floats(parts, 3));
                // The current list sizes are passed so each index is checked against only what was
                // declared above this face, and negative indices resolve from that point, as OBJ
                // requires.
                case "f" -> addFace(parts, faces, positions.size(), uvs.size(), normals.size());
                default -> {} // o, g, usemtl, s, and the rest are ignored
            }
        }

        // A file with vertices but no faces has nothing to draw and is reported as a failure
        // rather than kept as an empty mesh.
        if (faces.isEmpty())
        {
            throw new IOException("no faces");
        }

        // Every stored face, triangle or quad, takes 32 floats, so three faces need 96.
        final float[] vertices = new float[faces.size() * 4 * Mesh.STRIDE];
        final Vector3f min = new Vector3f(Float.MAX_VALUE);
        final Vector3f max = new Vector3f(-Float.MAX_VALUE);
        int out = 0;

        for (final int[][] corners : faces)
        {
            // every face is stored as four corners, a triangle repeating its last one
            final float[] flat = flatNormal(corners, positions);

            for (int corner = 0; corner < 4; corner++)
            {
                // For a three-corner face, corner 3 clamps to index 2, repeating the last corner.
                final int[] index = corners[Math.min(corner, corners.length - 1)];
                final float[] position = positions.get(index[0]);
                // A corner without a uv maps to 0, 0, which the flip below turns into v = 1.
                final float[] uv = index[1] >= 0 ? uvs.get(index[1]) : new float[2];
                // A corner without its own normal takes the face normal built from the face's
                // first three positions.
                final float[] normal = index[2] >= 0 ? normals.get(index[2]) : flat;

                vertices[out++] = position[0];
                vertices[out++] = position[1];
                vertices[out++] = position[2];
                vertices[out++] = uv[0];
                // OBJ's origin is the bottom left, the sprite's is the top left
                vertices[out++] = 1 - uv[1];
                vertices[out++] = normal[0];
                vertices[out++] = normal[1];
                vertices[out++] = normal[2];

                // Bounds cover only the positions that faces use, so a declared but unused vertex
                // does not widen them.
                min.min(new Vector3f(position));
                max.max(new Vector3f(position));
            }
        }

        return new Mesh(vertices, new Box(min, max));
    }

    private static float[] floats(final String[] parts, final int count) throws IOException
    {
        // parts holds the keyword first, so a v line needs at least four parts; extra values, such
        // as a w coordinate, are ignored.
        if (parts.length <= count)
        {
            throw new IOException("short line: " + String.join(" ", parts));
        }

        final float[] values = new float[count];

        for (int i = 0; i < count; i++)
        {
            // A non-numeric value throws NumberFormatException, a RuntimeException that load
            // catches and logs just as it does an IOException.
            values[i] = Float.parseFloat(parts[i + 1]);
        }

        return values;
    }

    /**
     * Corner triples, {@code {position, uv, normal}}, zero based, -1 standing
     * for an omitted part. Polygons fan from their first corner.
     */
    private static void addFace(final String[] parts, final List<int[][]> faces,
                                final int positions, final int uvs, final int normals) throws IOException
    {
        final int[][] corners = new int[parts.length - 1][];

        for (int i = 1; i < parts.length; i++)
        {
            // The -1 limit keeps empty fields, so 3//5 splits into 3, an empty uv and 5 instead of
            // dropping the gap.
            final String[] ids = parts[i].split("/", -1);
            corners[i - 1] = new int[] {index(ids, 0, positions), index(ids, 1, uvs), index(ids, 2, normals)};
        }

        // Checked after the corners are parsed, so a bad index in a short face is reported as out
        // of range first.
        if (corners.length < 3)
        {
            throw new IOException("a face needs three corners");
        }

        // Fans from corner 0, two corners per step: a pentagon 0..4 becomes quad 0,1,2,3 and
        // triangle 0,3,4, and a hexagon becomes quads 0,1,2,3 and 0,3,4,5.
        for (int start = 1; start + 1 < corners.length; start += 2)
        {
            final boolean tail = start + 2 < corners.length;
            // a quad while four corners remain, a triangle for a leftover three
            faces.add(tail
                ? new int[][] {corners[0], corners[start], corners[start + 1], corners[start + 2]}
                : new int[][] {corners[0], corners[start], corners[start + 1]});
        }
    }

    private static int index(final String[] ids, final int which, final int size) throws IOException
    {
        // A missing or empty field, as in 3 or 3//5, marks the part as omitted.
        if (which >= ids.length || ids[which].isEmpty())
        {
            return -1;
        }

        final int value = Integer.parseInt(ids[which]);
        // negative indices count from the list's end, the OBJ spec's own rule
        final int index = value < 0 ? size + value : value - 1;

        // Zero, and references past what has been declared so far, both fail, which aborts the
        // whole file.
        if (index < 0 || index >= size)
        {
            throw new IOException("index out of range: " + value);
        }

        return index;
    }

    private static float[] flatNormal(final int[][] face, final List<float[]> positions)
    {
        final float[] a = positions.get(face[0][0]);
        final float[] b = positions.get(face[1][0]);
        final float[] c = positions.get(face[2][0]);
        // Cross product of the edges a to b and a to c, so corners wound counter-clockwise as seen
        // from outside give an outward normal; only the first three corners count.
        final Vector3f normal = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2])
            .cross(c[0] - a[0], c[1] - a[1], c[2] - a[2]);

        // Collinear corners give a zero vector, which is kept as zero rather than normalised into
        // NaNs.
        if (normal.lengthSquared() > 0)
        {
            normal.normalize();
        }

        return new float[] {normal.x, normal.y, normal.z};
    }
}
